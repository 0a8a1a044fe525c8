package nl.norlavo.wisp.host;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Fills the phone's SMS store with texts from a file, as a phone would hold them: one text a line,
 * "address TAB in|out TAB minutes ago TAB body"; blank lines and lines starting with # are skipped.
 */
public final class SmsSeed {
    private SmsSeed() {
    }

    public static int load(Context context, Path file) throws IOException {
        int count = 0;
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", 4);
            boolean in = f[1].equals("in");
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, f[0]);
            values.put(Telephony.Sms.BODY, f[3]);
            values.put(Telephony.Sms.DATE, now - Long.parseLong(f[2]) * 60_000L);
            values.put(Telephony.Sms.READ, in ? 0 : 1);
            values.put(Telephony.Sms.SEEN, 1);
            Uri folder = in ? Telephony.Sms.Inbox.CONTENT_URI : Telephony.Sms.Sent.CONTENT_URI;
            context.getContentResolver().insert(folder, values);
            count++;
        }
        return count;
    }
}
