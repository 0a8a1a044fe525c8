/*
 * Receives a share from another app, forwards it into the messenger, and then finishes. onCreate
 * reads an optional "chat:" shortcut target. For image sends it takes the image stream; otherwise
 * it builds a text body from the subject and text extras, cleans it with stripTrackingParams and
 * caps it at 4000 chars. A photo with a target opens the thread with the drawing screen on top,
 * while other photos and any text go to the new-chat screen or straight into the thread. Each
 * launched intent gets a fresh identifier from newShareIntent.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;

import compat.IntentExtras;
import links.TrackingParams;
import nl.norlavo.wisp.R;

public class ShareActivity extends Activity {

    // tags the intent with a unique share identifier
    public static Intent newShareIntent(Intent intent) {
        // The identifier takes part in Intent.filterEquals, so a random UUID keeps two otherwise
        // equal share intents distinct.
        return intent.setIdentifier("share:" + UUID.randomUUID());
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        boolean send = Intent.ACTION_SEND.equals(intent.getAction());
        // Only IDs of the form "chat:<address>" select a thread; e.g. "chat: abc " gives "abc",
        // while "chat:", "chat:   " or any other prefix leaves target null.
        String target = intent.getStringExtra("android.intent.extra.shortcut.ID");
        if (target != null && target.startsWith("chat:")) {
            target = target.substring(5).trim();
            if (target.isEmpty())
                target = null;
        }
        else
            target = null;

        // A photo is taken only from ACTION_SEND with an image MIME type; any other action or type
        // leaves photo null and the share is treated as text.
        Uri photo = send && intent.getType() != null && intent.getType().startsWith("image/")
                ? (Uri) IntentExtras.getUriExtra(intent, Intent.EXTRA_STREAM) : null;

        String text = null;
        // Text is built only when there is no photo, so a photo share drops any accompanying text.
        if (send && photo == null) {
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            CharSequence extra = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            String body = extra == null ? null : extra.toString();
            body = body == null ? "" : body.trim();
            subject = subject == null ? "" : subject.trim();
            if (!subject.isEmpty() && !body.contains(subject))
                body = body.isEmpty() ? subject : subject + "\n" + body;
            // remove known tracking parameters from shared links
            body = stripTrackingParams(body);
            // Bodies over 4000 chars are cut to 4000, or to 3999 when char 3999 is a high
            // surrogate, so the cut never splits a surrogate pair; an empty body becomes null and
            // nothing is forwarded.
            text = body.isEmpty() ? null : body.length() > 4000
                    ? body.substring(0, Character.isHighSurrogate(body.charAt(3999)) ? 3999 : 4000)
                    : body;
        }

        try {
            // The thread sits at the bottom of a new task with the drawing screen above it, so
            // backing out of the drawing lands in the thread; NEW_TASK is set only on the first
            // intent of the array.
            if (photo != null && target != null) {
                Intent thread = newShareIntent(ThreadActivity.createIntent(this, target));
                Intent drawing = new Intent(this, DrawingActivity.class)
                        .putExtra("address", target)
                        .putExtra("photo", photo)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The URI is also placed in the clip data so the read-permission grant flag covers
                // it when the drawing activity starts.
                drawing.setClipData(ClipData.newRawUri("", photo));
                Intent[] intents = new Intent[] { thread, newShareIntent(drawing) };
                intents[0].addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivities(intents);
            }
            else if (photo != null || text != null) {
                Intent share;
                if (photo != null) {
                    share = new Intent(this, NewChatActivity.class)
                            .putExtra("nl.norlavo.wisp.SHARED_PHOTO", photo)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setClipData(ClipData.newRawUri("", photo));
                }
                else if (target != null)
                    share = ThreadActivity.createIntent(this, target)
                            .putExtra(Intent.EXTRA_TEXT, text);
                else
                    share = new Intent(this, NewChatActivity.class)
                            .putExtra("nl.norlavo.wisp.SHARED_TEXT", text);
                startActivity(newShareIntent(share).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        catch (SecurityException ex) {
                // A SecurityException from starting the activities shows this toast instead of
                // propagating, and the activity still finishes below.
                Toast.makeText(this, R.string.drawing_photo_failed, Toast.LENGTH_LONG)
                        .show();
        }
        // No content view is ever set, and every path ends here, including when nothing usable was
        // shared.
        finish();
    }

    // strips known tracking query parameters from any URL in the already
    // trimmed share body while leaving the message and the link target alone
    private static String stripTrackingParams(String text) {
        // A body with no "://" is returned unchanged without running the pattern, and null passes
        // straight through.
        if (text == null || text.indexOf("://") < 0)
            return text;
        Matcher m = TrackingParams.URL_PATTERN.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int cursor = 0;
        // Text between matches is copied verbatim via cursor, and each match is written back as
        // the cleaned URL followed by the characters peeled off its end.
        while (m.find()) {
            String url = m.group();
            // peel sentence punctuation and unbalanced closing parentheses
            // that clung to the link
            int end = url.length();
            while (end > 0) {
                char c = url.charAt(end - 1);
                if (".,;:!?'".indexOf(c) < 0 && (c != ')' || url.lastIndexOf('(', end - 1) >= 0))
                    break;
                end--;
            }
            out.append(text, cursor, m.start());
            String target = url.substring(0, end);
            // the fragment is kept as it is
            int hash = target.indexOf('#');
            String frag = hash < 0 ? "" : target.substring(hash);
            String noFrag = hash < 0 ? target : target.substring(0, hash);
            int q = noFrag.indexOf('?');
            if (q >= 0) {
                String base = noFrag.substring(0, q);
                int hs = base.indexOf("://") + 3;
                int path = base.indexOf('/', hs);
                String host = path < 0 ? base.substring(hs) : base.substring(hs, path);
                int at = host.lastIndexOf('@');
                if (at >= 0)
                    host = host.substring(at + 1);
                int port = host.indexOf(':');
                if (port >= 0)
                    host = host.substring(0, port);
                host = host.toLowerCase(Locale.ROOT);
                StringBuilder keep = new StringBuilder();
                boolean stripped = false;
                // The -1 limit keeps empty parts, which are then dropped without setting stripped;
                // keys are compared in lowercase, but kept params are copied in their original
                // form.
                for (String p : noFrag.substring(q + 1).split("&", -1)) {
                    int eq = p.indexOf('=');
                    String key = (eq < 0 ? p : p.substring(0, eq)).toLowerCase(Locale.ROOT);
                    boolean drop = false;
                    if (!p.isEmpty()) {
                        for (String k : TrackingParams.TRACKING_KEYS) {
                            if (k.equals(key)) {
                                drop = true;
                                break;
                            }
                        }
                        if (!drop) {
                            for (String pf : TrackingParams.TRACKING_PREFIXES) {
                                if (key.startsWith(pf)) {
                                    drop = true;
                                    break;
                                }
                            }
                        }
                        if (!drop) {
                            // host rules match the exact host or any subdomain of it
                            for (String[] rule : TrackingParams.TRACKING_RULES) {
                                // rule[0] is a host and the remaining entries are keys dropped
                                // only there; e.g. host "example.com" matches "example.com" and
                                // "m.example.com" but not "badexample.com".
                                if (host.equals(rule[0]) || host.endsWith("." + rule[0])) {
                                    for (int i = 1; i < rule.length; i++) {
                                        if (rule[i].equals(key)) {
                                            drop = true;
                                            break;
                                        }
                                    }
                                    if (drop)
                                        break;
                                }
                            }
                        }
                    }
                    if (drop)
                        stripped = true;
                    else if (!p.isEmpty()) {
                        if (keep.length() > 0)
                            keep.append('&');
                        keep.append(p);
                    }
                }
                // The URL is rebuilt only when a param was dropped, so "?a=1&&b=2" alone is left
                // as is; when every param is dropped the "?" goes too, and the fragment is always
                // reattached.
                if (stripped)
                    target = base + (keep.length() > 0 ? "?" + keep : "") + frag;
            }
            out.append(target).append(url, end, url.length());
            cursor = m.end();
        }
        out.append(text, cursor, text.length());
        return out.toString();
    }
}
