package nl.norlavo.wisp.util;

import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Stable initials-and-color avatars for contacts that have no photo. */
public final class Avatars {

    // Fixed palette so a given number always gets the same color.
    private static final int[] PALETTE = new int[] {
            0xFF3D5A80, 0xFF8E5BD1, 0xFF2F8FA0, 0xFFB5652B,
            0xFF5E7A99, 0xFFC4507F, 0xFF4F8A5B, 0xFF7A6A58
    };

    private Avatars() {}

    /**
     * Draws a circular avatar with the initials of a name on a stable color.
     * The name is used for the initials, the key (the phone number) for the color so it doesn't jump around.
     */
    public static void bind(@NonNull TextView view, @Nullable String name, @Nullable String key) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // Without a key the name picks the color.
        circle.setColor(colorFor(key == null ? name : key));
        view.setBackground(circle);
        view.setText(initials(name));
    }

    public static int colorFor(@Nullable String key) {
        // A null key always gets the first color.
        if (key == null) return PALETTE[0];
        String stripped = key.replaceAll("[^0-9A-Za-z]", "");
        // Only letters and digits count, so "+31 6-12" and "31612" share a color; floorMod keeps a
        // negative hash within 0..7.
        return PALETTE[Math.floorMod(stripped.hashCode(), PALETTE.length)];
    }

    @NonNull
    static String initials(@Nullable String name) {
        if (name == null) return "#";
        if (!name.codePoints().anyMatch(Character::isLetter)) {
            // No letters: fall back to the last two digits.
            String digits = name.replaceAll("[^0-9]", "");
            if (digits.isEmpty()) return "#";
            // E.g. "+31 612 345 678" gives "78"; a single digit stays one digit.
            return digits.substring(Math.max(0, digits.length() - 2));
        }
        // Code points instead of chars, so a character outside the BMP isn't split in two.
        StringBuilder initials = new StringBuilder();
        // First letter of each word, up to two; words starting with a non-letter are skipped, e.g.
        // "anna (work) de vries" gives "AD".
        for (String part : name.trim().split("\\s+")) {
            if (part.isEmpty()) continue;
            int first = part.codePointAt(0);
            if (Character.isLetter(first)) {
                initials.appendCodePoint(Character.toUpperCase(first));
                // Counts chars, so one letter outside the BMP already fills both places and ends
                // the loop.
                if (initials.length() >= 2) break;
            }
        }
        return initials.length() == 0 ? "#" : initials.toString();
    }
}
