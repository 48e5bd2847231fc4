/*
 * Robolectric tests that start MainActivity on a simulated device and check the app list through
 * its views, menu and adapter. Before each test, setUpDevice grants storage, makes background
 * loads synchronous and installs a user app, a plain system app and an updated system app. start
 * builds and resumes the activity and drains the main looper. shownLabels drains it again before
 * reading the adapter, because loads and broadcasts post their work there. SettingsTest reuses
 * these static helpers.
 */
package com.briravex.apkexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.utilities.EnhancedArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The list, its refresh, search and selection, from the app's own start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	static PackageInfo install(String package_name, String label, int flags) {
		PackageInfo package_info = new PackageInfo();
		package_info.packageName = package_name;
		package_info.applicationInfo = new ApplicationInfo();
		package_info.applicationInfo.packageName = package_name;
		package_info.applicationInfo.nonLocalizedLabel = label;
		package_info.applicationInfo.flags = flags;
		// The shadow package manager makes the package visible to the app, with nonLocalizedLabel
		// as the label the list shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(package_info);
		return package_info;
	}

	/**
	 * Loads run on the calling thread; the storage permission is granted and three apps are
	 * installed besides this one.
	 */
	static void setUpDevice() {
		// Runnable::run executes each paused AsyncTask inline, so a reload has finished by the
		// time the call that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		install("com.example.user", "User app", 0);
		install("com.example.system", "Plain system app", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.updated", "Updated system app", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
	}

	static List<String> shownLabels(MainActivity activity) {
		// Idling first runs the results posted to the main thread, so the adapter reflects the
		// last load.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) labels.add(adapter.getItem(i).toString());
		return labels;
	}

	/**
	 * AppCompat keeps its own menu, so the test builds one through the activity's own code.
	 */
	static Menu optionsMenu(MainActivity activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * The search action's view in the action bar: it takes the item's id.
	 */
	static SearchView searchView(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getWindow().getDecorView().findViewById(R.id.search);
	}

	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Before
	public void setUp() {
		setUpDevice();
	}

	@Test
	public void listsAppsAfterThePermissionFollowingTheSystemAppSettings() {
		// Denying before the activity starts overrides the grant from setUp, so the first load has
		// to wait for the permission result.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof Main);
		assertEquals(Arrays.asList(), shownLabels(activity));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 201 is Main's storage request code and 0 is PackageManager.PERMISSION_GRANTED, so
		// Main.onRequestPermissionsResult accepts this result.
		activity.onRequestPermissionsResult(201, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		List<String> shown = shownLabels(activity);
		// Besides the installed apps, the list holds one labelled APK Exporter; with both system
		// settings at their default of true, the updated system app shows and the plain one
		// doesn't.
		assertTrue(shown.containsAll(Arrays.asList("User app", "Updated system app", "APK Exporter")));
		assertFalse(shown.contains("Plain system app"));

		// commit writes synchronously, and each start() builds a new activity that reads the
		// changed setting. Example: turning only-if-updated off adds the plain system app; turning
		// show-system-packages off then hides the updated system app as well.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show-system-packages-only-if-updated", false).commit();
		assertTrue(shownLabels(start()).containsAll(Arrays.asList("User app", "Updated system app", "Plain system app")));
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show-system-packages", false).commit();
		shown = shownLabels(start());
		assertTrue(shown.contains("User app"));
		assertFalse(shown.contains("Updated system app"));
	}

	@Test
	public void rowShowsLabelPackageNameIconAndSystemMark() {
		ListView list = start().findViewById(R.id.list);
		// Only rows the list has laid out are its children, so just the visible rows are checked.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String package_name = ((TextView) row.findViewById(R.id.package_name)).getText().toString();
			// The plain system app isn't listed by default, so the updated system app is the only
			// row expected to carry the system mark.
			boolean system = package_name.startsWith("com.example.updated");
			assertEquals(system ? View.VISIBLE : View.GONE, row.findViewById(R.id.system_app).getVisibility());
			assertEquals(View.VISIBLE, row.findViewById(R.id.package_name).getVisibility());
			assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
		}
	}

	@Test
	public void reloadsOnPullAndOnPackageBroadcastsUntilPaused() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		install("com.example.pulled", "Pulled app", 0);
		assertFalse(shownLabels(activity).contains("Pulled app"));
		// The refresh listener is the layout's private mListener field, read by reflection so the
		// test can fire a pull without a touch gesture; the spinner must be off again once the
		// reload ends.
		SwipeRefreshLayout swype = activity.findViewById(R.id.swype);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swype, "mListener")).onRefresh();
		assertTrue(shownLabels(activity).contains("Pulled app"));
		assertFalse(swype.isRefreshing());

		install("com.example.added", "Added app", 0);
		// A package-added broadcast on its own, without a pull, must reload the list while the
		// activity is resumed.
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
		assertTrue(shownLabels(activity).contains("Added app"));

		// After pause, the broadcast must no longer reach the list, so the later install stays
		// unlisted even after the looper is drained.
		controller.pause();
		install("com.example.late", "Late app", 0);
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.late")));
		assertFalse(shownLabels(activity).contains("Late app"));
	}

	@Test
	public void searchFiltersByLabelOrPackageIgnoringCaseUntilBack() {
		// Example for the search: CAM must match the label Camera and, ignoring case, the package
		// name com.example.camera, whose label is Gallery; no other installed label or package
		// contains cam.
		install("com.example.photos", "Camera", 0);
		install("com.example.camera", "Gallery", 0);
		MainActivity activity = start();
		int all = shownLabels(activity).size();
		SearchView search_view = searchView(activity);
		search_view.setIconified(false);
		Menu menu = optionsMenu(activity);
		assertFalse(menu.findItem(R.id.settings).isVisible());
		assertFalse(menu.findItem(R.id.buy_it).isVisible());

		searchView(activity).setQuery("CAM", false);
		assertEquals(Arrays.asList("Camera", "Gallery"), shownLabels(activity));
		searchView(activity).setQuery("nothing like it", false);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_apps).getVisibility());

		// The first back closes the search, restoring the full list, the title and the menu,
		// without finishing the activity.
		activity.onBackPressed();
		assertEquals(all, shownLabels(activity).size());
		assertEquals(activity.getString(R.string.app_name), activity.getTitle());
		assertTrue(optionsMenu(activity).findItem(R.id.settings).isVisible());
		assertFalse(activity.isFinishing());

		searchView(activity).setIconified(false);
		searchView(activity).setQuery("CAM", false);
		assertEquals(2, shownLabels(activity).size());
		searchView(activity).setQuery("", false);
		searchView(activity).setIconified(true);
		assertEquals(all, shownLabels(activity).size());
		assertEquals(activity.getString(R.string.app_name), activity.getTitle());
	}

	@Test
	public void iconTapOrLongPressSelectsAndBackEndsTheSelection() {
		MainActivity activity = start();
		ListView list = activity.findViewById(R.id.list);
		assertFalse(optionsMenu(activity).findItem(R.id.share_apps).isVisible());
		// A tap on row 0's icon starts a selection with that row. Later row taps toggle, so row 1
		// is added and row 0 removed, leaving only item 1.
		list.getChildAt(0).findViewById(R.id.icon).performClick();
		list.getChildAt(1).performClick();
		list.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		EnhancedArrayAdapter adapter = (EnhancedArrayAdapter) list.getAdapter();
		assertEquals(Arrays.asList(adapter.getItem(1)), adapter.getSelection());
		// The selected row's icon must be created from ic_checked, and row 0's dropdown is hidden
		// while selecting.
		assertEquals(R.drawable.ic_checked, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.dropdown).getVisibility());
		Menu menu = optionsMenu(activity);
		assertTrue(menu.findItem(R.id.share_apps).isVisible());
		assertFalse(menu.findItem(R.id.settings).isVisible());

		// Back is consumed twice without finishing, once for the tapped selection and once for the
		// long-press one; only the third back finishes.
		activity.onBackPressed();
		assertFalse(adapter.isSelecting());
		assertFalse(activity.isFinishing());
		list.getChildAt(2).performLongClick();
		assertTrue(adapter.isSelecting());
		activity.onBackPressed();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
