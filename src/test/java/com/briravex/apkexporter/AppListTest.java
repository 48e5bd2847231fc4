package com.briravex.apkexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
	static void install(String package_name, String label, int flags) {
		PackageInfo package_info = new PackageInfo();
		package_info.packageName = package_name;
		package_info.applicationInfo = new ApplicationInfo();
		package_info.applicationInfo.packageName = package_name;
		package_info.applicationInfo.nonLocalizedLabel = label;
		package_info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(package_info);
	}

	static List<String> shownPackages(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).toString());
		return names;
	}

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		install("com.example.user", "User app", 0);
		install("com.example.system", "Plain system app", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.updated", "Updated system app", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
	}

	@Test
	public void listsUserAndUpdatedSystemAppsByDefault() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Main);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<String> shown = shownPackages(activity);
		assertTrue(shown.toString(), shown.contains("User app"));
		assertTrue(shown.contains("Updated system app"));
		assertTrue(!shown.contains("Plain system app"));
	}
}
