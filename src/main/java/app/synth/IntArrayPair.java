package app.synth;

/**A chord pick: a note group ({@link #first}) and a shift for each of its notes ({@link #second}).*/
public record IntArrayPair(int[] first, int[] second) {
}
