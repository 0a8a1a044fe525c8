/*
 * Handles two result callbacks for the exchange screen. A finished sub-activity closes the screen
 * on RESULT_OK. A scanned text is either passed on as one code or, when it parses as part of a
 * multi-part code, stored in the activity's scanBuffer until every part under one checksum is
 * present. The joined bytes are then checked against that checksum, turned back into text and sent
 * to the executor. An incomplete or failing set reopens the scanner with a progress line.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Locale;

import app.math.WispHandshake;
import app.math.WispUtils;
import app.scan.ChatSession;
import cache.SessionKey;
import nl.norlavo.wisp.crypto.Base45;
import nl.norlavo.wisp.R;

/**
 * Result callbacks of {@link QrExchangeActivity}: a finished sub-activity, or a scanned QR text that may be
 * one part of a multi-part code.
 */
public final class QrScanResultListener implements ActivityResultCallback {

    public final int kind;

    public final QrExchangeActivity activity;

    public QrScanResultListener(QrExchangeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object object) {
        switch (this.kind) {
        case 0:
            ActivityResult result = (ActivityResult) object;
            // The activity is finished only when the result code is RESULT_OK; any other value leaves it open.
            if (result.getResultCode() == Activity.RESULT_OK) {
                activity.finish();
            }
            return;
        default:
            String contents = (String) object;
            // A null result returns at once without touching the buffer.
            if (contents == null) {
                return;
            }
            SessionKey buffer = activity.scanBuffer;
            byte[] joined = null;
            // A part reads "WISPM:" + 4 hex checksum + part number + part count + ':' + payload.
            ChatSession part = null;
            // A length of 13 or more ensures positions 6 to 12 exist; text that fails any check
            // here is handled as one complete code.
            if (contents.startsWith("WISPM:") && contents.length() >= 13) {
                String checksum = contents.substring(6, 10);
                if (checksum.matches("[0-9A-F]{4}")) {
                    char index = contents.charAt(10);
                    int count = contents.charAt(11);
                    // count holds the character code, so '2' to '9' are 50 to 57; e.g. part '2' of
                    // '3' gives zero-based index 50 minus 49, which is 1, and count 51 minus 48,
                    // which is 3.
                    if (index >= '1' && index <= '9' && count >= 50 && count <= 57
                            && index <= count && contents.charAt(12) == ':') {
                        try {
                            // Base45 text that fails to decode leaves part null, so the text goes
                            // on as a single code.
                            part = new ChatSession(checksum, index - 49, count - 48,
                                    Base45.decode(contents.substring(13)));
                        } catch (IllegalArgumentException e) {
                            part = null;
                        }
                    }
                }
            }
            if (part != null) {
                int index = part.index;
                int count = part.count;
                String checksum = (String) part.checksum;
                ChatSession[] parts = (ChatSession[]) buffer.parts;
                // A part joins the current set only if both checksum and part count match;
                // otherwise the earlier set is dropped. A repeated part overwrites its slot, so
                // duplicates never raise the filled count.
                if (parts != null && checksum.equals((String) buffer.checksum) && count == parts.length) {
                    parts[index] = part;
                } else {
                    // A new code starts a fresh set of parts.
                    buffer.checksum = checksum;
                    parts = new ChatSession[count];
                    buffer.parts = parts;
                    parts[index] = part;
                }
                ChatSession[] received = (ChatSession[]) buffer.parts;
                if (received != null) {
                    int filled = 0;
                    for (ChatSession chatSession : received) {
                        if (chatSession != null) {
                            filled++;
                        }
                    }
                    if (filled >= received.length) {
                        int total = 0;
                        for (ChatSession chatSession : received) {
                            total += ((byte[]) chatSession.data).length;
                        }
                        byte[] all = new byte[total];
                        int offset = 0;
                        for (ChatSession chatSession : received) {
                            byte[] data = (byte[]) chatSession.data;
                            System.arraycopy(data, 0, all, offset, data.length);
                            offset += data.length;
                        }
                        // The joined data counts only if its digest starts with the checksum.
                        byte[] digest = WispHandshake.sha256(all);
                        // The first two digest bytes become four uppercase hex digits, e.g. 0x0A
                        // and 0xF3 give 0AF3.
                        if (String.format(Locale.ROOT, "%02X%02X", digest[0] & 0xff, digest[1] & 0xff)
                                .equals((String) buffer.checksum)) {
                            joined = all;
                        }
                    }
                }
                if (joined == null) {
                    // On a mismatch or a gap the buffer is kept, and the scanner reopens showing
                    // filled over total, e.g. 2 of 3.
                    ChatSession[] current = (ChatSession[]) buffer.parts;
                    int filled = 0;
                    if (current != null) {
                        for (ChatSession chatSession : current) {
                            if (chatSession != null) {
                                filled++;
                            }
                        }
                    }
                    activity.openScanner(activity.getString(R.string.qr_scan_progress, filled,
                            current != null ? current.length : 0));
                    return;
                }
                contents = WispUtils.encodeWispText(joined);
            }
            // Both a single-part text and the re-encoded joined bytes reach the executor through
            // QrExchangeRunnable2.
            activity.executor.execute(new QrExchangeRunnable2(activity, contents, 2));
            return;
        }
    }
}
