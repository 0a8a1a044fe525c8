/*
 * Holds a square Go board of 9, 13 or 19 points a side as a row-major byte array in data, where 0
 * is empty and 1 and 2 are the two colors. It answers questions about that board: parseCoord and
 * toName convert between points and names, floodGroup collects a group by breadth-first fill over
 * neighbors, hasLiberty checks for an empty neighbor, and score counts area. toIndices and
 * findGroups turn named points into whole groups, and score clears chosen stones from a copy
 * before counting. The same class is also a BoardCallback whose lock, unlock and close act on the
 * closed flag or on an ActionBarContextView in data, so those calls and the board methods expect
 * different objects in data.
 */
package app.game;

import androidx.appcompat.widget.ActionBarContextView;

import app.util.MathUtil;
import app.view.compat.BoardCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public final class GoBoard implements BoardCallback {
    /**
     * Either the byte[] board from the three-argument constructor or an ActionBarContextView from
     * the one-argument one; every method casts it to the type it needs.
     */
    public final Object data;
    /**
     * Set by lock and cleared by unlock, and close does nothing while it is set;
     * GoSearch.fromBoard reads true as turn 1 and false as turn 2.
     */
    public boolean closed;
    /**
     * Points per side for a board; for a view-backed instance close passes this value to
     * setVisibility.
     */
    public int size;



    /**
     * Keeps the given array itself, so later writes to it show on the board.
     */
    public GoBoard(int boardSize, boolean closed, byte[] Values) {
        this.size=boardSize;
        this.data = Values;
        this.closed = closed;
    }
    @Override
    public final void lock(){
        this.closed = true;}
    @Override
    public final void unlock() {
        ((ActionBarContextView) this.data).setVisibility(android.view.View.VISIBLE);
        this.closed = false;}
    @Override
    public final void close() {
        // While locked, close leaves the view untouched.
        if (this.closed)return;
        ActionBarContextView dataValue = (ActionBarContextView) this.data;
        // Clears the view's visibility animation reference before applying the visibility value
        // held in size.
        dataValue.mVisibilityAnim = null;
        dataValue.setVisibility(this.size);}
    public GoBoard(ActionBarContextView dataValue) {
        this.data=dataValue;
        this.closed=false;
    }






    
    /**
     * Only the three standard sizes are accepted; create(9) gives an 81-byte array of zeros, which
     * is an empty board, with closed set.
     */
    public static GoBoard create(int boardSize) {
        if (boardSize==9||boardSize==13||boardSize==19) {
            return new GoBoard(boardSize,true,new byte[boardSize*boardSize]);
        }
        else {
            throw new IllegalArgumentException(MathUtil.concat("size ", boardSize));
        }}


    // Names one point of every group that the given coordinates touch.
    public final ArrayList findGroups(Collection data) {
        ArrayList groupStarts;
        HashSet seen;
        ArrayList names;
        int i;
        int j;
        byte board[];
        board=(byte[])this.data;
        // One unparsable or empty coordinate makes the whole lookup fail with null.
        HashSet hashset = toIndices(data);
        if(hashset==null){
            return null;
        }else{
            groupStarts=new ArrayList();
            seen=new HashSet();
        }
        // The set holds whole groups, so scanning in index order names each group by its lowest
        // index; flooding it into seen stops its other stones from naming it again. Given "B1" for
        // a group on A1 and B1 of a 9 board, the name is "A1".
        for (i=0;i<board.length;i++) {
            if ((hashset.contains(i))&&(!seen.contains(i))) {
                seen.addAll(floodGroup(i,board));
                groupStarts.add(i);
            }
        }
        names=new ArrayList();
        j=groupStarts.size();
        for (i=0;i<j;i++) {
            names.add(toName(((Integer)groupStarts.get(i)).intValue()));
        }
        return names;
    }


    // Indices of all stones in the groups at the given coordinates, or null if one is invalid or empty.
    public final HashSet toIndices(Collection data){
        byte board[];
        HashSet hashset = new HashSet();
        String s;
        int i;
        // The update step floods from each point only after the body has checked it, so a group is
        // added only for a valid, occupied point.
        for (Iterator iterator = data.iterator(); iterator.hasNext(); hashset.addAll(floodGroup(i,board))) {
            s=(String)iterator.next();
            i=parseCoord(s);
            if (i < 0){
                return null;
            }
            board = (byte[])this.data;
            if (board[i]==0){
                return null;
            }
        }
        return hashset;
    }

    /**
     * Spreads to every reachable point whose value equals the start's, including 0, so it also
     * gathers empty regions; HashSet.add doubles as the visited test, so each point is queued
     * once. The result includes startIndex.
     */
    public final HashSet floodGroup(int startIndex, byte board[]) {
        HashSet hashset = new HashSet();
        ArrayDeque arraydeque = new ArrayDeque();
        for (arraydeque.add(startIndex), hashset.add(startIndex); !arraydeque.isEmpty();) {
            int current_Index;
            ArrayList adjacent;
            current_Index = ((Integer) arraydeque.poll()).intValue();
            adjacent = neighbors(current_Index);
            for (Object neighbour : adjacent) {
                Integer neighbourIndex = (Integer) neighbour;
                if (board[neighbourIndex] == board[startIndex] && hashset.add(neighbourIndex)) {
                        arraydeque.add(neighbourIndex);}
            }
        }
        return hashset;
    }

    /**
     * True on the first empty point next to any stone of the set; an empty set gives false.
     */
    public final boolean hasLiberty(byte board[], HashSet hashset) {
        ArrayList adjacent;
        for(Iterator iterator = hashset.iterator();iterator.hasNext();){
            adjacent = neighbors(((Integer) iterator.next()).intValue());
            for (Object neighbour : adjacent){
                if(board[(Integer) neighbour]==0){
                    return true;
                }
            }
    
        }
        return false;
    }
    
    /**
     * Column letters skip I, and row 1 is index 0; on a 9 board index 10 is column 1, row 1,
     * giving "B2".
     */
    public final String toName(int boardIndex) {
        int index_X=boardIndex%this.size;
        int index_Y=boardIndex/this.size;
        return "ABCDEFGHJKLMNOPQRST".charAt(index_X) + String.valueOf(index_Y + 1);
    }
    /**
     * Up to four orthogonal indices in left, right, previous-row, next-row order; edge points get
     * three and corners two.
     */
    public final ArrayList neighbors(int index) {
        ArrayList arraylist = new ArrayList(4);
        int column = index % this.size;
        int row = index / this.size;
        if (column > 0) {
            arraylist.add(Integer.valueOf(index - 1));
        }
        int last = this.size - 1;
        if (column < last) {
            arraylist.add(Integer.valueOf(index + 1));
        }
        if (row > 0) {
            arraylist.add(Integer.valueOf(index - this.size));
        }
        if (row < last) {
            arraylist.add(Integer.valueOf(index + this.size));
        }
        return arraylist;
    }



    /**
     * Inverse of toName: one letter, matched case-insensitively, then a row of one or two digits
     * with no leading zero; anything off the board gives -1. On a 9 board "c4" is column 2 and row
     * 4, so 2 + 3 * 9 = 29.
     */
    public final int parseCoord(String str) {
        int i;
        if (str == null || str.length() < 2 || str.length() > 3){
            return -1;
        }
        i = "ABCDEFGHJKLMNOPQRST".indexOf(Character.toUpperCase(str.charAt(0)));
        if (i < 0 || i >= this.size) {
            return -1;
        }
        String sub = str.substring(1);
        // The pattern guarantees digits, so parseInt below cannot throw.
        if (!sub.matches("[1-9]\\d?")){
            return -1;
        }
        int j = Integer.parseInt(str.substring(1));
        if (j > this.size) {
            return -1;
        }
        return i + (j - 1) * this.size;
    }

    // Area score with the given stones removed: stones and empty regions bordering only one color, minus 7.5 komi.
    public final double score(HashSet hashset) {
        int i, j;
        // Works on a clone, so removing the given stones leaves the board unchanged.
        byte board[] = ((byte[]) this.data).clone();
        for (Iterator iterator = hashset.iterator(); iterator.hasNext(); ) {
            board[((Integer) iterator.next()).intValue()] = 0;
        }

        boolean visited[] = new boolean[board.length];
        i = 0;
        j = 0;
        for (int k = 0; k < board.length; k++) {
            byte stone;
            HashSet region;
            boolean touchesFirst;
            boolean touchesSecond;
            stone = board[k];

            if (stone == 1) {
                i++;
            } else if (stone == 2) {
                j++;
            } else if (!visited[k]) {
                region = floodGroup(k, board);
                touchesFirst = false;
                touchesSecond = false;
                for(Iterator iterator = region.iterator();iterator.hasNext();){
                    int at = (Integer) iterator.next();
                    visited[at] = true;
                    for (Object neighbour:neighbors(at)) {
                        byte b = board[(Integer) neighbour];
                        if (b == 1) {
                            touchesFirst = true;
                        }
                        if (b == 2) {
                            touchesSecond = true;
                        }
                    }
                }
                // A region touching both colors, or neither as on an empty board, counts for no
                // one.
                if (touchesFirst && !touchesSecond) {
                    i += region.size();
                }
                if (touchesSecond && !touchesFirst) {
                    j += region.size();
                }
            }
        }
        // With one stone of color 1 on a 9 board, the other 80 points touch only color 1, so the
        // result is 1 + 80 - 0 - 7.5 = 73.5.
        return (double) i - (double)j - 7.5D;
    }

}
