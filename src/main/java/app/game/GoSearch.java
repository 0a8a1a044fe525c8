/*
 * Plays Go on an int array of cells, where 0 is empty and 1 and 2 are the players, using
 * orthogonal and diagonal neighbor tables that fromBoard builds from a GoBoard. tryPlay places a
 * stone, removes captured groups, rejects suicide and the ko point, and records the new ko point
 * and last move. countLiberties and singleLiberty walk groups with a shared scratch stack and a
 * stamp-marked visited array. playRandom drives moves through these until two passes or a move
 * cap, and estimateScore then counts each point through surroundingColor. copy shares the tables
 * but not cells, stack or visited, so trials such as isBadMove leave the original board as it was.
 */
package app.game;

import app.session.IntKeyExtractor;

import java.util.ArrayList;
import java.util.Random;

/**
 * Go board for fast random playouts and area scoring with 7.5 komi.
 */
public final class GoSearch {
    public final int size;
    /**
     * Number of points, size * size, used as the bound for every scan.
     */
    public final int area;
    /**
     * Point colors in row-major order: 0 empty, 1 and 2 the players.
     */
    public final int[] cells;
    /**
     * For each index, its 2 to 4 orthogonal neighbor indices; copies share the same table.
     */
    public final int[][] neighborTable;
    /**
     * For each index, its on-board diagonal neighbors; a length below 4 marks an edge or corner
     * point, which isEye relies on.
     */
    public final int[][] diagonalTable;
    /**
     * Scratch stack for group walks, sized to area since a group can cover at most every point;
     * each walk starts at position 0, so one walk must finish before another begins.
     */
    public final int[] stack;
    /**
     * Holds stamp for stones reached in the current walk and stamp + 1 for liberties already
     * counted, so raising stamp by 2 per walk clears old marks without resetting the array.
     */
    public final int[] visited;
    // Rollout state.
    public int turn;
    /**
     * Point the next move may not take, or -1 when none.
     */
    public int koPoint=-1;
    /**
     * Consecutive passes; every successful tryPlay resets it to 0.
     */
    public int passes;
    // stamps-based DFS
    public int stamp;
    /**
     * -1 before any move and after a pass.
     */
    public int lastMove=-1;

    public GoSearch(int size, int[][] neighborTable, int[][] diagonalTable) {
        this.size = size;
        this.area = size * size;
        this.cells = new int[area];
        this.neighborTable = neighborTable;
        this.diagonalTable = diagonalTable;
        this.stack = new int[area];
        this.visited = new int[area];
    }

    /** Builds a search engine matching {@code board}'s size, seeded with its cells and turn. */
    public static GoSearch fromBoard(GoBoard board) {
        int size = board.size;
        int area = size * size;
        int[][] neighborTable = new int[area][];
        int[][] diagonalTable = new int[area][];
        // Orthogonal order matches GoBoard.neighbors; a diagonal is kept only when both its row
        // and its column stay on the board. On a 9 board, index 0 gets neighbors 1 and 9 and the
        // single diagonal 10.
        for (int index = 0; index < area; index++) {
            int column = index % size;
            int row = index / size;
            ArrayList<Integer> neighbors = new ArrayList<>();
            ArrayList<Integer> diagonals = new ArrayList<>();
            if (column > 0) neighbors.add(index - 1);
            if (column < size - 1) neighbors.add(index + 1);
            if (row > 0) neighbors.add(index - size);
            if (row < size - 1) neighbors.add(index + size);
            for (int rowOffset = -1; rowOffset <= 1; rowOffset += 2) {
                for (int colOffset = -1; colOffset <= 1; colOffset += 2) {
                    int diagonalColumn = column + colOffset;
                    int diagonalRow = row + rowOffset;
                    if (diagonalColumn >= 0 && diagonalColumn < size && diagonalRow >= 0 && diagonalRow < size) {
                        diagonals.add(index + rowOffset * size + colOffset);}
                }
            }
            neighborTable[index] = neighbors.stream().mapToInt(new IntKeyExtractor(1)).toArray();
            diagonalTable[index] = diagonals.stream().mapToInt(new IntKeyExtractor(1)).toArray();
        }
        GoSearch search = new GoSearch(size, neighborTable, diagonalTable);
        byte[] data = (byte[]) board.data;
        for (int index = 0; index < area; index++) {
            int column = index % size;
            int row = index / size;
            // row * size + column equals index, so the cells are copied across point for point.
            search.cells[index] = data[row * size + column];
        }
        // A closed board gives player 1 the move, otherwise player 2.
        if (board.closed) {
            search.turn = 1;
        } else {
            search.turn = 2;
        }
        return search;
    }

    /**
     * stamp and lastMove are not carried over, so the copy starts with stamp 0, lastMove -1 and
     * its own zeroed visited array.
     */
    public final GoSearch copy() {
        int[][] neighborTable, diagonalTable;
        neighborTable = this.neighborTable;
        diagonalTable = this.diagonalTable;
        GoSearch copy = new GoSearch(this.size, neighborTable, diagonalTable);
        System.arraycopy(this.cells, 0, copy.cells, 0, this.area);
        copy.turn = this.turn;
        copy.koPoint = this.koPoint;
        copy.passes = this.passes;
        return copy;
    }

