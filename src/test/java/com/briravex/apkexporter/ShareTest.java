/*
 * Robolectric tests that drive MainActivity through its list rows, options menu and row menu, then
 * check the chooser intents it starts, the copies it leaves in the temporary folder, the cleanup
 * service and the shell executor. Helpers install fake packages backed by small zip files, select
 * rows by their package-name text and read shared content back through the FileProvider. setUp
 * registers that provider afresh for each test so its URIs resolve into that test's folders. After
 * each tap, the main looper is idled so that posted work ends before anything is asserted.
 */
package com.briravex.apkexporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.utilities.ShellProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sharing APKs through the root shell, the row menu, the temporary files and the shell itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * A fresh folder for each test, which JUnit deletes afterwards, so APKs from one test never
	 * reach another.
	 */
	@Rule
	public TemporaryFolder iFolder = new TemporaryFolder();
	/**
	 * The application context, set in setUp and used to resolve content URIs and temporary-file
	 * paths.
	 */
	private Context iContext;

	/**
	 * Writes a zip whose single AndroidManifest.xml entry holds the package name, so each fake APK
	 * has distinct bytes and a shared copy can be matched to its source.
	 */
	private File installWithApk(String package_name, String label, int flags) throws Exception {
		File apk = iFolder.newFile(package_name + ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(package_name.getBytes());
		}
		// Shares are copied from sourceDir, so pointing it at the zip lets the tests compare
		// shared bytes with this file.
		AppListTest.install(package_name, label, flags).applicationInfo.sourceDir = apk.getPath();
		return apk;
	}

	/**
	 * Searches only the rows the ListView has laid out as children, matching on the package-name
	 * text; a missing row fails the test with the package name as its message.
	 */
	private static View row(MainActivity activity, String package_name) {
		ListView list = activity.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.package_name)).getText().toString().equals(package_name)) return list.getChildAt(i);
		}
		throw new AssertionError(package_name);
	}

	/**
	 * Tapping a row's icon toggles its selection, and the selection persists between shares. The
	 * first idle applies the taps before the share item is chosen; the second lets the copying
	 * finish and the chooser start.
	 */
	private static void share(MainActivity activity, String... package_names) {
		for (String package_name : package_names) row(activity, package_name).findViewById(R.id.icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onOptionsItemSelected(AppListTest.optionsMenu(activity).findItem(R.id.share_apps));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the whole shared stream through the content resolver, and so through the FileProvider
	 * registered in setUp.
	 */
	private byte[] read(Uri uri) throws Exception {
		try (InputStream stream = iContext.getContentResolver().openInputStream(uri)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			stream.transferTo(bytes);
			return bytes.toByteArray();
		}
	}

	/**
	 * The path where the app keeps its copy of a package; the tests check whether a copy was made
	 * or removed by whether this file exists.
	 */
	private File temporaryFile(String package_name) {
		return CleanTemporaryFilesService.getTemporaryFile(iContext, package_name);
	}

	@Before
	public void setUp() {
		AppListTest.setUpDevice();
		iContext = RuntimeEnvironment.getApplication();
		// FileProvider keeps its roots across tests, each of which has its own folders.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// GET_META_DATA is passed so the provider info carries the meta-data the FileProvider
		// reads its paths from.
		Robolectric.buildContentProvider(FileProvider.class).create(iContext.getPackageManager().resolveContentProvider("com.briravex.apkexporter.fileprovider", PackageManager.GET_META_DATA));
	}

	@Test
	public void sharesCopiesOfTheSelectedApksThroughTheRootShell() throws Exception {
		File user_apk = installWithApk("com.example.one", "One", 0);
		File other_apk = installWithApk("com.example.two", "Two", 0);
		MainActivity activity = AppListTest.start();
		share(activity, "com.example.one");
		// The send intent arrives wrapped in a chooser, with the real intent in EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("application/zip", intent.getType());
		assertEquals("1 app package", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("The app package of:\nOne", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertArrayEquals(Files.readAllBytes(user_apk.toPath()), read(intent.getParcelableExtra(Intent.EXTRA_STREAM)));
		// A successful share leaves its copy in place so that the receiving app can still read it.
		assertTrue(temporaryFile("com.example.one").exists());

		// The selection stays after a share: one more tap adds the second app.
		share(activity, "com.example.two");
		intent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With two apps selected, the action becomes SEND_MULTIPLE and the subject and text use
		// the plural. The URIs follow the order of the labels in the text.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
		assertEquals("2 app packages", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("The app packages of:\nOne\nTwo", intent.getStringExtra(Intent.EXTRA_TEXT));
		ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(Files.readAllBytes(user_apk.toPath()), read(uris.get(0)));
		assertArrayEquals(Files.readAllBytes(other_apk.toPath()), read(uris.get(1)));
	}

	@Test
	public void aFailedCopyToastsAndLeavesNoCopies() throws Exception {
		installWithApk("com.example.one", "One", 0);
		// The source of this package does not exist, so copying it fails.
		AppListTest.install("com.example.zbroken", "Broken", 0).applicationInfo.sourceDir = "/nonexistent/base.apk";
		MainActivity activity = AppListTest.start();
		share(activity, "com.example.one", "com.example.zbroken");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.cant_complete_requested_operation), ShadowToast.getTextOfLatestToast());
		// The copy of the working app is also gone, so one failure removes every copy in the
		// batch, and no chooser is started.
		assertFalse(temporaryFile("com.example.one").exists());
		assertFalse(temporaryFile("com.example.zbroken").exists());
	}

	@Test
	public void refusedRootShowsTheErrorDialog() {
		MainActivity activity = AppListTest.start();
		// Overriding connect to return false stands for a refused root request without starting
		// any shell.
		ShellProcess refused_shell = new ShellProcess(activity, ShellProcess.RootMode.ROOT_REQUIRED) {
			@Override
			public synchronized boolean connect() {
				return false;
			}
		};
		ShellProcess.RootShellProcessConnectorTask.start(refused_shell, activity, null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.root_permissions_denied), shadowOf(dialog).getMessage());
	}

	/**
	 * Tapping the dropdown opens a context menu that the activity's window holds in its
	 * mContextMenu field, read here by reflection.
	 */
	private static Menu openRowMenu(MainActivity activity, String package_name) {
		row(activity, package_name).findViewById(R.id.dropdown).performClick();
		return ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
	}

	@Test
	public void rowMenuSharesUninstallsAndShowsAppInfo() throws Exception {
		installWithApk("com.example.one", "One", 0);
		MainActivity activity = AppListTest.start();
		Menu menu = openRowMenu(activity, "com.example.one");
		assertEquals("One", ReflectionHelpers.callInstanceMethod(menu, "getHeaderTitle").toString());
		assertTrue(menu.findItem(R.id.uninstall_app).isVisible());
		assertEquals(activity.getString(R.string.uninstall_app), menu.findItem(R.id.uninstall_app).getTitle());
		menu.performIdentifierAction(R.id.uninstall_app, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:com.example.one", intent.getDataString());
		openRowMenu(activity, "com.example.one").performIdentifierAction(R.id.app_info, 0);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
		assertEquals("package:com.example.one", intent.getDataString());
		openRowMenu(activity, "com.example.one").performIdentifierAction(R.id.share_app_package, 0);
		shadowOf(Looper.getMainLooper()).idle();
		intent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, intent.getAction());

		// For an updated package, the uninstall item reads "uninstall updates" instead.
		assertEquals(activity.getString(R.string.uninstall_updates), openRowMenu(activity, "com.example.updated").findItem(R.id.uninstall_app).getTitle());
		// With this preference off, system packages are listed even when not updated. A new
		// activity then shows com.example.system, whose uninstall item is hidden.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show-system-packages-only-if-updated", false).commit();
		MainActivity all = AppListTest.start();
		assertFalse(openRowMenu(all, "com.example.system").findItem(R.id.uninstall_app).isVisible());
	}

	@Test
	public void theServiceStartedByMainDeletesLeftCopies() throws Exception {
		// The cleanup service is already queued as a started service when the test begins.
		assertEquals(new ComponentName(iContext, CleanTemporaryFilesService.class), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
		File left = temporaryFile("com.example.left");
		assertTrue(left.createNewFile());
		// Flags 0 and start ID 1 run one plain start command, which deletes any copy left behind.
		Robolectric.buildService(CleanTemporaryFilesService.class).create().startCommand(0, 1);
		assertFalse(left.exists());
	}

	@Test
	public void shellRunsBatchesAndKeepsStdoutAndStderrApart() {
		ShellProcess shell = new ShellProcess(iContext, ShellProcess.RootMode.ROOT_NOT_NEEDED);
		assertTrue(shell.connect());
		assertFalse(shell.isRoot());
		ShellProcess.ShellProcessExecutor executor = shell.getShellProcessExecutor();
		// The blank line from a bare echo is absent from the output. Lines are joined with single
		// newlines and carry no trailing newline, and stderr is collected separately from stdout.
		assertTrue(executor.execute(new String[] { "echo one", "echo", "echo two >&2", "printf three" }));
		assertEquals("one\nthree", executor.getStandardOutput());
		assertEquals("two", executor.getErrorOutput());
		// Non-ASCII text survives the round trip through the shell unchanged.
		assertTrue(executor.execute("echo caf\u00e9 \u0444\u0430\u0439\u043b"));
		assertEquals("caf\u00e9 \u0444\u0430\u0439\u043b", executor.getStandardOutput());
		// A command with no output yields null, not an empty string, for both streams.
		assertTrue(executor.execute(Arrays.asList("true")));
		assertNull(executor.getStandardOutput());
		assertNull(executor.getErrorOutput());
		shell.disconnect();
		// Once disconnected, the executor refuses further commands by returning false.
		assertFalse(executor.execute("echo late"));

		// Under the test runner, a root-required shell connects and reports root.
		ShellProcess root_shell = new ShellProcess(iContext, ShellProcess.RootMode.ROOT_REQUIRED);
		assertTrue(root_shell.connect());
		assertTrue(root_shell.isRoot());
		root_shell.disconnect();
		assertFalse(root_shell.isConnected());
	}
}
