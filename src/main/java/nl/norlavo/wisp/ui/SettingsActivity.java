/*
 * Builds the settings screen and keeps it current. onCreate reads each option's stored value,
 * mostly booleans from private SharedPreferences files or SmsFacade helpers, into its view, then
 * attaches a listener that carries the activity and an integer code. onStart draws the SMS
 * statistics through updateSmsStats and registers statsRefresher with SmsFacade; onStop
 * unregisters that same object. onResume rebuilds the whole screen when SettingsRegistry.revision
 * has moved since onCreate; otherwise it refreshes status rows and backup details and queues a
 * background task. getSimSubscriptionIds and getSimLabel supply the per-SIM rows for
 * updateSmsStats and the title for showMonthlyLimitDialog.
 */
package nl.norlavo.wisp.ui;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;

import app.core.WispUtils;
import app.messaging.MessageUtils;
import app.messaging.SettingsRegistry;
import camera.WispSupport;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import nl.norlavo.wisp.R;
import nl.norlavo.wisp.sms.Sims;
import androidx.core.content.ContextCompat;
import app.features.SmsFacade;
import app.features.GameHelper;

/**
 * Implements ActionCallback; its onDismiss at the end re-reads the SMS exchange permission into
 * its switch.
 */
public class SettingsActivity extends BaseWispActivity implements ActionCallback {
    public static final int DEFAULT_MODE;
    /**
     * Kept as a field so the allowed-numbers label can be reached outside onCreate; it is first
     * filled at the end of onCreate from SmsFacade.getNumbersRule.
     */
    public TextView allowedNumbersValue;
    /**
     * Filled by updateSmsStats, which onStart calls, so it must be assigned in onCreate before the
     * activity starts.
     */
    public TextView smsCountView;
    /**
     * A field because onResume re-reads its checked state from "wisp_backup" on every resume, not
     * just once at creation.
     */
    public MaterialSwitch backupReminderSwitch;
    /**
     * One shared instance, so the object onStop removes from SmsFacade is the same one onStart
     * added; a fresh instance would not match the registered listener.
     */
    public final SettingsTaskRunnable statsRefresher = new SettingsTaskRunnable(this, 0);
    /**
     * Snapshot of SettingsRegistry.revision taken in onCreate and compared in onResume to decide
     * whether the screen must be rebuilt.
     */
    public int settingsRevisionSeen;
    public boolean unusedFlag;

