/*
 * Checks the rules that decide how an incoming text is shown. SpamFilter.check scores texts under
 * a chosen rule set, and a delivered text with a score of 4 gets the spam title while a text with
 * a score of 3 keeps its sender. Spam marking is skipped when the wisp_spam "enabled" flag is off,
 * or for an address that has a row in the sent box. OneTimeCode.find must return the digits beside
 * a code word and null for other numbers.
 */
package nl.norlavo.wisp.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.provider.Telephony;

import java.util.LinkedHashSet;

import app.scam.ScamRules;
import app.scam.SpamFilter;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.otp.OneTimeCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the incoming-text jobs rest on: the spam threshold and the one-time code. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The English rules score this text 3, as asserted below, so its notification keeps the sender
     * as title.
     */
    private static final String THREE = "Your parcel is on hold, see https://postnl-parcel.top/track";
    /**
     * The English rules score this text 4, the first score that gets the spam title below.
     */
    private static final String FOUR = "Please confirm your bank details today";

    /**
     * Delivers the text as an incoming SMS broadcast, then blocks in Shade.await until the
     * notification with the sender's id is posted, and returns its title.
     */
    private static String titleFor(Application app, String from, String text) {
        app.sendBroadcast(Pdus.deliver(app, from, text));
        Notification n = Shade.await(app, IncomingSmsTest.idOf(app, from));
        return Shade.title(n);
    }

    @Test
    public void aScoreOfFourIsSpamAndThreeIsNot() {
        // A set holding only the English rules, so no other language adds to the score.
        LinkedHashSet<ScamRules> english = new LinkedHashSet<>();
        english.add(ScamRules.english);
        assertEquals(3, SpamFilter.check(THREE, 3, english).score);
        assertEquals(4, SpamFilter.check(FOUR, 3, english).score);

        Application app = IncomingSmsTest.phone();
        // Score 3 leaves the plain sender title; score 4 gets notify_spam_title formatted with the
        // sender.
        assertEquals("Parcels", titleFor(app, "Parcels", THREE));
        assertEquals(app.getString(R.string.notify_spam_title, "MyBank"), titleFor(app, "MyBank", FOUR));
    }

    @Test
    public void aFrenchWarningNeverToSendThePasswordIsNoSpam() {
        LinkedHashSet<ScamRules> french = new LinkedHashSet<>();
        french.add(ScamRules.french);
        // The French warning not to send a password to anyone must score 0, not merely stay below
        // the spam score.
        assertEquals(0, SpamFilter.check("N'envoyez votre mot de passe à personne.", 3, french).score);
    }

    @Test
    public void spamIsNotCheckedWhenOffOrForChatsWeWroteIn() {
        Application app = IncomingSmsTest.phone();
        // With the flag off, even the score-4 text keeps its sender as title.
        app.getSharedPreferences("wisp_spam", 0).edit().putBoolean("enabled", false).apply();
        assertEquals("MyBank", titleFor(app, "MyBank", FOUR));

        app.getSharedPreferences("wisp_spam", 0).edit().putBoolean("enabled", true).apply();
        String known = "+31644455566";
        // The flag is back on: an unknown sender's score-4 text is still flagged.
        app.sendBroadcast(Pdus.deliver(app, "+31677788899", FOUR));
        String unknownTitle = Shade.title(Shade.await(app, IncomingSmsTest.idOf(app, "+31677788899")));
        assertTrue(unknownTitle.startsWith("Possible spam"));
        // A row in the sent box for this address marks it as a chat we wrote in.
        ContentValues sent = new ContentValues();
        sent.put("address", known);
        sent.put("body", "Hi, this is my new number");
        app.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, sent);
        // The same score-4 text from that address is now not flagged.
        assertFalse(titleFor(app, known, FOUR).startsWith("Possible spam"));
    }

    @Test
    public void oneTimeCodeIsTheNumberNearACodeWord() {
        assertEquals("482913", OneTimeCode.find("Your code is 482913"));
        // A dash inside the code is dropped, so "028-173" gives "028173" with its leading zero
        // kept.
        assertEquals("028173", OneTimeCode.find("Je verificatiecode: 028-173"));
        assertEquals("4711", OneTimeCode.find("PIN 4711 for your card"));
        // Numbers that are not a code give null: a phone number, a time, small amounts, and an
        // amount followed by a currency even with "code" later in the text.
        assertNull(OneTimeCode.find("Call me on +31612345678 about the code"));
        assertNull(OneTimeCode.find("Meet at 1930 near the station"));
        assertNull(OneTimeCode.find("Order 12 costs 20"));
        assertNull(OneTimeCode.find("Confirm the payment of 1500 EUR with your code"));
    }
}
