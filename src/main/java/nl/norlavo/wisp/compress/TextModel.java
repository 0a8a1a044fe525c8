package nl.norlavo.wisp.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;


/**
 * The reader for the small text model that Wisp uses to shorten text.
 *
 * The model is bundled into the app as <i>model1.bin</i> and loaded once, on first use.
 */
public final class TextModel {
    /**
     * Volatile, so a thread that sees the instance also sees its fully built fields.
     */
    public static volatile TextModel instance;

    /** The counts of the symbols after one context, with the weight of the escape to a lower order. */
    public static final class Context {
        public final int escape;
        public final int[] symbols;
        public final int[] counts;

        public Context(int escape, int[] symbols, int[] counts) {
            this.escape = escape;
            this.symbols = symbols;
            this.counts = counts;
        }
    }

    /** The single order 0 context. */
    public final Context order0;
    /** The contexts by symbol (0..256). Null where the file has none. */
    public final Context[] contexts;
    /** Further contexts, keyed by the int read from the file. */
    public final HashMap hashedContexts;
    public final int order;
    /**
     * Reads the whole model or throws; the stream must end right after the last context.
     */
    public TextModel(final DataInputStream input) throws IOException {
        hashedContexts = new HashMap<Integer, Context>();

        // The magic WTM followed by the format bytes 1 and 2.
        if (input.readUnsignedByte() != 'W' || input.readUnsignedByte() != 'T' || input.readUnsignedByte() != 'M')
            throw new IOException("Not a text model");
        if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 2)
            throw new IOException("Unexpected model");
        order = 1;
        contexts = new Context[257];
        // The same count field is reused for the three sections: root contexts, symbol contexts
        // and hashed contexts.
        int allowedCount = input.readInt();
        if (allowedCount != 1) throw new IOException("Order 0 has one context");
        order0 = readContext(input);
        allowedCount = input.readInt();
        for (int i = 0; i < allowedCount; i++) {
            // Symbols run 0..256, so 257 slots; a repeated symbol overwrites the earlier context.
            final int context = input.readUnsignedShort();
            if (context >= 257) throw new IOException("Bad context");
            contexts[context] = readContext(input);
        }
        allowedCount = input.readInt();
        for (int i = 0; i < allowedCount; i++)
            hashedContexts.put(input.readInt(), readContext(input));
        // Any byte after the last hashed context makes the file invalid.
        if (input.read() != -1) throw new IOException("Trailing bytes");
    }
    // Reads one model for one context.
    public static Context readContext(final DataInputStream input) throws IOException {
        final int escape = input.readUnsignedByte();
        final int[] symbols = new int[input.readUnsignedShort()];
        final int[] counts = new int[symbols.length];
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = input.readUnsignedShort();
            counts[i] = input.readUnsignedByte();
            // Symbols must be below 257 and strictly rising, and counts must be non-zero.
            if (symbols[i] >= 257 || counts[i] == 0 || (i > 0 && symbols[i] <= symbols[i - 1]))
                throw new IOException("Bad entry");
        }
        // The escape is checked only after all entries have been read.
        if (escape == 0) throw new IOException("Bad escape");
        return new Context(escape, symbols, counts);
    }
    /** The context after one symbol; null where the model has none. */
    public Context order1(int p1) {
        return this.contexts[p1];
    }

    /** The context after two symbols (p2 before p1), keyed as p2 * 257 + p1; null where none. */
    public Context order2(int p2, int p1) {
        return (Context) this.hashedContexts.get(p2 * 257 + p1);
    }

    /** Returns the shared copy of the model, loading it on first use. */
    public static TextModel getInstance() {
        TextModel result = instance;
        if (result == null) {
            synchronized (TextModel.class) {
                // Second check under the lock, so only one thread builds the model.
                result = instance;
                if (result == null) {
                    try {
                        result = new TextModel(
                                new DataInputStream(new ByteArrayInputStream(
                                        readModelBytes())));
                    } catch (IOException e) {
                        // A damaged bundled model fails every call, because the instance stays
                        // null.
                        throw new IllegalStateException("The text model is damaged", e);
                    }
                    instance = result;
                }
            }
        }
        return result;
    }
    public static byte[] readModelBytes() {
        try (InputStream input = TextModel.class.getResourceAsStream("model1.bin")) {
            if (input == null) throw new IllegalStateException("Missing model1.bin");
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            input.transferTo(output);
            return output.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
