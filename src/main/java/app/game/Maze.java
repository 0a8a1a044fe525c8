/*
 * Models a walled grid in which a player pushes creatures, with cells numbered y * width + x.
 * generateWalls builds a solid border with random inner walls that never cut the open area apart.
 * reachable and nearestReachable flood-fill from a cell. enqueueState records search states
 * without repeating a layout. move applies one swipe and returns the new state in a
 * PrefetchRegistry: creature cells in mPrefetchArray, player cell in mPrefetchDx, swipe count in
 * mPrefetchDy and push count in mCount.
 */
package app.game;

import java.util.ArrayDeque;
import java.util.HashSet;

public final class Maze {

    public final int width;
    public final int height;
    public final boolean[] walls;
    public final boolean[] goals;
    public final int[] blocked;
    public final int startIndex;
    public final int moveLimit;

    public Maze(int width, int height, boolean[] walls, boolean[] goals, int[] blocked, int startIndex,
         int moveLimit) {

        this.width = width;
        this.height = height;
        this.walls = walls;
        this.goals = goals;
        this.blocked = blocked;
        this.startIndex = startIndex;
        this.moveLimit = moveLimit;

    }

    public static boolean contains(int[] items, int item) {

        for (int candidate : items) {

            if (candidate == item) {
                return true;
            }

        }

        return false;

    }

    /**
     * Start is always marked reachable, so this returns the lowest-numbered reachable cell, which
     * is never above start.
     */
    public static int nearestReachable(int width, int height, boolean[] walls, int[] blocked, int start) {

        boolean[] reachable = reachable(width, height, walls, blocked, start);

        for (int index = 0; index < reachable.length; index++) {

            if (reachable[index]) {
                return index;
            }

        }

        return start;

    }

    /**
     * Breadth-first flood fill. Steps are not bounds-checked, so open cells must be ringed by wall
     * cells, as generateWalls builds. Start is marked even if it is a wall or blocked.
     */
    public static boolean[] reachable(int width, int height, boolean[] walls, int[] blocked, int start) {

        boolean[] seen = new boolean[width * height];
        ArrayDeque<Integer> frontier = new ArrayDeque<>();
        frontier.add(start);
        seen[start] = true;

        while (!frontier.isEmpty()) {

            int current = frontier.poll();

            for (int offset : new int[]{-width, width, -1, 1}) {

                int step = current + offset;

                if (!walls[step] && !seen[step] && !contains(blocked, step)) {

                    seen[step] = true;
                    frontier.add(step);

                }

            }

        }

        return seen;

    }

    // The border is solid; random walls are kept only where every open cell
    // stays connected.
    public static boolean[] generateWalls(Rng random, int mazeSize) {

        // The extra 2 is the solid border; mazeSize 8 gives a 10 x 10 grid.
        int grid = mazeSize + 2;
        boolean[] walls = new boolean[grid * grid];

        for (int y = 0; y < grid; y++) {

            for (int x = 0; x < grid; x++) {
                walls[y * grid + x] = y == 0 || x == 0 || y == grid - 1 || x == grid - 1;
            }

        }

        // Random tries, not walls placed: mazeSize 8 gives 128 / 5 = 25 tries, and skipped or
        // undone tries add nothing.
        int extra = mazeSize * mazeSize * 2 / 5;

        for (int guard = 0; guard < extra; guard++) {

            int y = 1 + random.nextIndex(mazeSize);
            int x = 1 + random.nextIndex(mazeSize);
            int index = y * grid + x;

            if (walls[index]) {
                continue;
            }

            walls[index] = true;

            // Reject any wall that would seal off part of the maze.
            int pool = -1;
            int open = 0;

            // Counts open cells and takes the first one as the fill's starting point.
            for (int i = 0; i < walls.length; i++) {

                if (!walls[i]) {

                    open++;

                    if (pool < 0) {
                        pool = i;
                    }

                }

            }

            if (pool < 0) {
                // Undoes a wall that would leave no open cell at all.
                walls[index] = false;
                continue;
            }

            boolean[] seen = new boolean[walls.length];
            ArrayDeque<Integer> frontier = new ArrayDeque<>();
            frontier.add(pool);
            seen[pool] = true;
            int reached = 0;

            while (!frontier.isEmpty()) {

                int current = frontier.poll();
                reached++;

                for (int offset : new int[]{-grid, grid, -1, 1}) {

                    int step = current + offset;

                    if (!walls[step] && !seen[step]) {
                        seen[step] = true;
                        frontier.add(step);
                    }

                }

            }

            if (reached != open) {
                // The fill missed some open cell, so this wall split the maze and is removed.
                walls[index] = false;
            }

        }

        return walls;

    }

    /**
     * Returns true for an empty cell list.
     */
    public static boolean allMarked(boolean[] marks, int[] cells) {

        for (int cell : cells) {

            if (!marks[cell]) {
                return false;
            }

        }

        return true;

    }

    // Adds a (player, moves, creatures) state to the queue unless an equal
    // player and creature layout was already visited.
    public static void enqueueState(HashSet<Long> visited, ArrayDeque<int[]> queue, int[] creatures,
                             int player, int printedMoves) {

        // Packs the player and then each creature in base 128. Player 12 with creatures 30 and 45
        // gives (12 * 128 + 30) * 128 + 45 = 200493. The packing depends on creature order, and
        // the move count is not part of the key, so the first enqueued count for a layout is kept.
        long key = player;

        for (int creature : creatures) {
            key = key * 128 + creature;
        }

        if (!visited.add(key)) {
            return;
        }

        int[] state = new int[2 + creatures.length];
        state[0] = player;
        state[1] = printedMoves;
        System.arraycopy(creatures, 0, state, 2, creatures.length);
        queue.add(state);

    }

    /**
     * An unknown direction, a wall ahead or a blocked push returns the same state object.
     * Otherwise a new state is returned with the swipe count raised by one.
     */
    public final PrefetchRegistry move(PrefetchRegistry state, char direction) {

        int delta = switch (direction) {

            case 'U' -> -this.width;
            case 'D' -> this.width;
            case 'L' -> -1;
            case 'R' -> 1;
            default -> 0;

        };

        if (delta == 0) {
            return state;
        }

        int player = state.mPrefetchDx;
        int printedMoves = state.mCount;
        int simulatedMoves = state.mPrefetchDy;
        int[] creatures = state.mPrefetchArray;
        // Width 10, player 23 and 'R' give target 24; a creature there is pushed to 25.
        int target = player + delta;

        if (this.walls[target]) {
            return state;
        }

        // A creature in front is pushed one square along the swipe direction;
        // if that square is solid or taken, the creature stays put and the
        // swipe is ignored outright.
        if (contains(creatures, target)) {

            int behind = target + delta;

            if (this.walls[behind] || contains(creatures, behind)) {
                return state;
            }

            // Copied before the push, so the old state's array keeps its creature positions.
            creatures = creatures.clone();

            for (int index = 0; index < creatures.length; index++) {

                if (creatures[index] == target) {
                    creatures[index] = behind;
                }

            }

            // Only swipes that push a creature raise this count.
            printedMoves++;

        }

        return new PrefetchRegistry(creatures, target, simulatedMoves + 1, printedMoves);

    }

}
