/*
 * Checks recovery-phrase handling through the shared Bip39 instance: 32 bytes of entropy turn into
 * a 24-word phrase and back, a rejected phrase reports a reason code, and loosely typed text is
 * split into words. The helper words splits on single spaces only, and code returns the
 * MnemonicException code from toEntropy, failing the test if the phrase is accepted.
 */
package nl.norlavo.wisp.identity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.core.WispUtils;
import app.math.MnemonicException;
import nl.norlavo.wisp.crypto.Bip39;

import org.junit.Test;

/** The recovery phrase rules: the BIP-39 English list and checksum, and how typed words are read. */
public class Bip39Test {

    static ArrayList<String> words(String text) {
        return new ArrayList<>(Arrays.asList(text.split(" ")));
    }

    static int code(ArrayList<String> phrase) {
        try {
            WispUtils.getBip39Instance().toEntropy(phrase);
        } catch (MnemonicException e) {
            return e.code;
        }
        // fail throws AssertionError, so this return is never reached; it is there only because
        // the method must return an int.
        fail("accepted");
        return 0;
    }

    @Test
    public void publishedVectorsRoundTrip() throws Exception {
        Bip39 bip39 = WispUtils.getBip39Instance();
        byte[] zeros = new byte[32];
        byte[] sevens = new byte[32];
        Arrays.fill(sevens, (byte) 0x7f);
        // Twenty-three times "abandon" and then "art" is the expected phrase for 32 zero bytes;
        // the last word carries the checksum.
        String zeroPhrase = String.join(" ", Collections.nCopies(23, "abandon")) + " art";
        String sevenPhrase = "legal winner thank year wave sausage worth useful legal winner thank year wave"
                + " sausage worth useful legal winner thank year wave sausage worth title";
        assertEquals(zeroPhrase, String.join(" ", bip39.toMnemonic(zeros)));
        assertEquals(sevenPhrase, String.join(" ", bip39.toMnemonic(sevens)));
        assertArrayEquals(sevens, bip39.toEntropy(words(sevenPhrase)));
        // The phrase is given in upper case, so reading it back must ignore case.
        assertArrayEquals(zeros, bip39.toEntropy(words(zeroPhrase.toUpperCase())));
    }

    @Test
    public void countUnknownWordAndChecksumAreTold() {
        String zeroPhrase = String.join(" ", Collections.nCopies(23, "abandon"));
        // Twenty-three words that are all on the list still fail, on the count alone.
        assertEquals(MnemonicException.WRONG_COUNT, code(words(zeroPhrase)));
        // With the count right at 24, the unknown last word is the reason reported.
        assertEquals(MnemonicException.UNKNOWN_WORD, code(words(zeroPhrase + " wisp")));
        // "abandon" twenty-four times has the right count and words but not the checksum.
        assertEquals(MnemonicException.BAD_CHECKSUM, code(words(zeroPhrase + " abandon")));
    }

    @Test
    public void typedPhrasesMayBeNumberedAndSpreadOverLines() {
        // Numbering such as "1)", "2.", "3:" and a bare "4", commas, tabs and newlines are
        // dropped, and words come back lower-cased.
        assertEquals(Arrays.asList("legal", "winner", "thank", "year"),
                Bip39.splitWords(" 1) Legal 2. winner,\n3: thank\t\t4 YEAR "));
        // A digit inside a word is kept, so only standalone numbering is removed.
        assertEquals(Arrays.asList("abc1d"), Bip39.splitWords("abc1d"));
        // null gives an empty list rather than throwing.
        assertEquals(0, Bip39.splitWords(null).size());
    }
}
