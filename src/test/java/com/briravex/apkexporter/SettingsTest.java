/*
 * Robolectric tests for the settings screen, the promo-code registration and the pro purchase,
 * reusing AppListTest's device setup and helpers. openSettings goes through the main activity's
 * menu and builds the PreferencesActivity from the intent that activity started, so each test
 * follows the path a user takes. Preferences are clicked by calling their click listeners
 * directly, and dialogs are found through ShadowDialog. Ad and billing state are read from private
 * fields by reflection.
 */
package com.briravex.apkexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import billing.BillingService;

/**
 * The settings, the promo code, the pro purchase and the ads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static PreferencesActivity openSettings(MainActivity activity) {
		activity.onOptionsItemSelected(AppListTest.optionsMenu(activity).findItem(R.id.settings));
		// showInterstitialAd calls the listener's onAdClosed at once when no ad has loaded, which
		// is how the settings can start right after the menu selection, for a result.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PreferencesActivity.class.getName(), started.intent.getComponent().getClassName());
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	private static Preference preference(PreferencesActivity activity, String key) {
		return ((PreferenceFragment) activity.getFragmentManager().findFragmentByTag(MainPreferencesFragment.class.getName())).findPreference(key);
	}

	private static void click(Preference preference, int times) {
		// Calling the listener directly skips the preference's view; idling afterwards runs
		// whatever the clicks posted, such as dialogs.
		for (int i = 0; i < times; i++) preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebView webView(View view) {
		if (view instanceof WebView) return (WebView) view;
		// Depth-first: the first WebView met in child order is returned, or null when there is
		// none.
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web_view = webView(((ViewGroup) view).getChildAt(i));
			if (web_view != null) return web_view;
		}
		return null;
	}

	private static String shownUrl() {
		// HtmlViewerDialog loads its url into a WebView set as the dialog's view, so the latest
		// dialog's last loaded url shows which page a preference opened.
		return shadowOf(webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
	}

	private static boolean bannerShown(Activity activity) {
		return activity.findViewById(R.id.ads).getVisibility() == View.VISIBLE;
	}

	@Before
	public void setUp() {
		AppListTest.setUpDevice();
	}

	@Test
	public void settingsOpenAfterTheAdAndTheirChangesReloadTheList() throws Exception {
		MainActivity activity = AppListTest.start();
		PreferencesActivity settings = openSettings(activity);
		((CheckBoxPreference) preference(settings, "show-system-packages-only-if-updated")).setChecked(false);
		// Returning RESULT_OK from the settings makes the main activity reload the list with the
		// unchecked setting, so the plain system app appears.
		shadowOf(activity).receiveResult(new Intent(activity, PreferencesActivity.class), Activity.RESULT_OK, null);
		assertTrue(AppListTest.shownLabels(activity).contains("Plain system app"));

		click(preference(settings, "more-by-ryo-software"), 1);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("https://"));
		click(preference(settings, "user-data-policy"), 1);
		assertTrue(shownUrl().startsWith("http://"));
		click(preference(settings, "changelog"), 1);
		assertEquals("file:///android_asset/changelog.html", shownUrl());
		click(preference(settings, "free-software-licenses"), 1);
		assertEquals("file:///android_asset/licenses/licenses.html", shownUrl());
		// Opening an asset throws an IOException when it is missing, so these lines prove the
		// pages the dialogs load are packaged.
		settings.getAssets().open("changelog.html").close();
		settings.getAssets().open("licenses/licenses.html").close();

		// The up button, the back key and a recreated screen must each finish the settings.
		settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(settings.isFinishing());
		PreferencesActivity other = openSettings(activity);
		other.onBackPressed();
		assertTrue(other.isFinishing());
		PreferencesActivity rotated = Robolectric.buildActivity(PreferencesActivity.class).setup().recreate().get();
		rotated.onBackPressed();
		assertTrue(rotated.isFinishing());
	}

	@Test
	public void everySeventhVersionTapAsksForAnAccountAndTheServerRefusesTheKey() {
		PreferencesActivity settings = openSettings(AppListTest.start());
		Preference version = preference(settings, "app-version");
		// Six taps leave no permission request; the seventh asks for GET_ACCOUNTS.
		click(version, 6);
		assertNull(shadowOf(settings).getLastRequestedPermission());
		click(version, 1);
		assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// A granted GET_ACCOUNTS result makes the settings screen start an account chooser for a
		// result.
		settings.onRequestPermissionsResult(101, new String[] { Manifest.permission.GET_ACCOUNTS }, new int[] { 0 });
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		// The account is added before the chooser's result arrives, so a lookup of com.google
		// accounts, Main's registration type, finds it.
		shadowOf(AccountManager.get(settings)).addAccount(new Account("user@example.com", "com.google"));
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, null);
		RegistrationDialog dialog = (RegistrationDialog) ShadowDialog.getLatestDialog();
		// The dialog enables its confirm button only once the key field holds text.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.text)).setText("PROMO-KEY");
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The account and key are stored before validation; a refused key shows a toast and keeps
		// the dialog open for another try. hasPayedFor stays false because nothing was purchased
		// and the stored pair isn't accepted.
		assertEquals(settings.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		assertEquals("PROMO-KEY", PreferenceManager.getDefaultSharedPreferences(settings).getString("pro-key", null));
		assertEquals("user@example.com", PreferenceManager.getDefaultSharedPreferences(settings).getString("pro-account", null));
		assertTrue(dialog.isShowing());
		assertFalse(Main.getInstance().hasPayedFor());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(settings.isFinishing());

		// Seven more taps open a new dialog, and by then the stored key has been removed.
		click(version, 7);
		assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		assertNull(PreferenceManager.getDefaultSharedPreferences(settings).getString("pro-key", null));
	}

	@Test
	public void unpaidPurchaseKeepsTheBuyActionAndTheAds() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem buy = AppListTest.optionsMenu(activity).findItem(R.id.buy_it);
		assertTrue(buy.isVisible());
		activity.onOptionsItemSelected(buy);
		ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
		// The purchase intent comes from BillingService and is started for Main's BUY_PRO_VERSION
		// request code.
		assertEquals(BillingService.ACTION_PURCHASE, purchase.intent.getAction());
		// The result reaches Main.onActivityResult, which makes the observer read the state again;
		// nothing was bought, so the buy action stays.
		shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Main.getInstance().hasPayedFor());
		assertTrue(AppListTest.optionsMenu(activity).findItem(R.id.buy_it).isVisible());
		// 101 is not BUY_PRO_VERSION (202), so Main leaves that result to the caller.
		assertFalse(Main.getInstance().onActivityResult(101, Activity.RESULT_OK, null));

		AdView banner = activity.findViewById(R.id.ads);
		// The banner turns visible only when AdLoadedListener sees its ad loaded, so this shows
		// that an ad was requested and loaded, on the settings screen too.
		assertTrue(bannerShown(activity));
		assertTrue(bannerShown(openSettings(activity)));
		controller.pause();
		// iPaused and iDestroyed are private fields of the banner, read to see the activity's
		// pause, resume and destroy reach it.
		assertTrue(ReflectionHelpers.<Boolean>getField(banner, "iPaused"));
		controller.resume();
		assertFalse(ReflectionHelpers.<Boolean>getField(banner, "iPaused"));
		controller.pause().stop().destroy();
		assertTrue(ReflectionHelpers.<Boolean>getField(banner, "iDestroyed"));
	}

	@Test
	public void aPaidPurchaseRemovesTheBuyActionTheAdsAndThePromoCode() {
		MainActivity activity = AppListTest.start();
		activity.onOptionsItemSelected(AppListTest.optionsMenu(activity).findItem(R.id.buy_it));
		// Only a test may make the billing stand-in answer paid.
		Object billing_service = ReflectionHelpers.getField(ReflectionHelpers.getField(Main.getInstance(), "iInAppPurchaseObserver"), "iBillingService");
		// With pro_version in the purchased set, the purchase result makes update see it bought
		// and send ACTION_PRO_VERSION_STATE_CHANGED.
		ReflectionHelpers.<Set<String>>getField(billing_service, "iPurchasedProducts").add("pro_version");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The already open activity must then hide its banner and its buy action.
		assertTrue(Main.getInstance().hasPayedFor());
		assertFalse(bannerShown(activity));
		assertFalse(AppListTest.optionsMenu(activity).findItem(R.id.buy_it).isVisible());

		// A fresh start and settings screen read the paid state from the outset: no banner, a
		// version summary with the pro suffix, and seven taps on it no longer ask for an account.
		PreferencesActivity settings = openSettings(AppListTest.start());
		assertFalse(bannerShown(settings));
		assertEquals("1.0 " + settings.getString(R.string.pro), preference(settings, "app-version").getSummary());
		click(preference(settings, "app-version"), 7);
		assertNull(shadowOf(settings).getLastRequestedPermission());
	}
}
