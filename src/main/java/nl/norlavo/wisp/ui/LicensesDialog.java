/*
 * Shows the licenses as a two-level dialog: first a list of component titles, then one component's
 * notice and full license text. show builds the list from COMPONENTS, and a tap opens showOne for
 * the same index. The OK button of showOne calls show again to return to the list. License text
 * comes from raw resources read by read, which gives an empty string on any failure.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import nl.norlavo.wisp.R;

/** Lists the components Hibbem uses and shows each license text as written. */
final class LicensesDialog {

    /**
     * The class has only static helpers, so it is never instantiated.
     */
    private LicensesDialog() {
    }

    /** Title, a short notice, and the raw resource holding the license text. */
    private static final Object[][] COMPONENTS = {
            {"Hibbem", "Hibbem is free software: you can redistribute it and/or modify it "
                    + "under the terms of the GNU General Public License, version 3 or "
                    + "(at your option) any later version. It comes WITHOUT ANY WARRANTY.",
                    R.raw.license_gpl_3_0},
            {"Codec2 (voice notes)",
                    "Copyright David Rowe and contributors. GNU Lesser General Public "
                            + "License 2.1.\nSource: https://github.com/drowe67/codec2 (the copy "
                            + "Hibbem uses is in Hibbem's source code, app/src/main/cpp/codec2). "
                            + "It is built as its own library, libwispcodec2.so, which can be "
                            + "replaced by a modified version.",
                    R.raw.license_lgpl_2_1},
            {"KISS FFT (part of Codec2)",
                    "Copyright (c) 2003-2010 Mark Borgerding. BSD license (3 clauses).",
                    R.raw.license_bsd_kissfft},
            {"ggwave (finding a nearby phone in games)",
                    "Copyright (c) 2020 Georgi Gerganov. MIT license.\n"
                            + "https://github.com/ggerganov/ggwave (copy in app/src/main/cpp/ggwave)",
                    R.raw.license_mit_ggwave},
            {"Reed-Solomon (part of ggwave)",
                    "Copyright (c) 2015 Mike Lubinets. MIT license.",
                    R.raw.license_mit_reedsolomon},
            {"Tatoeba sentences (text compression)",
                    "Letter statistics counted from sentences of the Tatoeba project, "
                            + "https://tatoeba.org. Creative Commons Attribution 2.0 France "
                            + "(CC BY 2.0 FR).",
                    R.raw.license_cc_by_2_0_fr_tatoeba},
            {"Bouncy Castle",
                    "Copyright (c) 2000-2024 The Legion of the Bouncy Castle Inc. MIT license.\n"
                            + "https://www.bouncycastle.org",
                    R.raw.license_mit_bouncycastle},
            {"ZXing and ZXing Android Embedded",
                    "Copyright ZXing authors and JourneyApps. Apache License 2.0.\n"
                            + "https://github.com/zxing/zxing \u00b7 https://github.com/journeyapps/zxing-android-embedded",
                    R.raw.license_apache_2_0},
            {"Yubico YubiKit",
                    "Copyright Yubico AB. Apache License 2.0.\n"
                            + "https://github.com/Yubico/yubikit-android",
                    R.raw.license_apache_2_0},
            {"SLF4J (used by YubiKit)",
                    "Copyright (c) 2004-2023 QOS.ch. MIT license.\nhttps://www.slf4j.org",
                    R.raw.license_mit_slf4j},
            {"AndroidX, Material Components",
                    "Copyright The Android Open Source Project and Google LLC. Apache "
                            + "License 2.0.\nhttps://developer.android.com/jetpack/androidx",
                    R.raw.license_apache_2_0},
            {"Kotlin standard library (used by AndroidX)",
                    "Copyright JetBrains s.r.o. and Kotlin contributors. Apache License 2.0.\n"
                            + "https://kotlinlang.org",
                    R.raw.license_apache_2_0},
    };

    /**
     * Titles are taken from column 0 in array order, so the index tapped in the list is also the
     * row index in COMPONENTS.
     */
    static void show(@NonNull Context context) {
        String[] titles = new String[COMPONENTS.length];
        for (int i = 0; i < COMPONENTS.length; i++) {
            titles[i] = (String) COMPONENTS[i][0];
        }
        // The positive button has no listener, so OK simply closes the list.
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.licenses_title)
                .setItems(titles, (dialog, which) -> showOne(context, which))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static void showOne(@NonNull Context context, int position) {
        // Each row is cast by position: title as String, notice as String, resource as Integer. A
        // row in any other shape fails here with a ClassCastException.
        Object[] entry = COMPONENTS[position];
        TextView body = new TextView(context);
        // Converts 20 dp to pixels. At density 2.0 that is 40 px on the sides and bottom and 20 px
        // on top.
        int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad / 2, pad, pad);
        body.setTextIsSelectable(true);
        // The notice comes first, then a blank line, then the license file. If read fails, only
        // the notice and the blank line remain.
        body.setText((String) entry[1] + "\n\n" + read(context, (Integer) entry[2]));
        body.setTextSize(12f);
        // Monospace keeps any column alignment in the plain license text.
        body.setTypeface(Typeface.MONOSPACE);

        // License texts can run longer than a screen, so the body is wrapped in a scroll view.
        ScrollView scroll = new ScrollView(context);
        scroll.addView(body);

        // The list dialog closes when an item is tapped, so OK rebuilds it with show to act as a
        // back step.
        new MaterialAlertDialogBuilder(context)
                .setTitle((String) entry[0])
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, (d, w) -> show(context))
                .show();
    }

    private static String read(@NonNull Context context, int resId) {
        // try-with-resources closes the stream on every path, including the return from the catch.
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop. All bytes are
            // gathered before decoding, so a UTF-8 character split across two 8192-byte chunks
            // still decodes correctly.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return "";
        }
    }
}
