/*
 * Hosts the settings fragments on a back stack, ties ads to the activity lifecycle and runs the
 * registration flow. onPromoCodeEnterRequired first checks the GET_ACCOUNTS permission; if it is
 * missing, it requests it, and onRequestPermissionsResult continues with getAccounts once it is
 * granted. On API 26 and up inside this activity, it clears the registration data and, if Main
 * offers no accounts, opens the system account chooser, whose OK result comes back through
 * onActivityResult and calls onPromoCodeEnterRequired again. Otherwise it shows
 * RegistrationDialog. A static flag carries the terminate-on-dismiss choice across these
 * asynchronous steps.
 */
package com.briravex.apkexporter;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class PreferencesActivity extends AppCompatActivity {
    public static final String EXTRA_SETTINGS_TYPE = "type";
    public static final String EXTRA_SETTINGS_TYPE_CALENDAR_NOTIFICATION_PREFERENCES = "calendar-notification-preferences";
    
    /**
     * These request codes let the permission and chooser results be told apart from all other
     * codes, which are passed on to Main and the fragments.
     */
    private static final int REQUEST_ACCOUNT_PERMISSION = 101;
    private static final int REQUEST_CHOOSE_ACCOUNT = 102;
    
    /**
     * Static, so every instance shares it and it keeps the value from the most recent
     * onPromoCodeEnterRequired call across permission and chooser callbacks.
     */
    private static boolean iTerminateAppIfPromoCodeVerificationDialogDismissed = false;
    
    @Override
    public void onCreate(Bundle saved_instance_state) {
        super.onCreate(saved_instance_state);
        setContentView(R.layout.preferences);
        PreferenceFragment fragment = new MainPreferencesFragment();
        // The root fragment goes on the back stack with its class name as both tag and entry name;
        // onBackPressed and getCurrentFragmentName depend on both. A recreated activity gets its
        // back stack restored, so the root is pushed only once.
        if (saved_instance_state == null) getFragmentManager().beginTransaction().replace(R.id.list, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        // Ads set up here are paused, resumed and destroyed in the lifecycle callbacks below;
        // pause and destroy run before the matching super call.
        AdsUtilities.setAdsVisibility(this, new AdLoadedListener(this));
    }
    
    @Override
    protected void onDestroy() {
        AdsUtilities.destroyAds(this);
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
    }
    
    @Override
    protected void onPause() {
        AdsUtilities.pauseAds(this);
        super.onPause();
    }
    
    /**
     * Entry names equal fragment class names and tags, so the result can be passed to
     * findFragmentByTag. The root entry keeps the count at one or more, so index count minus one
     * is valid.
     */
    public String getCurrentFragmentName() {
        return getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                // Other menu items go to the visible fragment, found by its tag. The activity
                // returns true whatever the fragment does with the item.
                getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onOptionsItemSelected(item);
                break;
        }
        return true;
    }
    
    public PreferencesActivity getActivity() { return this; }
    
    @Override
    public void onBackPressed() {
        // Popping the only entry would leave the container empty, so the activity finishes
        // instead.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }
    
    public void buyProVersion() { Main.getInstance().buyProVersion(this); }

    private void getAccounts() {
        // The account chooser, filtered to REGISTRATION_ACCOUNT_TYPE, is used only on API 26 and
        // up; older versions go straight to the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{Main.REGISTRATION_ACCOUNT_TYPE}, null, null, null, null), REQUEST_CHOOSE_ACCOUNT);
        } else {
            onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
        }
    }

    @Override
    public void onRequestPermissionsResult(int request_code, String[] requested_permissions, int[] grant_results) {
        if (request_code == REQUEST_ACCOUNT_PERMISSION) {
            // Checks the permission again instead of reading grant_results; if it was denied, the
            // flow stops silently.
            if (PermissionUtilities.permissionGranted(this, Manifest.permission.GET_ACCOUNTS)) {
                getAccounts();
            }
        }
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent intent) {
        if (request_code == REQUEST_CHOOSE_ACCOUNT) {
            // The returned intent is not read; calling onPromoCodeEnterRequired again makes it ask
            // Main for accounts once more. A cancelled chooser ends the flow.
            if (result_code == RESULT_OK) {
                onPromoCodeEnterRequired(this, iTerminateAppIfPromoCodeVerificationDialogDismissed);
            }
        } else if (! Main.getInstance().onActivityResult(request_code, result_code, intent))
            getFragmentManager().findFragmentByTag(getCurrentFragmentName()).onActivityResult(request_code, result_code, intent);
    }
    
    /**
     * Starts or continues the registration flow for any activity. For example, the version tap in
     * MainPreferencesFragment passes false with GET_ACCOUNTS granted on API 26 and up:
     * registration data is cleared, and if Main lists accounts the dialog shows with a cancel
     * button that just closes it.
     */
    public static void onPromoCodeEnterRequired(final Activity activity, final boolean terminate_on_dismiss) {
        iTerminateAppIfPromoCodeVerificationDialogDismissed = terminate_on_dismiss;
        boolean show_dialog = false;
        // In this branch only the permission request is made and no dialog appears; the flow goes
        // on in onRequestPermissionsResult, which only PreferencesActivity handles here.
        if (! PermissionUtilities.permissionGranted(activity, Manifest.permission.GET_ACCOUNTS)) {
            PermissionUtilities.requestPermission(activity, Manifest.permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (activity instanceof PreferencesActivity)) {
            // Stored registration data is cleared before the account list is read again.
            Main.getInstance().clearRegistrationData();
            String[] accounts = Main.getInstance().getRegistrationAvailableAccounts();
            // A null or empty list sends the user to the chooser; the dialog then appears after
            // the chooser returns OK.
            if ((accounts == null) || (accounts.length == 0)) {
                ((PreferencesActivity) activity).getAccounts();
            } else
                show_dialog = true;
        } else
            show_dialog = true;
        
        if (show_dialog) {
            RegistrationDialog dialog = new RegistrationDialog(activity);
            dialog.setTitle(R.string.registration);
            // When termination is requested, back and outside taps cannot close the dialog, so the
            // cancel button is the only way out.
            if (terminate_on_dismiss) dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Account and key are stored before the check because isRegistrationKeyValid
                    // takes no arguments.
                    ApplicationPreferences.putString("pro-account", ((RegistrationDialog) dialog).getAccount());
                    ApplicationPreferences.putString("pro-key", ((RegistrationDialog) dialog).getKey());
                    boolean is_registration_key_valid = Main.getInstance().isRegistrationKeyValid();
                    Toast.makeText(activity, is_registration_key_valid ? R.string.registration_key_is_valid: R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
                    // An invalid key leaves the dialog open for another try; RegistrationDialog
                    // does not close itself when this button is pressed.
                    if (is_registration_key_valid) {
                        dialog.dismiss();
                        // Recreating the activity rebuilds the preference screen, so
                        // initializePreferences runs again with the new registration state.
                        if (activity instanceof  PreferencesActivity) activity.recreate();
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the static flag when the button is clicked, so a later call to
                    // onPromoCodeEnterRequired can change what this button does.
                    if (iTerminateAppIfPromoCodeVerificationDialogDismissed)
                        activity.finish();
                }
            });
            dialog.show();
        }
    }
}
