/*
 * Handles clicks for several screens through one listener. The integer kind picks the action, and
 * the stored target is cast to the type that action expects. A kind whose target has the wrong
 * type fails with a ClassCastException only when the view is clicked, not when the listener is
 * built. Kinds 0 to 8 open a country-based phone search, close screens, run tasks, start an
 * animator, open the restore screen, ask for authentication or check a recovery phrase. Any other
 * kind toggles detail on a SoundPillView.
 */
package nl.norlavo.wisp.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.crypto.Bip39;
import app.core.WispUtils;
import app.util.ActionKind;
import app.math.BackupKeyStore;
import app.math.MnemonicException;
import app.media.AppUtils;

public final class ActionClickListener implements View.OnClickListener
{
    // Which action to run, and the object it runs on
    public final int kind;
    public final Object target;

    /**
     * Nothing is checked here, so a kind paired with the wrong target type only fails later,
     * inside onClick.
     */
    public ActionClickListener(int kind, Object target)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v)
    {
        switch(this.kind)
        {
            case 0:
            {
                // Kind 0 expects a Context, which it also uses to start the browser intent.
                Context context = (Context) this.target;
                try
                {
                    // The SIM's country first, else the country of the network in range
                    TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
                    // With no TelephonyManager, both lookups are skipped and country stays null.
                    String country = telephony != null ? telephony.getSimCountryIso() : null;
                    if (country == null || country.isEmpty())
                    {
                        country = telephony != null ? telephony.getNetworkCountryIso() : null;
                    }

                    String countryName = null;
                    if (country != null && !country.isEmpty())
                    {
                        // Builds a region-only Locale, so the ISO code maps to an English country
                        // name; for example "nl" becomes "NL" and then "Netherlands". When no code
                        // was found, countryName stays null and is passed on as null.
                        countryName = new Locale("", country.toUpperCase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH);
                    }

                    // Any failure, such as having no app that can open the URL, is swallowed by
                    // the catch below, so the click does nothing.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppUtils.buildPhoneSearchUrl(countryName))));
                }
                catch (Exception ignored) {}
            }
            break;
            case 1:
            {
                ((BaseWispActivity) this.target).finish();
            }
            break;
            case 2:
            {
                PendingAction2 task = (PendingAction2) this.target;
                // Runs the wrapped action at once, on the thread that delivered the click.
                task.action.run();
            }
            break;
            case 3:
            {
                IdentitySetupActivity activity = (IdentitySetupActivity) this.target;
                activity.startActivity(new Intent(activity, RestorePhraseActivity.class));
            }
            break;
            case 4:
            {
                LockActivity activity = (LockActivity) this.target;
                // The ActionRunnable of kind 6 on the same activity is handed to the prompt as
                // what to run next.
                nl.norlavo.wisp.ui.WispUtils.showAuthPrompt(activity, activity.getString(R.string.lock_subtitle), new ActionRunnable(6, activity));
            }
            break;
            case 5:
                ((UiTask)target).run();
            break;
            case 6:
                ((ValueAnimator)target).start();
            break;
            case 7:
                ((QrScanActivity)target).finish();
            break;
            case 8:
            {
                RestorePhraseActivity activity = (RestorePhraseActivity) this.target;
                Executor executor = activity.executor;
                // The phrase is split from the text field as typed and parsed before anything is
                // stored.
                ArrayList words = Bip39.splitWords(activity.wordInput.getText().toString());
                try
                {
                    // Only checks the phrase; the bytes are wiped straight away
                    byte[] check = WispUtils.getBip39Instance().toEntropy(words);
                    // The result of toEntropy is only a check here; the bytes are zeroed and the
                    // same word list goes to the restore task.
                    Arrays.fill(check, (byte)0);
                }
                catch (MnemonicException e)
                {
                    // The exception code picks the message: a bad word, a wrong word count, or,
                    // for any other code, a checksum error.
                    switch (ActionKind.fromCode(e.code))
                    {
                        case 1:
                        {
                            // The word position is shown one-based, so index 0 appears as word 1.
                            activity.errorView.setText(activity.getString(R.string.restore_error_word, e.index + 1, e.word));
                        }
                        break;
                        case 0:
                        {
                            activity.errorView.setText(activity.getString(R.string.restore_error_count, e.index));
                        }
                        break;
                        default:
                        activity.errorView.setText(R.string.restore_error_checksum);
                    }
                    activity.errorView.setVisibility(View.VISIBLE);
                    // Returning here keeps a phrase that failed the check from ever reaching the
                    // executor.
                    return;
                }

                // Without a stored key the button is switched off while the restore runs
                if (!BackupKeyStore.hasIdentity(activity))
                {
                    activity.submitButton.setEnabled(false);
                    // The restore runs on the activity's executor, not on the click thread; the
                    // task is given mode 1 here and mode 0 in the other branch.
                    executor.execute(new RestorePhraseTask2(activity, words, 1));
                }
                else
                {
                    executor.execute(new RestorePhraseTask2(activity, words, 0));
                }
            }
            break;
            default:
            {
                SoundPillView view = (SoundPillView)this.target;
                // XOR with true flips the flag on every click.
                view.detailEnabled ^= true;
                ChatSettings model = view.model;
                // The view is rebound only when it already has a model; otherwise the new flag
                // takes effect whenever a model is bound later.
                if (model != null) view.bind(model);
            }
        }
    }
}
