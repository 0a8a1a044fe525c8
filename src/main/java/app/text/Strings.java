package app.text;

/** String building helpers. */
public final class Strings {

    private Strings() {
    }

    /** The three texts one after the other. */
    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
