package text;

/** String building helpers: a text followed by a number or by one or two more texts. */
public final class StringJoin {

    private StringJoin() {
    }

    public static String concatNumber(String text, int number) {
        return text + number;
    }

    public static String concatPair(String first, String second) {
        return first + second;
    }

    public static String concatTriple(String first, String second, String third) {
        return first + second + third;
    }
}
