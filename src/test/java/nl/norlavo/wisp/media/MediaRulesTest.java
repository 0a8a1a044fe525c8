/*
 * Screen-free tests of the rules behind songs, voice notes and drawings. A song id is 11 bytes,
 * round-trips and always renders the same samples. Beat analysis finds no voice in too-short
 * input. Codec 2 packs 40 ms frames at fixed bit counts. Stroke simplification keeps the ends
 * within a tolerance, and a drawing is fitted to at most ten texts. opening renders a song's first
 * buffers so that two sounds can be compared sample by sample. line builds Stroke2 values from
 * flat coordinate pairs.
 */
package nl.norlavo.wisp.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.attachment.ImageTracer;
import app.attachment.PreviewConfig;
import app.attachment.Sketch;
import app.attachment.Stroke;
import app.attachment.Stroke2;
import app.sms.MessageUtils;
import app.synth.AudioRenderer;
import app.synth.Genre;
import app.synth.PatternTables2;
import app.synth.Song2;
import app.voice.VoiceNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the song, voice-note and drawing jobs rest on. It runs in Robolectric's process, like
 * the screens, because a native library (Codec 2) binds to the first class loader that loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    /** The first buffers of a song's sound, as the player renders it. */
    private static short[] opening(Song2 song) {
        // Renders at 44100 Hz in the genre picked by the song's style code, using the pattern
        // built from its seed.
        AudioRenderer renderer = new AudioRenderer(song.buildPattern(), 44100, null, Genre.fromCode(song.style));
        // 40 buffers of 4096 samples: 163840 samples, about 3.7 seconds at 44100 Hz. The length is
        // an exact multiple of the buffer size, so each copy fills a whole slice.
        short[] pcm = new short[4096 * 40];
        short[] buffer = new short[4096];
        for (int at = 0; at < pcm.length; at += buffer.length) {
            renderer.renderSamples(buffer);
            System.arraycopy(buffer, 0, pcm, at, buffer.length);
        }
        return pcm;
    }

    @Test
    public void aSongIdRoundTripsAndAlwaysSoundsTheSame() {
        // Style, a value of 1, and a 48-bit seed.
        Song2 song = new Song2(Genre.CHIPTUNE.code, 1, 0x1234_5678_9abcL);
        byte[] id = song.toBytes();
        assertEquals(11, id.length);
        // Padding the id to 14 bytes still parses to an equal song, so bytes after the eleventh
        // are ignored.
        assertEquals(song, Song2.fromBytes(Arrays.copyOf(id, 14)));
        assertEquals(song.generateName(), Song2.fromBytes(id).generateName());
        byte[] other = id.clone();
        // Changing the first byte to 2 makes fromBytes reject the id, and so does cutting it to 10
        // bytes.
        other[0] = 2;
        assertThrows(IllegalArgumentException.class, () -> Song2.fromBytes(other));
        assertThrows(IllegalArgumentException.class, () -> Song2.fromBytes(Arrays.copyOf(id, 10)));
        // A second argument of 2 makes buildPattern throw, even for a valid genre.
        assertThrows(IllegalArgumentException.class, () -> new Song2(Genre.HOUSE.code, 2, 1L).buildPattern());

        short[] sound = opening(song);
        assertArrayEquals(sound, opening(Song2.fromBytes(id)));
        // One more on the seed gives a different sound, so the seed drives the output.
        assertFalse(Arrays.equals(sound, opening(new Song2(song.style, 1, song.seed + 1))));
        int loudest = 0;
        for (short sample : sound) {
            loudest = Math.max(loudest, Math.abs(sample));
        }
        // A peak above 1000 out of 32767 shows the opening is not silent.
        assertTrue("silent", loudest > 1000);
    }

    @Test
    public void houseReggaeAndSurfRockSongsPlayFromTheirIds() {
        for (Genre genre : new Genre[] {Genre.HOUSE, Genre.REGGAE, Genre.SURF_ROCK}) {
            // Each genre gets its own seed by adding its code, and rendering the same id twice
            // must match exactly.
            byte[] id = new Song2(genre.code, 1, 0x5eed_0000L + genre.code).toBytes();
            short[] sound = opening(Song2.fromBytes(id));
            assertArrayEquals(genre.label, sound, opening(Song2.fromBytes(id)));
            int loudest = 0;
            for (short sample : sound) {
                loudest = Math.max(loudest, Math.abs(sample));
            }
            assertTrue(genre.label + " is silent", loudest > 1000);
        }
    }

    /**
     * speechStart of -1 means no voice was found. 1764 samples is 40 ms at 44100 Hz.
     */
    @Test
    public void aSungWordShorterThanOneAnalysisFrameHasNoVoice() {
        // 40 ms at 44100 Hz: a little less than one window plus the longest lag.
        assertEquals(-1, PatternTables2.analyzeBeats(new float[1764], 44100).speechStart);
    }

    @Test
    public void codec2TakesFortyMillisecondFramesAndGivesThemBack() {
        // Codec 2 is native and must load before encoding.
        assertTrue(MessageUtils.loadCodec2Library());
        // One second at 8000 Hz of a 200 Hz sine at amplitude 8000.
        short[] second = new short[8000];
        for (int i = 0; i < second.length; i++) {
            second[i] = (short) (8000 * Math.sin(2 * Math.PI * 200 * i / 8000.0));
        }
        VoiceNote low = MessageUtils.encodeVoice(second, VoiceNote.MODE_LOWEST, true);
        // 8000 samples make 25 frames of 320 samples, which is 40 ms each. At 28 bits a frame, 700
        // bits round up to 88 bytes through (bits + 7) / 8.
        assertEquals(25, low.frameCount);
        assertEquals((25 * 28 + 7) / 8, low.data.length);
        assertEquals(25 * 320, MessageUtils.decodeVoice(low).length);
        // A last partial frame is completed with silence.
        VoiceNote regular = MessageUtils.encodeVoice(Arrays.copyOf(second, 8000 + 100), VoiceNote.MODE_REGULAR, false);
        // 8100 samples need 26 frames, the last padded with silence. At 52 bits a frame, 1352 bits
        // make 169 bytes.
        assertEquals(26, regular.frameCount);
        assertEquals((26 * 52 + 7) / 8, regular.data.length);
        assertEquals(26 * 320, MessageUtils.decodeVoice(regular).length);
        // For the same 375 frames, the regular mode encodes larger than the lowest mode.
        assertTrue(VoiceNote.encodedSize(VoiceNote.MODE_REGULAR, 375) > VoiceNote.encodedSize(VoiceNote.MODE_LOWEST, 375));
    }

    /** A stroke through the points, in canvas units. */
    private static Stroke2 line(int ink, float... points) {
        // Integer division drops an odd trailing value.
        float[] xs = new float[points.length / 2];
        float[] ys = new float[points.length / 2];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = points[2 * i];
            ys[i] = points[2 * i + 1];
        }
        // Every test stroke has penDown false and uses all of its points.
        return new Stroke2(ink, false, xs, ys, xs.length);
    }

    @Test
    public void simplifyingKeepsTheEndsAndDropsPointsWithinTheTolerance() {
        // The expected arrays show coordinates rounded to ints and held within 0 to 127: 2.5
        // becomes 3, 140 becomes 127 and -9 becomes 0. At tolerance 0.3 the 0.4 bump survives; at
        // 3 the points at 30 and 60 are dropped, while the ends stay.
        Stroke2 bent = line(1, 0, 0, 30, 0.4f, 60, 0, 90, 2.5f, 120, 0, 140, -9);
        Stroke fine = (Stroke) ImageTracer.simplify(List.of(bent), "", 0.3).entries.get(0);
        assertArrayEquals(new int[] {0, 30, 60, 90, 120, 127}, fine.xs);
        assertArrayEquals(new int[] {0, 0, 0, 3, 0, 0}, fine.ys);
        Stroke coarse = (Stroke) ImageTracer.simplify(List.of(bent), "", 3).entries.get(0);
        assertArrayEquals(new int[] {0, 90, 120, 127}, coarse.xs);
        assertArrayEquals(new int[] {0, 3, 0, 0}, coarse.ys);
        assertEquals(1, coarse.colour);
        // Two points less than half a unit apart collapse to the single point 5.
        Stroke dot = (Stroke) ImageTracer.simplify(List.of(line(2, 5.2f, 5.1f, 4.9f, 5.3f)), "", 0.1).entries.get(0);
        assertArrayEquals(new int[] {5}, dot.xs);
    }

    @Test
    public void aDrawingCostsTextsUpToTenAndIsSimplifiedToFit() {
        // One diagonal line fits in one text with no extra simplifying (landscape false), and each
        // stroke stays its own entry.
        ArrayList<Stroke2> strokes = new ArrayList<>();
        strokes.add(line(0, 10, 10, 100, 100));
        PreviewConfig small = ImageTracer.encodeWithin(0, "", strokes);
        assertEquals(1, small.sensorRotation);
        assertFalse(small.landscape);
        assertEquals(strokes.size(), ((Sketch) small.ratio).entries.size());

        // Forty rows of 60-point zigzags with 1.6-unit teeth, in inks cycling 0 to 3, too big to
        // fit at the finest tolerance.
        for (int row = 0; row < 40; row++) {
            float[] zigzag = new float[120];
            for (int i = 0; i < 60; i++) {
                zigzag[2 * i] = 2 + i * 2;
                zigzag[2 * i + 1] = 3 + row * 3 + (i % 2) * 1.6f;
            }
            strokes.add(line(row % 4, zigzag));
        }
        PreviewConfig big = ImageTracer.encodeWithin(0, "", strokes);
        assertTrue(big.sensorRotation > 1 && big.sensorRotation <= 10);
        assertTrue("a coarser tolerance was needed", big.landscape);
        // The fitted count matches estimateSize of the encoded sketch bytes.
        assertEquals(big.sensorRotation, app.attachment.Attachment.estimateSize(((Sketch) big.ratio).encode().length));
        // With 7 instead of 0 as the first argument, the same strokes do not fit and null comes
        // back.
        assertNull(ImageTracer.encodeWithin(7, "", strokes));
    }
}
