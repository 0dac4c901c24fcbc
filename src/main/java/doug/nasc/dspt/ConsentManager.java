/*
 * Records and asks for the user's consent, stored as the boolean "OKTERMO" in the "GDPR"
 * preferences. checkConsent waits 500 ms and then either opens the activity's menu or shows a
 * dialog that cannot be cancelled. The dialog shows the raw consent text with clickable web links.
 * Declining saves false and finishes the activity. Accepting saves true and opens the menu only
 * when the caller asked for it, which the revoke path from the menu does not.
 */
package doug.nasc.dspt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import setget.hscodes.R;

public class ConsentManager {

    /**
     * Each consecutive pair holds one country's two-letter and three-letter code.
     */
    ArrayList<String> euCountries = new ArrayList<String>(
            Arrays.asList("AT", "AUT",
                    "BE", "BEL",
                    "BG", "BGR",
                    "HR", "HRV",
                    "CY", "CYP",
                    "CZ", "CZE",
                    "DK", "DNK",
                    "EE", "EST",
                    "FI", "FIN",
                    "FR", "FRA",
                    "DE", "DEU",
                    "GR", "GRC",
                    "HU", "HUN",
                    "IS", "ISL",
                    "IE", "IRL",
                    "IT", "ITA",
                    "LV", "LVA",
                    "LI", "LIE",
                    "LT", "LTU",
                    "LU", "LUX",
                    "MT", "MLT",
                    "NL", "NLD",
                    "NO", "NOR",
                    "PL", "POL",
                    "PT", "PRT",
                    "RO", "ROU",
                    "SK", "SVK",
                    "SI", "SVN",
                    "ES", "ESP",
                    "SE", "SWE",
                    "GB", "GBR"));

    /**
     * Created while the activity is constructed, so delayed posts run on that thread's looper.
     */
    Handler handler = new Handler();
    MainActivity activity;

    public ConsentManager(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isConsentGiven() {
        SharedPreferences myPreferences = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install always sees the dialog.
        return myPreferences.getBoolean("OKTERMO", false);
    }

    public void saveConsent(boolean consent) {
        SharedPreferences myPreferences = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        SharedPreferences.Editor myEditor = myPreferences.edit();
        myEditor.putBoolean("OKTERMO", consent);
        // commit writes synchronously, so the choice is stored before finish runs in the decline
        // branch.
        myEditor.commit();
    }

    public void showConsentDialog(String negativeButton, String positiveButton, final boolean openMenuOnPositive) {
        // Any exception while reading the resource or building the dialog is swallowed, and then
        // no dialog appears.
        try {
            InputStream is = activity.getResources().openRawResource(R.raw.consent);
            // Sizes the buffer from available() and reads into it once.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            // Decoded with the platform default charset.
            String termo = new String(buffer);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(activity.getString(R.string.app_name));
            // Not cancellable, so back or outside taps cannot close it without a choice.
            alertDialog.setCancelable(false);

            TextView textView = new TextView(activity);
            textView.setPadding(5, 0, 4, 0);
            textView.setGravity(Gravity.CENTER);
            textView.setText(termo);

            // Replaces the plain text with a spannable copy holding web links; LinkMovementMethod
            // makes those links respond to taps.
            SpannableString s = new SpannableString(termo);
            Linkify.addLinks(s, Linkify.WEB_URLS);
            textView.setText(s);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            alertDialog.setView(textView);

            alertDialog.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveConsent(false);
                    activity.finish();
                }
            });

            alertDialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    saveConsent(true);
                    if (openMenuOnPositive) {
                        activity.showMenu();
                    }
                }
            });

            alertDialog.show();
        } catch (Exception e) {
        }
    }

    public void checkConsent() {
        // The 500 ms delay runs the check after onCreate has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isConsentGiven()) {
                    showConsentDialog("NO, Leave.", "YES, Continue.", true);
                } else {
                    activity.showMenu();
                }
            }
        }, 500);
    }
}
