/*
 * Describes a straight ship on a 10 by 10 grid numbered 0 to 99 by its start cell, length and
 * direction, and lists the cells it covers.
 */
package app.game;

//線分


public final class Segment {
    public final int length;
    public final int start;
    public final boolean vertical;

    public Segment(int length, int start, boolean vertical) {
        this.length=length;
        this.start=start;
        this.vertical=vertical;
    }
//盤に収まるか
    public final boolean fits() {
        int x=this.start%10;
        int y=this.start/10;
        // Start 37 horizontal with length 4 gives x = 7 and 7 + 4 = 11, so it does not fit even
        // though cells() would return 37 to 40.
        return (this.start>=0)&&(this.vertical?y+this.length<=10:x+this.length<=10);
    }
//マス
    
    public final int[] cells() {
        int[] cellsArr = new int[this.length];
        for (int off=0;off<cellsArr.length;off++){
            cellsArr[off]=this.start+(off*(this.vertical?10:1));}
        return cellsArr;
    }
}
