/*
 * Static helpers for the chat screens. Passphrase timing is kept in the private "wisp_phrase"
 * preferences, with a 24-hour reminder alarm. The class also holds lock-screen and biometric
 * prompts, reply and reaction matching by reference hashes, light text formatting, game labels,
 * and builders for dialogs and bottom sheets. Replies flow from resolveReplies through indexKeys
 * into getMessageBytes and ReferenceHash, and come back as copies of the messages carrying a
 * ReplyInfo. getPhraseState and clearPhrase share the preferences file and the same broadcast
 * PendingIntent (request code 0, ReadyReceiver), so the alarm one schedules is the alarm the other
 * cancels.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.chat.ChatMessage;
import app.chat.ReplyInfo;
import codec.Compressor;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.game.GameNode;
import app.game.GameType;
import app.listeners.ClickDispatcher;
import app.messaging.NotificationHelper;
import nl.norlavo.wisp.voice.AudioFocus;
import app.session.Record;
import app.session.ReferenceHash;
import app.voice.VoiceNote;
import app.voice.VoiceRecorder;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import nl.norlavo.wisp.R;

/**
 * Holds only static members and nested static classes, so it is used without instances.
 */
public abstract class WispUtils {
    // Name, notice and license text resource of each component, in the order the licenses dialog lists them.
    public static final Object[][] LICENSES = {
        {"Hibbem",                           "Hibbem is free software: you can redistribute it and/or modify it under the terms of the GNU General Public License, version 3 or (at your option) any later version. It comes WITHOUT ANY WARRANTY.", R.raw.license_gpl_3_0},
        {"Codec2 (voice notes)",            "Copyright David Rowe and contributors. GNU Lesser General Public License 2.1.\nSource: https://github.com/drowe67/codec2 (the copy Hibbem uses is in Hibbem's source code, app/src/main/cpp/codec2). It is built as its own library, libwispcodec2.so, which can be replaced by a modified version.", R.raw.license_lgpl_2_1},
        {"KISS FFT (part of Codec2)",        "Copyright (c) 2003-2010 Mark Borgerding. BSD license (3 clauses).", R.raw.license_bsd_kissfft},
        {"ggwave (finding a nearby phone in games)",   "Copyright (c) 2020 Georgi Gerganov. MIT license.\nhttps://github.com/ggerganov/ggwave (copy in app/src/main/cpp/ggwave)", R.raw.license_mit_ggwave},
        {"Reed-Solomon (part of ggwave)",    "Copyright (c) 2015 Mike Lubinets. MIT license.", R.raw.license_mit_reedsolomon},
        {"MuseScore General (recorded instruments in songs)","Instrument and drum recordings from MuseScore_General.sf2 (FluidR3 by Frank Wen, FluidR3Mono by Michael Cowgill, adapted by S. Christian Collins), made smaller. MIT license.", R.raw.license_mit_musescore_general},
        {"Tatoeba sentences (text compression, disguised texts)","Letter and word statistics counted from sentences of the Tatoeba project, https://tatoeba.org. Creative Commons Attribution 2.0 France (CC BY 2.0 FR).", R.raw.license_cc_by_2_0_fr_tatoeba},
        {"Bouncy Castle",                    "Copyright (c) 2000-2024 The Legion of the Bouncy Castle Inc. MIT license.\nhttps://www.bouncycastle.org", R.raw.license_mit_bouncycastle},
        {"ZXing (drawing QR codes)",         "Copyright ZXing authors. Apache License 2.0.\nhttps://github.com/zxing/zxing", R.raw.license_apache_2_0},
        {"zxing-cpp (reading QR codes)",     "Copyright Axel Waggershauser and zxing-cpp contributors. Apache License 2.0.\nhttps://github.com/zxing-cpp/zxing-cpp", R.raw.license_apache_2_0},
        {"Yubico YubiKit",                   "Copyright Yubico AB. Apache License 2.0.\nhttps://github.com/Yubico/yubikit-android", R.raw.license_apache_2_0},
        {"SLF4J (used by YubiKit)",          "Copyright (c) 2004-2023 QOS.ch. MIT license.\nhttps://www.slf4j.org", R.raw.license_mit_slf4j},
        {"AndroidX (incl. CameraX and the Emoji2 emoji picker), Material Components", "Copyright The Android Open Source Project and Google LLC. Apache License 2.0.\nhttps://developer.android.com/jetpack/androidx", R.raw.license_apache_2_0},
        {"Kotlin standard library (used by AndroidX)", "Copyright JetBrains s.r.o. and Kotlin contributors. Apache License 2.0.\nhttps://kotlinlang.org", R.raw.license_apache_2_0},
    };

