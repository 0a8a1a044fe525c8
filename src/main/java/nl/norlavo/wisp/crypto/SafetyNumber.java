package nl.norlavo.wisp.crypto;

/** A stable identifier for a conversation between two parties. */
public final class SafetyNumber {

    private SafetyNumber() {
    }

    /** Order-independent combination of two public keys. */
    public static String of(byte[] keyA, byte[] keyB) {
        String a = Fingerprint.of(keyA);
        String b = Fingerprint.of(keyB);
        // Sorting the two fingerprints gives both parties the same string, whichever key is passed
        // first.
        return a.compareTo(b) <= 0 ? a + " " + b : b + " " + a;
    }

    /** Puts three groups on each line. */
    public static String formatted(String number) {
        String[] groups = number.split(" ");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < groups.length; i++) {
            if (i > 0) {
                // Example: six groups give two lines of three, with two spaces between groups.
                out.append(i % 3 == 0 ? "\n" : "  ");
            }
            out.append(groups[i]);
        }
        return out.toString();
    }
}