    static {
        // A blank static final field must be assigned exactly once, and this initializer does it
        // with 0.
        DEFAULT_MODE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentWithInsets(R.layout.activity_settings);
        // Recorded before any view is built, so any later change to the registry revision makes
        // onResume rebuild the screen.
        settingsRevisionSeen = SettingsRegistry.revision;

        var blockShortCodes = (MaterialSwitch) findViewById(R.id.block_short_codes);
        // A missing key reads as false, so short codes stay unblocked until the user turns the
        // switch on.
        blockShortCodes.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("block_short_codes", false));
        blockShortCodes.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 0));

        var compressTexts = (MaterialSwitch) findViewById(R.id.compress_texts);
        compressTexts.setChecked(SmsFacade.isCompressTexts(this));
        compressTexts.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 2));

        var showCharsLeft = (MaterialSwitch) findViewById(R.id.show_chars_left);
        // Unlike most keys here this one defaults to true, so the counter shows until the user
        // switches it off.
        showCharsLeft.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("show_chars_left", true));
        showCharsLeft.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 10));

        var spamFilter = (MaterialSwitch) findViewById(R.id.spam_filter);
        // The spam filter state lives in its own "wisp_spam" file under the generic key "enabled",
        // and defaults to on.
        spamFilter.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_spam", MODE_PRIVATE)
                        .getBoolean("enabled", true));
        spamFilter.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 13));
        // Whether this row is visible is decided in onResume, depending on whether the not-spam
        // list is empty.
        findViewById(R.id.not_spam).setOnClickListener(
                new SettingsClickListener(this, 12));
        findViewById(R.id.blocked_numbers).setOnClickListener(
                new SettingsClickListener(this, 13));

        var appLock = (MaterialSwitch) findViewById(R.id.app_lock);
        appLock.setChecked(AppLockCallbacks.isAppLockEnabled(this));
        // This switch uses SettingsSwitchListener, which is given the switch itself as well as the
        // activity, like ask_automatic below with code 0.
        appLock.setOnCheckedChangeListener(
                new SettingsSwitchListener(this, appLock, 1));
        var hideNotificationText =
                (MaterialSwitch) findViewById(R.id.hide_notification_text);
        // Read from the separate "wisp_notifications" file; the text shows in notifications unless
        // the key is set.
        hideNotificationText.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_notifications",
                                MODE_PRIVATE)
                        .getBoolean("hide_text", false));
        hideNotificationText.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 14));
        var widgetNumber = (MaterialSwitch) findViewById(R.id.widget_number);
        widgetNumber.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_widget", MODE_PRIVATE)
                        .getBoolean("show_number", true));
        widgetNumber.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 16));
        var incognitoKeyboard =
                (MaterialSwitch) findViewById(R.id.incognito_keyboard);
        incognitoKeyboard.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("incognito_keyboard", true));
        incognitoKeyboard.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 17));

        var allowReadable = (MaterialSwitch) findViewById(R.id.allow_readable);
        allowReadable.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("allow_readable", false));
        allowReadable.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 9));
        var allowDisguise = (MaterialSwitch) findViewById(R.id.allow_disguise);
        allowDisguise.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("allow_disguise", false));
        allowDisguise.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 11));
        var allowSharing = (MaterialSwitch) findViewById(R.id.allow_sharing);
        allowSharing.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("allow_sharing", false));
        allowSharing.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 15));
        backupReminderSwitch =
                (MaterialSwitch) findViewById(R.id.backup_reminder);
        // The listener is attached now, but the checked state is only set in onResume, so that
        // later setChecked calls this listener whenever the stored value differs from the switch's
        // current state.
        backupReminderSwitch.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 18));

        var combineNumbers = (MaterialSwitch) findViewById(R.id.combine_numbers);
        var combinedOnly = (MaterialSwitch) findViewById(R.id.combined_only);

        // The combine switch reads "enabled" from the "wisp_combined" file, with false when the
        // key is absent.
        combineNumbers.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_combined",
                                MODE_PRIVATE)
                        .getBoolean("enabled", false));
        // Combined-only is shown on only when both the enabled flag from
        // MessageUtils.getCombinedPrefs and "only" are true; for example, enabled false with only
        // true shows unchecked.
        combinedOnly.setChecked(
                MessageUtils.getCombinedPrefs(this).getBoolean("enabled", false)
                        && getApplicationContext()
                                .getSharedPreferences("wisp_combined",
                                        MODE_PRIVATE)
                                .getBoolean("only", false));

        // Built with both combine switches and run once right away so it acts on the initial
        // states, then handed to the combine listener as well.
        var refreshCombined = new DispatchTask(this, combineNumbers,
                combinedOnly, 14);
        refreshCombined.run();
        combineNumbers.setOnCheckedChangeListener(
                new SettingToggleListener(this, 2, refreshCombined));
        combinedOnly.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 19));
        findViewById(R.id.combine_what_for).setOnClickListener(
                new SettingsClickListener(this, 14));

        var games = (MaterialSwitch) findViewById(R.id.games);
        games.setChecked(GameHelper.isGamesEnabled(this));
        games.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 20));

        var chatSound = (MaterialSwitch) findViewById(R.id.chat_sound);
        chatSound.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("chat_sound", false));
        chatSound.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 1));

        var music = (MaterialSwitch) findViewById(R.id.music);
        music.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_music", MODE_PRIVATE)
                        .getBoolean("enabled", false));
        music.setOnCheckedChangeListener(new SettingToggleListener2(this, 3));

        var voiceNotes = (MaterialSwitch) findViewById(R.id.voice_notes);
        var voiceOptions = findViewById(R.id.voice_options);
        var voiceQuality =
                (android.widget.RadioGroup) findViewById(R.id.voice_quality);
        var voiceHighPass = (MaterialSwitch) findViewById(R.id.voice_highpass);
        var voiceTrim = (MaterialSwitch) findViewById(R.id.voice_trim);
        var voiceNormalize =
                (MaterialSwitch) findViewById(R.id.voice_normalize);
        var voiceEq = (MaterialSwitch) findViewById(R.id.voice_eq);
        voiceNotes.setChecked(SmsFacade.isVoiceNotesEnabled(this));
        // The voice options panel is visible only while voice notes are on; the voice notes
        // listener below receives this panel.
        voiceOptions.setVisibility(voiceNotes.isChecked()
                ? android.view.View.VISIBLE : android.view.View.GONE);
        // A stored voice mode of 4 selects the 1300 button; any other value selects 700.
        voiceQuality.check(SmsFacade.getVoiceMode(this) == 4
                ? R.id.voice_1300 : R.id.voice_700);
        voiceHighPass.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("voice_highpass", true));
        voiceTrim.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("voice_trim", true));
        voiceNormalize.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("voice_normalize", true));
        voiceEq.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_settings", MODE_PRIVATE)
                        .getBoolean("voice_eq", true));
        // The EQ switch is disabled while 1300 is selected; the radio group listener below is
        // given voiceEq for the same reason.
        voiceEq.setEnabled(voiceQuality.getCheckedRadioButtonId()
                != R.id.voice_1300);
        voiceNotes.setOnCheckedChangeListener(
                new SettingToggleListener(this, 1, voiceOptions));
        voiceQuality.setOnCheckedChangeListener(
                new CheckedChangeListener(this, voiceEq, 1));
        voiceHighPass.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 4));
        voiceTrim.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 5));
        voiceNormalize.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 6));
        voiceEq.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 7));
        var allowSmsExchange =
                (MaterialSwitch) findViewById(R.id.allow_sms_exchange);
        // Its state comes from SmsFacade, and onDismiss re-reads it from there after a dialog
        // closes.
        allowSmsExchange.setChecked(SmsFacade.isSmsExchangeAllowed(this));
        allowSmsExchange.setOnCheckedChangeListener(new SettingToggleListener2(this, 8));
        var askAutomatic =
                (MaterialSwitch) findViewById(R.id.ask_automatic);
        askAutomatic.setChecked(SmsFacade.isAskBeforeAutomatic(this));
        askAutomatic.setOnCheckedChangeListener(new SettingsSwitchListener(this, askAutomatic, 0));

        allowedNumbersValue =
                (TextView) findViewById(R.id.allowed_numbers_value);
        smsCountView = (TextView) findViewById(R.id.sms_count);

        findViewById(R.id.monthly_limit).setOnClickListener(
                new SettingsClickListener(this, 0));
        findViewById(R.id.intro).setOnClickListener(
                new SettingsClickListener(this, 1));
        findViewById(R.id.faq).setOnClickListener(
                new SettingsClickListener(this, 2));
        findViewById(R.id.report_problem).setOnClickListener(
                new SettingsClickListener(this, 3));
        findViewById(R.id.backups).setOnClickListener(
                new SettingsClickListener(this, 4));
        findViewById(R.id.licenses).setOnClickListener(
                new SettingsClickListener(this, 5));
        findViewById(R.id.default_sms).setOnClickListener(
                new SettingsClickListener(this, 6));
        findViewById(R.id.two_sims).setOnClickListener(
                new SettingsClickListener(this, 7));
        findViewById(R.id.privacy).setOnClickListener(
                new SettingsClickListener(this, 8));
        findViewById(R.id.donate).setOnClickListener(
                new SettingsClickListener(this, 9));
        var donateDone = (View) findViewById(R.id.donate_ask_card);
        // The donate card is hidden once "asked" is true, and shown while the key is missing.
        donateDone.setVisibility(getApplicationContext()
                .getSharedPreferences("wisp_donate", MODE_PRIVATE)
                .getBoolean("asked", false) ? View.GONE : View.VISIBLE);
        var donateAsk = (MaterialSwitch) findViewById(R.id.donate_ask);
        // The switch shows the inverse of the stored "off" flag: off false, or missing, shows
        // checked.
        donateAsk.setChecked(getApplicationContext()
                .getSharedPreferences("wisp_donate", MODE_PRIVATE)
                .getBoolean("off", false) == false);
        donateAsk.setOnCheckedChangeListener(
                new SettingToggleListener2(this, 12));

        var version = (TextView) findViewById(R.id.app_version);
        try {
            // Looking up this app's own package; if the lookup throws NameNotFoundException, the
            // version line is hidden instead.
            var packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(getString(R.string.app_version,
                    packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            version.setVisibility(View.GONE);
        }
        {
            // A stored major of 2 or less counts as no notice; for example, 3 shows the
            // newer-available text with 3, while 2 becomes 0.
            int newerAvailable = getSharedPreferences("wisp_updates",
                    MODE_PRIVATE).getInt("newest_major", 0);
            if (newerAvailable <= 2)
                newerAvailable = 0;
            var updatePrefs = getSharedPreferences("wisp_updates",
                    MODE_PRIVATE);
            var installVer = MessageUtils.getAppVersion(this);
            String buildNotice = null;
            // A build notice needs a known installed version whose number is below the stored
            // newest build; the stored name may still be null, in which case nothing is shown.
            if (installVer != null && updatePrefs.getLong("newest_build", 0)
                    > installVer.number)
                buildNotice = updatePrefs.getString("newest_build_name", null);
            if (newerAvailable > 0 || buildNotice != null) {
                // When both notices apply, the major-version notice wins and the build name is not
                // shown.
                version.append("\n" + (newerAvailable > 0
                        ? getString(R.string.newer_available, newerAvailable)
                        : getString(R.string.newer_build_available, buildNotice)));
                version.setTextColor(ContextCompat.getColor(this,
                        R.color.seal));
                // The version line becomes clickable, in the seal colour, only while a notice is
                // shown.
                version.setOnClickListener(new SettingsClickListener(this, 10));
            }
        }
        findViewById(R.id.allowed_numbers).setOnClickListener(new SettingsClickListener(this, 11));
        {
            String mode = SmsFacade.getNumbersRule(this);
            var current = allowedNumbersValue;
            // Maps the rule string to a label; any value other than the three listed shows the
            // all-numbers text.
            current.setText(switch (mode) {
                case "nl" -> R.string.numbers_nl;
                case "nl_mobile" -> R.string.numbers_nl_mobile;
                case "custom" -> R.string.numbers_custom;
                default -> R.string.numbers_all;
            });
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A changed revision means the views built in onCreate may show stale values.
        if (settingsRevisionSeen != SettingsRegistry.revision) {
            // A new screen, not recreate(): restored switch states would put back the old values.
            finish();
            startActivity(getIntent());
            // Returning here skips refreshing an instance that is already finishing.
            return;
        }

        // The status line reports whether the SMS role is held, rechecked each time the screen
        // comes back.
        var done = app.math.WispUtils.isSmsRoleHeld(this);
        ((TextView) findViewById(R.id.default_sms_status)).setText(
                done ? R.string.help_status_done : R.string.help_status_not_yet);

        // The two-SIM row appears only when more than one SIM is ready; for example, one ready SIM
        // hides it.
        findViewById(R.id.two_sims).setVisibility(
                Sims.readyCount(this) > 1
                        ? View.VISIBLE : View.GONE);
        boolean noWhiteList =
                WispSupport.notSpamNumbers(this).isEmpty();
        findViewById(R.id.not_spam).setVisibility(
                noWhiteList ? View.GONE : View.VISIBLE);

        // Re-read on every resume; when the stored value differs from the switch, setChecked also
        // calls the switch's listener.
        backupReminderSwitch.setChecked(
                getApplicationContext()
                        .getSharedPreferences("wisp_backup", MODE_PRIVATE)
                        .getBoolean("remind", true));
        {
            // A last_backup of 0 means none is recorded, so the general help text is shown;
            // otherwise the date is formatted with an abbreviated month.
            long last = getApplicationContext()
                    .getSharedPreferences("wisp_backup", MODE_PRIVATE)
                    .getLong("last_backup", 0L);
            ((TextView) findViewById(R.id.backups_help)).setText(last == 0
                    ? getString(R.string.settings_backups_help)
                    : getString(R.string.settings_backups_last, DateUtils.formatDateTime(
                    this, last, android.text.format.DateUtils.FORMAT_SHOW_DATE
                            | android.text.format.DateUtils.FORMAT_ABBREV_MONTH)));
        }

        // Hands a SettingsTaskRunnable with code 1 to the inherited executor, so this work is
        // queued again on every resume.
        executor.execute(new SettingsTaskRunnable(this, 1));
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Stats are drawn before the listener is added so the screen is current as soon as it
        // becomes visible.
        updateSmsStats();
        SmsFacade.addListener(statsRefresher);
    }

    @Override
    public final void onStop() {
        // Removed before super.onStop, the reverse of onStart's order, so no stats callback
        // reaches a stopped screen.
        SmsFacade.removeListener(statsRefresher);
        super.onStop();
    }

    /**
     * Shows a numeric field prefilled with the current limit; the OK listener receives the field
     * and the subscription, and the cancel button does nothing.
     */
    public final void showMonthlyLimitDialog(int subscription) {
        TextView input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A negative subscription edits the overall limit.
        input.setText(String.valueOf(subscription >= 0
                ? WispUtils.getSimLimit(this, subscription)
                : WispUtils.getMonthlyLimit(this)));
        input.setSelectAllOnFocus(true);
        // Converts 24dp to pixels; at density 2.0 that is 48px at the sides, 24px on top and none
        // below.
        int padding = Math.round(getResources().getDisplayMetrics().density * 24.0F);
        var container = new FrameLayout(this);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);
        var builder = new MaterialAlertDialogBuilder(this);
        // The title and custom view are set directly on the builder's parameter object.
        var params = builder.P;
        // A per-SIM title adds " · " and the SIM label; the overall limit uses the plain title.
        params.mTitle = subscription >= 0
                ? getString(R.string.settings_monthly_limit) + " \u00b7 " + getSimLabel(subscription)
                : getString(R.string.settings_monthly_limit);
        builder.setMessage(R.string.settings_monthly_limit_dialog);
        params.mView = container;
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok,
                new SettingsClickListener2(this, input, subscription, 0));
        builder.show();
    }

    /**
     * Picks between two layouts: an empty SIM list, meaning fewer than two ready SIMs, gives
     * single overall totals; otherwise one line per SIM plus the totals since install.
     */
    public final void updateSmsStats() {
        long total = getApplicationContext()
                .getSharedPreferences("wisp_stats", MODE_PRIVATE)
                .getLong("sent_total", 0L);
        long automatic = getApplicationContext()
                .getSharedPreferences("wisp_stats", MODE_PRIVATE)
                .getLong("sent_automatic", 0L);
        var monthlyLimit = (TextView) findViewById(R.id.monthly_limit_value);
        var sims = getSimSubscriptionIds();
        if (sims.isEmpty()) {
            // The plural choice needs an int, so the total is capped at Integer.MAX_VALUE, while
            // the full long is still used as a format argument.
            smsCountView.setText(getResources().getQuantityString(
                    R.plurals.identity_sms_count,
                    (int) Math.min(total, Integer.MAX_VALUE), total,
                    automatic)
                    + "\n" + getString(R.string.settings_this_month,
                    WispUtils.getMonthlyCount(this)));
            // A limit of 0 or below shows the limit-off text instead of a count.
            int limit = WispUtils.getMonthlyLimit(this);
            monthlyLimit.setText(limit > 0 ? getResources().getQuantityString(
                    R.plurals.cost_hint_texts, limit, limit)
                    : getString(R.string.settings_monthly_limit_off));
        } else {
            var counts = new android.text.SpannableStringBuilder();
            var costs = new StringBuilder();
            int red = ContextCompat.getColor(this, R.color.seal);
            for (int sub : sims) {
                int texts = WispUtils.getSimMonthlyCount(this, sub);
                int limit = WispUtils.getSimLimit(this, sub);
                // Start of this SIM's line, kept so the over-limit colour covers only this line.
                int start = counts.length();
                String simLabel = getSimLabel(sub);
                SharedPreferences simStats = getApplicationContext()
                        .getSharedPreferences("wisp_stats_sims", MODE_PRIVATE);
                String statsMonth = simStats.getString(sub + ".month", null);
                int automaticThisMonth = simStats.getInt(sub + ".automatic", 0);
                // Automatic counts from an earlier month no longer apply.
                if (!WispUtils.currentMonth().equals(statsMonth))
                    automaticThisMonth = 0;
                // Each line holds the label, this month's count and automatic count, then the
                // limit state; for example, limit 100 with 120 texts shows the over text, and
                // limit 0 shows limit off.
                counts.append(getString(R.string.settings_sim_month,
                        simLabel, texts, automaticThisMonth))
                        .append(" \u00b7 ")
                        .append(limit > 0 && texts > limit
                                ? getString(R.string.settings_sim_over, limit)
                                : limit > 0 ? getString(R.string.settings_sim_limit, limit)
                                        : getString(R.string.settings_monthly_limit_off))
                        .append('\n');
                // The span ends at length minus one so the trailing newline stays uncoloured.
                if (limit > 0 && texts > limit)
                    counts.setSpan(new android.text.style.ForegroundColorSpan(red),
                            start, counts.length() - 1, 0);
                if (costs.length() > 0) costs.append(" \u00b7 ");
                // A SIM in slot 0 takes getSimLabel's removed-SIM text; other SIMs use the plain
                // slot label, without the display name.
                costs.append(Sims.slot(sub) == 0 ? getSimLabel(sub)
                        : getString(R.string.sim_label, Sims.slot(sub))).append(": ").append(limit > 0
                        ? getResources().getQuantityString(R.plurals.cost_hint_texts, limit, limit)
                        : getString(R.string.settings_monthly_limit_off));
            }
            // The totals since install come last, after all per-SIM lines.
            counts.append(getString(R.string.settings_since_install, total, automatic));
            smsCountView.setText(counts);
            monthlyLimit.setText(costs);
        }
    }

    /**
     * Returns an empty list when fewer than two SIMs are ready. Otherwise it collects subscription
     * ids whose "<id>.month" key holds the current month, adds every active subscription not
     * already present, and sorts ascending.
     */
    public final java.util.List<Integer> getSimSubscriptionIds() {
        if (Sims.readyCount(this) < 2)
            return java.util.Collections.emptyList();
        String thisMonth = WispUtils.currentMonth();
        var usedThisMonth = new java.util.ArrayList<Integer>();
        for (var entry : WispUtils.getSimStatsPrefs(this)
                .getAll().entrySet())
            if (entry.getKey().endsWith(".month") && thisMonth.equals(entry.getValue()))
                try {
                    // Strips the six characters of ".month" from the key; for example, "3.month"
                    // gives 3, and a non-numeric prefix is skipped.
                    usedThisMonth.add(Integer.parseInt(entry.getKey().substring(0,
                            entry.getKey().length() - 6)));
                } catch (NumberFormatException e) {
                    // skip stray key
                }
        usedThisMonth.sort(java.util.Comparator.comparingInt(
                (java.util.function.ToIntFunction<Integer>) i -> i));
        var sims = new java.util.ArrayList<>(usedThisMonth);
        // The contains check keeps a SIM that has stats this month and is also active from being
        // listed twice; the list is sorted again after merging.
        for (var i : Sims.active(this))
            if (!sims.contains(i.getSubscriptionId())) sims.add(i.getSubscriptionId());
        sims.sort(java.util.Comparator.comparingInt(
                (java.util.function.ToIntFunction<Integer>) i -> i));
        return sims;
    }

    /**
     * Slot 0 gets the removed-SIM text. Otherwise it returns the slot label, with the display name
     * appended when an active subscription with this id has one.
     */
    public final String getSimLabel(int subscription) {
        if (Sims.slot(subscription) == 0)
            return getString(R.string.settings_sim_removed);
        String label = getString(R.string.sim_label, Sims.slot(subscription));
        for (var i : Sims.active(this))
            if (i.getSubscriptionId() == subscription
                    && i.getDisplayName() != null)
                return label + " \u00b7 " + i.getDisplayName();
        return label;
    }

    /**
     * Re-reads the exchange permission from SmsFacade and sets the switch to it, so the switch
     * matches the stored value after the dismissed action.
     */
    @Override
    public final void onDismiss() {
        ((MaterialSwitch) findViewById(R.id.allow_sms_exchange))
                .setChecked(SmsFacade.isSmsExchangeAllowed(this));
    }
}
