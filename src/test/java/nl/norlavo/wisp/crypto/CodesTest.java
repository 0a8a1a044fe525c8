/*
 * Checks that Base45 encodes known inputs and round-trips any bytes, and that a safety number
 * comes out the same whichever side computes it.
 */
package nl.norlavo.wisp.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class CodesTest {

    @Test
    public void base45EncodesAndDecodes() {
        // AB is 65 * 256 + 66 = 16706 = 8 * 2025 + 11 * 45 + 11, written lowest digit first as B,
        // B, 8.
        assertEquals("BB8", Base45.encode("AB".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("%69 VD92EX0", Base45.encode("Hello!!".getBytes(StandardCharsets.US_ASCII)));
        byte[] data = {0, 1, (byte) 0xff, (byte) 0x80, 42};
        assertArrayEquals(data, Base45.decode(Base45.encode(data)));
    }

    @Test
    public void safetyNumberIsTheSameFromBothSides() {
        byte[] mine = {1, 2, 3};
        byte[] theirs = {4, 5, 6};
        String number = SafetyNumber.of(mine, theirs);
        assertEquals(number, SafetyNumber.of(theirs, mine));
        // The number is twelve space-separated groups, and the formatted fingerprint spans two
        // lines.
        assertEquals(12, number.split(" ").length);
        assertEquals(2, SafetyNumber.formatted(Fingerprint.of(mine)).split("\n").length);
    }
}
