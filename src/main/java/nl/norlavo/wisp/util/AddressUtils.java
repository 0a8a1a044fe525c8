package nl.norlavo.wisp.util;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Turning a URI into the address to write to and the draft body that should be waiting there.
 *
 * <p>The scheme-specific part is parsed by hand: only {@code %XX} sequences are decoded, and
 * {@code +} stays a {@code +}.
 */
public final class AddressUtils {

    private AddressUtils() {}

    public static String fromUri(Uri uri) {
        // The encoded part keeps its %XX escapes, so they are decoded exactly once, here.
        return uri == null ? null : addressFrom(uri.getEncodedSchemeSpecificPart());
    }

    public static String bodyFromUri(Uri uri) {
        return uri == null ? null : bodyFrom(uri.getEncodedSchemeSpecificPart());
    }

    static String addressFrom(String encoded) {
        if (encoded == null) return null;
        int query = encoded.indexOf('?');
        // Everything from the first '?' on is parameters, e.g. "+31612?body=hi" leaves "+31612".
        if (query >= 0) encoded = encoded.substring(0, query);
        // A list of recipients is cut down to the first one.
        String address = percentDecode(encoded).split("[,;]")[0].trim();
        // Nothing left after trimming, e.g. for "?body=x", gives null rather than an empty
        // address.
        return address.isEmpty() ? null : address;
    }

    /** The {@code body=} parameter, or {@code null} when there is none. */
    static String bodyFrom(String encoded) {
        if (encoded == null) return null;
        int query = encoded.indexOf('?');
        if (query < 0) return null;
        for (String param : encoded.substring(query + 1).split("&")) {
            // The first body= wins, and the name is case-sensitive, so BODY= is not found.
            if (param.startsWith("body=")) {
                return percentDecode(param.substring("body=".length()));
            }
        }
        return null;
    }

    /** Decodes only {@code %XX} sequences, leaving {@code +} alone. */
    static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        // Decoding bytes lets a character split over escapes come back whole, e.g. %C3%A9 gives é.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // Only a '%' followed by two hex digits is decoded; a lone or malformed one is copied
            // as is.
            if (bytes[i] == '%' && i + 2 < bytes.length
                    && hex(bytes[i + 1]) >= 0 && hex(bytes[i + 2]) >= 0) {
                // E.g. %2B gives (2 << 4) | 11 = 43, which is '+'.
                out.write((hex(bytes[i + 1]) << 4) | hex(bytes[i + 2]));
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte b) {
        if (b >= '0' && b <= '9') return b - '0';
        if (b >= 'a' && b <= 'f') return b - 'a' + 10;
        if (b >= 'A' && b <= 'F') return b - 'A' + 10;
        return -1;
    }
}