    // Counts the liberties of at's group. If stopAtOne, leaves at the first found one.
    public final int countLiberties(int at, boolean stopAtOne) {
        int liberties = 0;
        int stack_pos = 0;
        int whoseStoneColor = cells[at];
        // Group stones are marked stamp and liberties stamp + 1, so an empty point next to several
        // stones of the group is counted once.
        stamp += 2;
        stack[stack_pos++] = at;
        visited[at] = stamp;
        while (stack_pos > 0) {
            int current_i = stack[--stack_pos];
            for (int index:neighborTable[current_i]) {
                int color = cells[index];
                if (color == 0) {
                    if (visited[index] != stamp + 1) {
                        visited[index] = stamp + 1;
                        liberties++;
                        if (stopAtOne){
                            return liberties;
                        }
                    }
                } else if (color == whoseStoneColor && visited[index] != stamp) {
                    visited[index] = stamp;
                    stack[stack_pos++] = index;
                }
            }
        }
        return liberties;
    }

    // Returns the single liberty of at's group, or -1 if the group has more or none.
    public final int singleLiberty(int at) {
        int stack_pos = 0;
        int unique_neighbor;
        int group_color = cells[at];
        if (group_color == 0){
            return -1;
        }
        // The same point reached from several stones is compared, not marked, so only a second
        // distinct empty point ends the walk early with -1.
        stamp += 2;
        stack[stack_pos++] = at;
        visited[at] = stamp;
        unique_neighbor = -1;
        while (stack_pos > 0) {
            int current_i = stack[--stack_pos];
            for (int ii : neighborTable[current_i]) {
                int color = cells[ii];
                if (color == 0) {
                    if (unique_neighbor >= 0 && unique_neighbor != ii){
                        return -1;
                    }
                    unique_neighbor = ii;
                    continue;
                }
                if (color == group_color && visited[ii] != stamp) {
                    visited[ii] = stamp;
                    stack[stack_pos++] = ii;
                }
            }
        }
        // Also -1 when the group has no empty neighbor at all.
        return unique_neighbor;
    }

    // Plays at color, capturing as rules require. Returns false on an illegal move.
    public final boolean tryPlay(int at, int color) {
        // koPoint bars only the move right after it is set; every successful play and every pass
        // replaces or clears it.
        if (cells[at] != 0 || at == koPoint) {
            return false;
        }
        // 3 - color maps 1 to 2 and 2 to 1.
        int other = 3 - color;
        int captures = 0;
        int ko_candidate = -1;
        cells[at] = color;
        for (int n : neighborTable[at]) {
            // A neighbor of the other color is captured when its group has no liberty left once
            // this stone is placed. Later neighbors in an already captured group are cleared by
            // then, so no group is taken twice.
            if (cells[n] != other || countLiberties(n, true) > 0) continue;
            int ox = cells[n];
            // Clears each stone as it is pushed, so the color test also keeps any stone from being
            // pushed twice; removed ends as the number of stones taken.
            int x = 0;
            stack[x++] = n;
            cells[n] = 0;
            int removed = 0;
            while (x > 0) {
                int c2 = stack[--x];
                ++removed;
                for (int neighbour : neighborTable[c2]) {
                    if (cells[neighbour] != ox) continue;
                    cells[neighbour] = 0;
                    stack[x++] = neighbour;
                }
            }
            captures += removed;
            // The first stone of the last captured group becomes the ko candidate.
            ko_candidate = n;
        }
        // With no capture, a new stone whose group has no liberty is suicide and is undone.
        if (captures == 0 && countLiberties(at, true) <= 0) {
            cells[at] = 0;
            return false;
        }
        // Ko applies only when exactly one stone was taken and the new stone has a single liberty,
        // which must be the point just emptied; the walk below checks that the new stone is alone
        // in its group.
        if (captures == 1 && countLiberties(at, false) == 1) {
            int c = cells[at];
            int x = 0;
            int region = 0;
            // Counts the stones in the new stone's group with a fresh stamp.
            stamp += 2;
            stack[x++] = at;
            visited[at] = stamp;
            while (x > 0) {
                int c2 = stack[--x];
                region++;
                for (int neighbor : neighborTable[c2]) {
                    if (cells[neighbor] != c || visited[neighbor] == stamp) continue;
                    visited[neighbor] = stamp;
                    stack[x++] = neighbor;
                }
            }
            if (region != 1) {
                ko_candidate = -1;
            }
        } else {
            ko_candidate = -1;
        }
        koPoint = ko_candidate;
        turn = other;
        passes = 0;
        lastMove = at;
        return true;
    }

