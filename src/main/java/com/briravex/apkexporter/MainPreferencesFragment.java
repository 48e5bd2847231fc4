/*
 * Builds the main settings screen from an XML preference resource and sends taps on five keyed
 * entries to one click handler. Four of the entries open an external page or an HTML page in a
 * dialog. Taps on the version entry are counted, and every seventh one opens the registration
 * dialog unless Main reports hasPayedFor. initializePreferences has to run after
 * addPreferencesFromResource, because findPreference only finds entries that the resource has
 * added.
 */
package com.briravex.apkexporter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.briravex.dialogs.HtmlViewerDialog;

public class MainPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    
    /**
     * These keys must match the android:key values in main_preferences, or findPreference returns
     * null and initializePreferences throws a NullPointerException.
     */
    private static final String    MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
    private static final String    USER_DATA_POLICY_KEY = "user-data-policy";
    private static final String    CHANGELOG_KEY = "changelog";
    private static final String    FREE_SOFTWARE_LICENSES_KEY ="free-software-licenses";
    private static final String    APP_VERSION_KEY ="app-version";
    
    private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
    /**
     * Lives only as long as this fragment instance and is not saved in the bundle, so a recreated
     * screen counts from zero again.
     */
    private int iAppVersionKeyClicks = 0;
    
    @Override
    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        addPreferencesFromResource(R.xml.main_preferences);
        initializePreferences();
    }
    
    private void initializePreferences() {
        findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
        findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
        findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
        findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
        // Sets the summary to the summary from the XML, then a space, then R.string.pro.
        if (Main.getInstance().canUseProFeatures()) {
            findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
        }
        findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
            // The activity is started from the host activity with ACTION_VIEW, so whichever app
            // handles the link opens it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        } else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
            HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "http://apps.example/android-apps-privacy.html#user-data-policy");
            dialog.setTitle(preference.getTitle());
            // A null listener means pressing the button runs no extra code here.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
            dialog.show();
        } else if (CHANGELOG_KEY.equals(preference.getKey())) {
            // The asset name that getLocalizedAsset returns for "changelog" and "html" is added
            // after the asset URL prefix, so the viewer loads the file from the packaged assets.
            HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/" + Main.getInstance().getLocalizedAsset("changelog", "html"));
            dialog.setTitle(preference.getTitle());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
            dialog.show();
        } else if (FREE_SOFTWARE_LICENSES_KEY.equals(preference.getKey())) {
            HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
            dialog.setTitle(preference.getTitle());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
            dialog.show();
        } else if (APP_VERSION_KEY.equals(preference.getKey())) {
            iAppVersionKeyClicks++;
            // Uses modulo rather than equality, so the dialog opens again on taps 7, 14, 21 and so
            // on. Passing false means that cancelling it only closes the dialog.
            if ((iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS) == 0) {
                if (! Main.getInstance().hasPayedFor())
                    PreferencesActivity.onPromoCodeEnterRequired(getActivity(), false);
            }
        }
        // Returning false reports the click as unhandled, so the framework's default handling for
        // the preference still runs.
        return false;
    }
}