    // Forget the saved passphrase state, the 24-hour reminder alarm and its notification.
    public static synchronized void clearPhrase(Context context) {
        // The preferences are read through the application context, the same file getPhraseState
        // uses; the alarm and notification use the context passed in.
        Context app = context.getApplicationContext();
        // clear() drops every key, including "elapsed", so later getPhraseState calls return null
        // until something saves a time again.
        app.getSharedPreferences("wisp_phrase", Context.MODE_PRIVATE).edit().clear().apply();
        // Cancelling matches the alarm by an equal PendingIntent, so the request code 0 and the
        // ReadyReceiver intent here must stay identical to the ones getPhraseState schedules.
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am != null)
            am.cancel(PendingIntent.getBroadcast(context, 0,
                    new Intent(context, PhraseRequests.ReadyReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Removes the notification posted with a null tag and id 24301.
        NotificationManagerCompat.from(context).cancel(null, 24301);
    }

    /**
     * Runs action directly after a confirmation dialog when the device has no secure lock.
     * Otherwise it asks for biometrics or the screen lock and hands action to UnlockCallback.
     */
    public static void showAuthPrompt(AppCompatActivity context, String reason, Runnable action) {
        KeyguardManager km = context.getSystemService(KeyguardManager.class);
        // A missing KeyguardManager is treated the same as a device without a screen lock.
        if (km == null || !km.isDeviceSecure()) {
            new MaterialAlertDialogBuilder(context)
                    .setTitle(R.string.no_screen_lock_title)
                    .setMessage(R.string.no_screen_lock_body)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.continue_anyway, (d, w) -> action.run())
                    .show();
            // Returning here skips the prompt, since the device has no secure lock for it to fall
            // back to.
            return;
        }
        // The main executor delivers the prompt's callbacks on the UI thread.
        BiometricPrompt prompt = new BiometricPrompt(
                context, ContextCompat.getMainExecutor(context), new UnlockCallback(action));
        // Strong biometrics from API 30 on, weak ones before; the screen lock is always allowed.
        int authenticators = (Build.VERSION.SDK_INT >= 30
                ? BiometricManager.Authenticators.BIOMETRIC_STRONG
                : BiometricManager.Authenticators.BIOMETRIC_WEAK)
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        // No negative button is set. When the device credential is allowed, the prompt supplies
        // its own way out. API 28 and 29 do not accept strong biometrics combined with the device
        // credential, which is why the weak class is used there.
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.auth_title))
                .setSubtitle(reason)
                .setAllowedAuthenticators(authenticators)
                .build());
    }

    // Bytes a message's reference hash is computed from: a plain stored marker, else the kept
    // voice note as its type-7 plaintext, else the text.
    public static byte[] getMessageBytes(Context context, ChatMessage message) {
        // Stays null for text messages and when reading the kept voice fails. The exception is
        // swallowed, so the payload or text branch is used instead.
        byte[] full = null;
        if (message.voice)
            try { full = MessageStore.getInstance(context).getKeptVoice(message.id); }
            catch (Exception ignored) {}
        String local = message.text;
        byte[] keyBytes;
        // A payload that is not a reference wrapper is hashed as it is. A payload that carries a
        // reference falls through, so a reply is hashed by its voice or text.
        if (message.payload != null && ReferenceHash.unwrapRef(message.payload) == null) {
            keyBytes = message.payload;
        } else if (full != null) {
            // Type 7 and the order of these branches are part of the hash input. Changing either
            // changes every hash built from these bytes, and hashes computed before no longer
            // match.
            keyBytes = Compressor.wrap(7, full);
        } else {
            // The text's UTF-8 bytes are part of the hash input, so the charset must not change.
            keyBytes = local.getBytes(StandardCharsets.UTF_8);
        }
        return keyBytes;
    }

    // Load the passphrase's storage time, checked against the current boot. If the phone has
    // rebooted since the save, or the clock reads earlier than the saved time, "now" on this boot
    // is kept as the new timestamp: it is written back and the 24-hour reminder alarm is
    // scheduled again to match.
    public static synchronized TimedId getPhraseState(Context context) {
        // Reading the saved time stays inside the class lock, together with clearPhrase, so a
        // rewrite and a clear cannot interleave.
        Context ctx = context.getApplicationContext();
        SharedPreferences p = ctx.getSharedPreferences("wisp_phrase", Context.MODE_PRIVATE);
        // No saved time means nothing is stored. No alarm is touched.
        if (!p.contains("elapsed")) return null;
        long savedElapsed = p.getLong("elapsed", 0L);
        // A missing boot count reads as -1.
        int savedBoot = p.getInt("boot", -1);
        TimedId saved = new TimedId(savedBoot, savedElapsed);
        // elapsedRealtime restarts at zero on each boot, so a saved value is only comparable when
        // the boot count matches. The boot count itself is -1 when the setting is unavailable.
        long now = SystemClock.elapsedRealtime();
        int boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        TimedId stamp;
        // Same boot, and still moving forward: the saved time is trustworthy.
        stamp = (savedBoot == boot && now >= savedElapsed) ? saved : new TimedId(boot, now);
        // This is an identity check. stamp is either the very object built from the preferences or
        // a fresh one, and only a fresh one needs saving.
        if (stamp != saved) {
            // Writes back under the same two keys that were read above, so the next call sees the
            // new stamp as trustworthy.
            ctx.getSharedPreferences("wisp_phrase", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("elapsed", stamp.time)
                    .putInt("boot", stamp.id)
                    .apply();
            AlarmManager am = context.getSystemService(AlarmManager.class);
            // The alarm uses the elapsed-realtime clock, the same base as stamp.time, and
            // 86,400,000 ms is 24 hours. In the example, the alarm fires at 86,440,000. Setting it
            // with an equal PendingIntent replaces any earlier alarm for that intent.
            if (am != null)
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        stamp.time + 86400000L, PendingIntent.getBroadcast(context, 0,
                                new Intent(context, PhraseRequests.ReadyReceiver.class),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // When ageBucket places the stamp in bucket 1 at the current time, all saved state is
        // cleared and the result is the same as having nothing saved. clearPhrase is also
        // synchronized, and re-entering the class lock is allowed.
        if (PhoneGameHelper.ageBucket(stamp, SystemClock.elapsedRealtime()) == 1) {
            clearPhrase(context);
            return null;
        }
        return stamp;
    }

    // Fills in the reply quote and the attached records of each message on the page by matching
    // reference hashes. When some reference cannot be matched on the page and loadAll is given,
    // the full list is loaded and searched instead.
    public static List<ChatMessage> resolveReplies(
            Context context, List<Record> records, ArrayList<ChatMessage> fromPage, String peerName,
            Supplier<List<ChatMessage>> loadAll) {
        // Nothing to look for without a reference on the page and without records.
        boolean anyRef = false, anyHashable = !records.isEmpty();
        // Only the presence of a reference matters here; the hash itself is matched later in
        // indexKeys.
        for (ChatMessage msg : fromPage) {
            if (ReferenceHash.unwrapRef(msg.payload) != null) anyRef = true;
        }
        // Returns the same list object, not a copy, when there is nothing to match.
        if (!anyRef && !anyHashable) return fromPage;
        // The first pass looks only at the page, which is cheaper than loading every message.
        ReplyIndex keys = indexKeys(context, fromPage, records);
        List<ChatMessage> candidates = fromPage;
        // Without loadAll, unmatched references stay at -1 and unmatched records are dropped.
        if (keys.missing && loadAll != null) {
            // The second pass rebuilds the whole index from the full list, records included, so a
            // quote may come from outside the page.
            candidates = loadAll.get();
            keys = indexKeys(context, candidates, records);
        }
        var byId = new HashMap<Long, ChatMessage>();
        // With duplicate ids, the later message in the list wins.
        for (ChatMessage msg : candidates) byId.put(msg.id, msg);
        var out = new ArrayList<ChatMessage>(fromPage.size());
        for (ChatMessage msg : fromPage) {
            // Hidden messages are never indexed by indexKeys, so they reach the unchanged branch
            // below.
            Long refId = keys.ids.get(msg.id);
            List<Record> mine = keys.records.get(msg.id);
            // Messages with no reference and no records are passed through as the same objects.
            if (refId == null && mine == null) { out.add(msg); continue; }
            long quoteId = -1;
            String quoteFrom = null, quoteText = null, note = null, reaction = null;
            boolean reactionOut = false;
            if (refId != null) {
                // A reference that matched nothing (-1) still yields a ReplyInfo, with an empty
                // sender, no text and quote id -1.
                ChatMessage quote = refId >= 0 ? byId.get(refId) : null;
                // An outgoing quoted message is labelled with the localized "you" string; an
                // incoming one with peerName.
                quoteFrom = quote == null ? "" : quote.isOutgoing() ? context.getString(R.string.quote_you) : peerName;
                quoteText = quote == null ? null : previewText(quote);
                quoteId   = quote == null ? -1   : quote.id;
            }
            if (mine != null) {
                // Records with an empty tag are skipped, leaving note and reaction null.
                // Otherwise, for each kind the last record in the list wins. flagA marks a
                // reaction, whose direction comes from flagB.
                for (var r : mine) {
                    if (r.tag.isEmpty()) continue;
                    if (r.flagA) { reaction = r.tag; reactionOut = r.flagB; }
                    else note = r.tag;
                }
            }
            // A new message is built with every field copied and only the ReplyInfo added, so the
            // output keeps the page's order and size.
            out.add(new ChatMessage(msg.id, msg.threadId, msg.address, msg.text, msg.time, msg.type,
                    msg.read, msg.secure, msg.unencrypted, msg.status, msg.voice, msg.payload, msg.spam,
                    msg.readable, msg.keptForNewer,
                    new ReplyInfo(quoteFrom, quoteText, quoteId, note, reaction, reactionOut),
                    msg.disguised, msg.shared, msg.simSlot, msg.texts));
        }
        return out;
    }

    // Maps each message's referenced hash to the id of the message it points to (-1 when not
    // found), and each record to the message its hash belongs to. Hidden messages are left out.
    public static ReplyIndex indexKeys(Context context, List<ChatMessage> fromPage, List<Record> records) {
        // Direction, hashed bytes and quoted hash are gathered once per message before any
        // matching starts.
        var keys = new ArrayList<ReplyKey>(fromPage.size());
        for (ChatMessage msg : fromPage) {
            // Hidden messages neither quote nor can be quoted.
            if (msg.isHidden()) continue;
            // getMessageBytes may read a kept voice note from the store, so this costs storage
            // reads for each voice message.
            keys.add(new ReplyKey(msg.id, msg.isOutgoing(), getMessageBytes(context, msg), ReferenceHash.unwrapRef(msg.payload)));
        }
        var index = new ReplyIndex();
        // Hashes become hex strings because byte arrays compare by identity in a HashMap. back
        // holds each message's hash under its own direction; fwd holds it under the flipped
        // direction.
        var back = new HashMap<String, Long>();
        var fwd = new HashMap<String, Long>();
        // A reference is looked up before the message's own hashes are added, so it can only
        // point to a message earlier in the list.
        for (ReplyKey key : keys) {
            byte[] sent = key.hash, text = key.data;
            long id = key.id; boolean mine = key.flag;
            if (sent != null) {
                // An outgoing message's reference is matched against hashes under the target's own
                // direction, which is what encryptForMessage produces. An incoming message's
                // reference is matched against hashes under the flipped direction.
                Long target = (mine ? back : fwd).get(HexFormat.of().formatHex(sent));
                // Every message that quotes something gets an entry, -1 when nothing earlier
                // matched.
                index.ids.put(id, target == null ? -1L : target);
                if (target == null) index.missing = true;
            }
            byte[] bk = ReferenceHash.computeRefHash(mine, text);
            // Adding after the lookup keeps a message from matching itself. Equal bytes and
            // direction overwrite the entry, so a reference resolves to the latest earlier
            // duplicate.
            back.put(HexFormat.of().formatHex(bk), id);
            byte[] fk = ReferenceHash.computeRefHash(!mine, text);
            fwd.put(HexFormat.of().formatHex(fk), id);
        }
        for (Record record : records) {
            // Records with an empty tag and no flagB are ignored entirely and never count as
            // missing.
            if (record.tag.isEmpty() && !record.flagB) continue;
            // flagA selects the own-direction map, otherwise the flipped one. Records are matched
            // after all messages are added, so they can belong to any message in the list.
            Map<String, Long> chain = record.flagA ? back : fwd;
            Long holder = chain.get(HexFormat.of().formatHex(record.hash));
            // An unmatched record sets missing, which makes resolveReplies retry on the full list
            // when it can.
            if (holder == null) index.missing = true;
            else index.records.computeIfAbsent(holder, id -> new ArrayList<>()).add(record);
        }
        return index;
    }

    /**
     * Same direction, same day, and less than 180,000 ms apart in either order. Example: 10:00:00
     * and 10:02:59 group, while 10:00:00 and 10:03:00 do not.
     */
    public static boolean isGroupable(ChatMessage a, ChatMessage b) {
        return a.isOutgoing() == b.isOutgoing() && app.messaging.MessageUtils.isSameDay(a.time, b.time)
                && Math.abs(b.time - a.time) < 3 * 60 * 1000;
    }

    public static String toHtml(String body) {
        // Escaping comes first, with "&" before the others so the new entities are not escaped
        // again. Any tags the user typed therefore stay text, and only the generated b and i
        // become markup.
        return body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>")
                .replaceAll("(?<![*\\w])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![*\\w])", "<i>$1</i>");
    }

    public static String previewText(ChatMessage message) {
        String preview = message.text.replace('\n', ' ').trim();
        // The result is at most 90 characters. A 100-character text becomes its first 89
        // characters plus the ellipsis.
        if (preview.length() > 90) preview = preview.substring(0, 89) + "…";
        return preview;
    }

    // The reference hash of a message, seen from its own direction.
    public static byte[] encryptForMessage(Context context, ChatMessage message) {
        // Uses the same bytes and direction as the own-direction map in indexKeys, so this hash is
        // what a reply from the same side is matched against.
        return ReferenceHash.computeRefHash(message.isOutgoing(), getMessageBytes(context, message));
    }

    public static void showSecretDialog(
            AppCompatActivity context, ExecutorService executor, String contact,
            String keepKey, FunctionReceiver onDecrypted) {
        View v = context.getLayoutInflater().inflate(R.layout.dialog_secret, null);
        ((TextView) v.findViewById(R.id.secret_title)).setText(R.string.secret_send_title);
        ((TextView) v.findViewById(R.id.secret_subtitle)).setText(R.string.secret_send_subtitle);
        ((TextView) v.findViewById(R.id.secret_note)).setText(R.string.secret_send_help);
        EditText label = v.findViewById(R.id.secret_label);
        // Only the label field gets the incognito keyboard treatment; the secret field is
        // configured by hand below.
        NotificationHelper.applyIncognitoKeyboard(label);
        EditText secret = v.findViewById(R.id.secret_value);
        // The visible-password variation shows the text while keeping suggestions off. MULTI_LINE
        // allows long keys to wrap.
        secret.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Asks the keyboard not to learn from what is typed.
        secret.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        secret.setTypeface(Typeface.MONOSPACE);
        // A kept key is put back into the field so it does not have to be typed again.
        if (keepKey != null) secret.setText(keepKey);
        TextView warned = v.findViewById(R.id.secret_problem);
        // The send button gets no handler here. The fields, warning view, callback and contact go
        // to DialogShowListener, which receives the dialog once it is shown.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setView(v)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.secret_send, null)
                .create();
        // FLAG_SECURE blocks screenshots and blanks the recents thumbnail. It is set between
        // create and show so it is in place before anything is drawn.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        dialog.setOnShowListener(new DialogShowListener(
                dialog, label, secret, context, warned, onDecrypted, contact));
        dialog.show();
    }

    /**
     * Wires an encrypt-progress sheet into an existing dialog with mode 1. Unlike
     * showEncryptProgressSheet, it neither checks whether the activity is finishing nor shows the
     * dialog.
     */
    public static void setupEncryptProgress(Activity context, BottomSheetDialog dialog, String peerName, String consentName) {
        View sheet = context.getLayoutInflater().inflate(R.layout.sheet_encrypt_progress, null);
        dialog.setContentView(sheet);
        var mainHandler = new Handler(Looper.getMainLooper());
        // Each sheet gets its own single-thread executor, which is also handed to the dismiss
        // listener.
        var executor = Executors.newSingleThreadExecutor();
        SubmitTask waiter = new SubmitTask(executor, context, peerName, mainHandler, dialog, sheet, consentName, 1);
        // The waiter is registered with SmsFacade, so it is reachable from there until something
        // removes it.
        SmsFacade.addListener(waiter);
        // A one-element array lets the timeout task hold a reference to itself. The slot is filled
        // only after the task is constructed.
        final Runnable[] timeoutRef = new Runnable[1];
        timeoutRef[0] = new DispatchTask(
                waiter, mainHandler, timeoutRef, 1);
        // The timeout fires 15,000 ms after the sheet is set up.
        mainHandler.postDelayed(
                timeoutRef[0], 15000L);
        // The dismiss listener receives the same runnable object that was posted.
        Runnable fullTimeout = timeoutRef[0]; // fixed reference
        dialog.setOnDismissListener(
                new ActivityDismissListener(waiter, mainHandler, fullTimeout, executor, 1));
        // The waiter runs once immediately on the calling thread, before any timeout.
        waiter.run();
    }

    public static void showLicenses(Context context) {
        // The list shows column 0 of each LICENSES row. The tapped index is what
        // TextDialogClickListener receives.
        String[] names = new String[LICENSES.length];
        for (int i = 0; i < names.length; i++) names[i] = (String) LICENSES[i][0];
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.licenses_title)
                .setItems(names, new TextDialogClickListener(
                        context, 0))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // One setup step: done or open mark, title (bold while current), line, and a progress bar
    // that is hidden when percent is negative.
    public static void bindStepRow(Activity context, View item, String title, String line, boolean done, boolean current, int percent) {
        var mark = (ImageView) item.findViewById(R.id.step_mark);
        mark.setImageResource(done ? R.drawable.ic_step_done : R.drawable.ic_step_open);
        // A done mark keeps its drawable colours (null tint). An open mark is tinted seal when
        // current, otherwise divider.
        mark.setImageTintList(done ? null
                : ColorStateList.valueOf(context.getColor(current ? R.color.seal : R.color.divider)));
        var titleView = (TextView) item.findViewById(R.id.step_title);
        titleView.setText(title);
        titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) item.findViewById(R.id.step_line)).setText(line);
        var bar = (LinearProgressIndicator) item.findViewById(R.id.step_bar);
        // A negative percent hides the bar and leaves its progress untouched.
        bar.setVisibility(percent >= 0 ? View.VISIBLE : View.GONE);
        // Values above 100 are clamped, so 130 shows as 100.
        if (percent >= 0) bar.setProgressCompat(Math.min(100, percent), true);
        // Screen readers hear "title. line", followed by the done text when the step is finished.
        item.setContentDescription(title + ". " + line
                + (done ? ". " + context.getString(R.string.setup_live_done_cd) : ""));
    }

    public static String getGameTitle(Context context, GameType kind) {
        // The switch covers every GameType constant without a default, so adding a constant breaks
        // compilation until a case is added here. The same holds for getGameIcon and getGameName.
        int res = (switch (kind) {
            case CHECKERS -> R.string.game_title_checkers;
            case GO -> R.string.game_title_go;
            case SOKOBAN -> R.string.game_title_sokoban;
            case SUDOKU -> R.string.game_title_sudoku;
            case SEA_BATTLE -> R.string.game_title_sea_battle;
            case CHESS -> R.string.game_title_chess;
        });
        return context.getString(res);
    }

    public static String gameRoomKey(GameType kind, String text) {
        // A null text counts as empty, giving "/" followed by kind.key.
        return (text == null ? "" : text) + "/" + kind.key;
    }

    public static void showVoiceRecorder(Activity context, Handler mainHandler, Executor executor, SoundPlayer soundPlayer, Consumer onDone) {
        // The voice mode is read once and shared by the ticker and the send handler.
        final int mode = SmsFacade.getVoiceMode(context);
        var record = new VoiceRecorder();
        var timer = new TextView(context);
        var pad = Math.round(context.getResources().getDisplayMetrics().density * 24);
        timer.setPadding(pad, pad / 2, pad, 0);
        timer.setTextSize(16);
        // Not cancelable, so back and outside taps cannot close it. Buttons get null handlers here
        // and real ones below, once show() has created them.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.voice_recording_title)
                .setView(timer)
                .setCancelable(false)
                .setPositiveButton(R.string.voice_stop, null)
                .setNegativeButton(R.string.voice_discard, null)
                .setNeutralButton(R.string.voice_play, null)
                .show();
        var send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        var play = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Play stays hidden at first.
        play.setVisibility(View.GONE);
        // The one-element array lets the ticker, send and play handlers share a note produced
        // later.
        var take = new VoiceNote[1];
        var stopPlayback = new UiActionRunnable(take, 11, send);
        // Audio focus is requested before recording starts, with stopPlayback passed to
        // AudioFocus.
        var watcher = new AudioFocus(context, 4, 1, stopPlayback, 0);
        watcher.request();
        // The dismiss listener gets the recorder and the focus watcher.
        dialog.setOnDismissListener(new SettingsDismissListener(record, 1, watcher));

        // The recorder runs on its own thread.
        var recordThread = new Thread(new UiActionRunnable(
                record, 12, context), "voice-recorder");
        recordThread.start();

        mainHandler.post(new VoiceRecordingTicker(
                take, dialog, record, mode, timer, context, send, mainHandler));

        // Setting click listeners on the buttons directly replaces the dialog's default
        // dismiss-on-click behaviour, so each handler decides itself when the dialog closes.
        send.setOnClickListener(new ActionClickListener4(
                take, record, watcher, send, executor, recordThread, context, mode, mainHandler, timer, play, dialog, onDone));
        play.setOnClickListener(new SmsSetupClickListener(
                        executor, take, mainHandler, soundPlayer, 3));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new MultiActionClickListener(
                record, soundPlayer, dialog, 4));
    }

    public static void bindEncryptChoice(Activity context, BottomSheetDialog dialog, String peerId, String peerName) {
        View sheet = context.getLayoutInflater().inflate(R.layout.sheet_encrypt_choice, null);
        ((TextView) sheet.findViewById(R.id.title)).setText(context.getString(R.string.encrypt_choice_title, peerName));
        ((TextView) sheet.findViewById(R.id.question)).setText(context.getString(R.string.encrypt_choice_question, peerName));
        ((TextView) sheet.findViewById(R.id.needs_hibbem)).setText(context.getString(R.string.encrypt_choice_needs_hibbem, peerName));
        // Together and share use the same listener class, told apart only by the codes 0 and 3.
        sheet.findViewById(R.id.together).setOnClickListener(new DismissAndOpenClickListener(
                        dialog, context, peerId, 0));
        sheet.findViewById(R.id.share).setOnClickListener(new DismissAndOpenClickListener(
                        dialog, context, peerId, 3));
        String title = context.getString(R.string.encrypt_choice_apart, peerName);
        // When SMS exchange is not allowed, the apart row is replaced by apart_off, whose button
        // opens settings. Both titles get the same text, so either row reads the same.
        boolean canSms = SmsFacade.isSmsExchangeAllowed(context);
        sheet.findViewById(R.id.apart).setVisibility(canSms ? View.VISIBLE : View.GONE);
        sheet.findViewById(R.id.apart_off).setVisibility(canSms ? View.GONE : View.VISIBLE);
        ((TextView) sheet.findViewById(R.id.apart_title)).setText(title);
        ((TextView) sheet.findViewById(R.id.apart_off_title)).setText(title);
        // The handler is attached even while the row is hidden.
        sheet.findViewById(R.id.apart).setOnClickListener(new SmsSetupClickListener(
                        context, dialog, peerId, peerName, 0));
        sheet.findViewById(R.id.open_settings).setOnClickListener(new ClickDispatcher(
                        dialog, 7, context));
        dialog.setContentView(sheet);
    }

    public static void showEncryptChoice(Activity context, String peerId, String peerName) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        bindEncryptChoice(context, dialog, peerId, peerName);
        // The show listener is attached before show() so it runs for this showing.
        dialog.setOnShowListener(new BottomSheetExpander(dialog, 0));
        dialog.show();
    }

    public static void showEncryptProgressSheet(Activity context, String peerName, String consentName) {
        // A finishing activity gets no sheet, since a dialog shown on it has no valid window.
        if (context.isFinishing()) return;
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View sheet = context.getLayoutInflater().inflate(R.layout.sheet_encrypt_progress, null);
        dialog.setContentView(sheet);
        var mainHandler = new Handler(Looper.getMainLooper());
        var executor = Executors.newSingleThreadExecutor();
        SubmitTask waiter = new SubmitTask(executor, context, peerName, mainHandler, dialog, sheet, consentName, 0);
        SmsFacade.addListener(waiter);
        // Safety: a timeout runs after 15 seconds so the sheet never waits forever
        final Runnable[] timeoutRef = new Runnable[1];
        timeoutRef[0] = new DispatchTask(waiter, mainHandler, timeoutRef, 1);
        mainHandler.postDelayed(
                timeoutRef[0], 15000L);
        Runnable fullTimeout = timeoutRef[0]; // fixed reference
        dialog.setOnDismissListener(
                new ActivityDismissListener(waiter, mainHandler, fullTimeout, executor, 0));
        dialog.setOnShowListener(new BottomSheetExpander(dialog, 1));
        // The waiter runs once before the sheet is shown.
        waiter.run();
        dialog.show();
    }

    /**
     * Returns a new list of all items in list, followed by the abandoned items whose number
     * matches none of them. The list passed in is not modified.
     */
    public static ArrayList<ChatItem> appendUnique(ArrayList<ChatItem> list, ArrayList<ChatItem> abandonedSms) {
        var result = new ArrayList<>(list);
        for (ChatItem eachAbandonedSms : abandonedSms) {
            boolean exists = false;
            // Each candidate is compared only with the original list, not with items added before
            // it. Two abandoned items with matching numbers are therefore both appended.
            for (ChatItem item : list) {
                if (app.core.WispUtils.isSamePhoneNumber(eachAbandonedSms.address, item.address)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) result.add(eachAbandonedSms);
        }
        return result;
    }

    public static int getGameIcon(GameType kind) {
        return switch (kind) {
            case CHECKERS -> R.drawable.ic_game_checkers;
            case CHESS -> R.drawable.ic_game_chess;
            case SOKOBAN -> R.drawable.ic_game_crates;
            case GO -> R.drawable.ic_game_go;
            case SUDOKU -> R.drawable.ic_game_sudoku;
            case SEA_BATTLE -> R.drawable.ic_game_sea;
        };
    }

    public static String getGameName(Context context, GameType kind) {
        int res = (switch (kind) {
            case CHECKERS -> R.string.game_name_checkers;
            case GO -> R.string.game_name_go;
            case SOKOBAN -> R.string.game_name_sokoban;
            case SUDOKU -> R.string.game_name_sudoku;
            case SEA_BATTLE -> R.string.game_name_sea_battle;
            case CHESS -> R.string.game_name_chess;
        });
        return context.getString(res);
    }

    public static String getGameNewBody(Context context, GameType kind, String bodyText) {
        int res = (switch (kind) {
            case CHECKERS -> R.string.game_new_body_checkers;
            case GO -> R.string.game_new_body_go;
            case SOKOBAN -> R.string.game_new_body_sokoban;
            case SUDOKU -> R.string.game_new_body_sudoku;
            case SEA_BATTLE -> R.string.game_new_body_sea_battle;
            case CHESS -> R.string.game_new_body_chess;
        });
        return context.getString(res, bodyText);
    }

    public static String getGameResultText(Context context, GameNode game, String opponent) {
        // The ordinal of game.result picks the text. 0 and 5 both read as abandoned, and any other
        // value throws.
        int res = (switch (app.util.ActionKind.ordinal(game.result)) {
            case 1 -> R.string.game_bar_won;
            case 2 -> R.string.game_bar_lost;
            case 3 -> R.string.game_bar_draw;
            case 4 -> R.string.game_bar_declined;
            case 0, 5 -> R.string.game_bar_abandoned;
            default -> throw new IncompatibleClassChangeError();
        });
        // The chosen string is formatted with the opponent's name and then the game's name.
        return context.getString(res, opponent, WispUtils.getGameName(context, game.kind));
    }

    /** What indexKeys found: the quoted message of each reply (-1 when not found) and the
     * records belonging to each message; missing is set when some reference found nothing. */
    public static final class ReplyIndex {
        /**
         * Maps a quoting message's id to the quoted message's id, or -1 when nothing matched.
         */
        public final HashMap<Long, Long> ids = new HashMap<>();
        /**
         * Records grouped by the id of the message whose hash they matched.
         */
        public final HashMap<Long, List<Record>> records = new HashMap<>();
        /**
         * Set by any unmatched reference or record; resolveReplies uses it to decide on a full
         * load.
         */
        public boolean missing;
    }

    /** One message as indexKeys sees it: id, direction, hashed bytes and the hash it quotes. */
    public static final class ReplyKey {
        public final long id;
        /**
         * The message's direction, as isOutgoing reported it.
         */
        public final boolean flag;
        /**
         * The bytes from getMessageBytes that the message's own hashes are computed from.
         */
        public final byte[] data;
        /**
         * The hash this message quotes, or null when it quotes nothing.
         */
        public final byte[] hash;

        public ReplyKey(long id, boolean flag, byte[] data, byte[] hash) {
            this.id = id;
            this.flag = flag;
            this.data = data;
            this.hash = hash;
        }
    }
}