    // Whether at is an eye of color: every orthogonal neighbor is color, and
    // at most one diagonal (none on an edge or in a corner) is the other color.
    public final boolean isEye(int at, int color) {
        for (int neighbor : neighborTable[at]) {
            if (cells[neighbor] == color) continue;
            return false;
        }
        int enemies = 0;
        for (int diagonal : diagonalTable[at]) {
            int c = cells[diagonal];
            if (c == color || c == 0) continue;
            ++enemies;
        }
        // Fewer than four diagonals means an edge or corner point, where any enemy diagonal spoils
        // the eye; in the middle one is tolerated.
        if (diagonalTable[at].length < 4) {
            return enemies == 0;
        }
        return enemies <= 1;
    }

    // Random playout until two passes in a row or 3 * area moves. Mostly answers
    // ataris first (anywhere on the first move, later around the last move),
    // never fills its own eyes, else plays anywhere legal or passes.
    public final void playRandom(Random random) {
        // Three moves per point, for example 243 on a 9 board, bound playouts that keep capturing
        // and refilling.
        int turns = area * 3;
        moves:
        for (int move = 0; move < turns && passes < 2; move++) {
            // On the first move, nine times in ten, the whole board is scanned: first for an enemy
            // group in atari to capture, then for an own group in atari to extend.
            if (move == 0) {
                if (random.nextInt(10) != 0) {
                    int color = turn;
                    for (int z = 0; z < area; z++) {
                        if (cells[z] == 3 - color) {
                            int index = singleLiberty(z);
                            if (index >= 0 && tryPlay(index, color)) {
                                continue moves;
                            }
                        }
                    }
                    // An own group's last liberty is taken only when isBadMove reports the stone
                    // there would have at least two liberties.
                    for (int z = 0; z < area; z++) {
                        if (cells[z] == color) {
                            int index = singleLiberty(z);
                            if (index >= 0 && isBadMove(index, color) && tryPlay(index, color)) {
                                continue moves;
                            }
                        }
                    }
                }
            } else if (lastMove >= 0 && random.nextInt(10) != 0) {
                int color = turn;
                int index = singleLiberty(lastMove);
                if (index >= 0 && tryPlay(index, color)) {
                    continue;
                }
                for (int neighbour : neighborTable[lastMove]) {
                    if (cells[neighbour] == color) {
                        int liberty = singleLiberty(neighbour);
                        if (liberty >= 0 && tryPlay(liberty, color)) {
                            continue moves;
                        }
                    }
                }
            }
            // Fallback scans every point once from a random start, wrapping with the modulo, and
            // plays the first empty non-eye point that tryPlay accepts.
            int color = turn;
            int start = random.nextInt(area);
            boolean played = false;
            for (int location = 0; (location < area) && (!played); location++) {
                int index = (start + location) % area;
                if (cells[index] == 0 && !isEye(index, color)) {
                    played = tryPlay(index, color);
                }
            }
            // A pass flips the turn and clears ko and lastMove, which tryPlay would otherwise have
            // updated.
            if (!played) {
                turn = 3 - turn;
                koPoint = -1;
                passes++;
                lastMove = -1;
            }
        }
    }



    // Whether playing color at at, the last liberty of one of color's groups,
    // leaves the stone there with at least two liberties.
    public final boolean isBadMove(int at, int color) {
        if (this.cells[at] != 0) {return false;}
        boolean atari = false;
        // The move counts only when at is the last liberty of some own neighboring group.
        for (int n : this.neighborTable[at]) {
            if (this.cells[n] != color || this.singleLiberty(n) != at) continue;
            atari = true;
        }
        if (!atari) {return false;}
        // The trial runs on a copy, so this board is untouched whether or not the move is legal.
        GoSearch trial = this.copy();
        return trial.tryPlay(at, color) && trial.countLiberties(at, false) >= 2;
    }

    

    // Current score from player 1's perspective under area scoring: its stones and
    // empty points only it surrounds, minus player 2's, minus the 7.5 komi.
    public final double estimateScore() {
        // Each point held by 1 adds one and each held by 2 subtracts one; 41 points for 1 and 40
        // for 2 on a 9 board give 41 - 40 - 7.5 = -6.5.
        double tally = -7.5;
        int index = 0;
        while (index < this.area) {
            int owner = surroundingColor(index);
            if (owner == 1) {
                ++tally;
            } else if (owner == 2) {
                --tally;
            }
            ++index;
        }
        return tally;
    }

    // Who holds the point at: its own color for a stone, the neighbors' color for an
    // empty point whose neighbors all share one color, else 0.
    public final int surroundingColor(int at) {
        int color;
        int owner;
        int at_color = cells[at];
        if (at_color != 0) {return at_color;}
        owner = 0;
        for (int n : neighborTable[at]) {
            color = cells[n];
            // Only direct neighbors are checked, so an empty point next to another empty point
            // belongs to no one, even inside a territory.
            if (color == 0) {return 0;}
                if(owner==0){
                    owner=color;
                }else if(owner!= color){return 0;}
        }
        return owner;
    }

    // Number of occupied points.
    public final int countStones() {
        int stones = 0;
        for (int at:cells) {
            if(at==0){continue;}
            stones++;}
        return stones;
    }
}
