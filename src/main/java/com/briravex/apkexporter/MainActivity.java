/*
 * Lists installed applications in a swipe-to-refresh list, lets the user search and multi-select
 * them, and shares their package files through a chooser after copying them with a root shell. A
 * background DataLoaderTask reads the installed packages, filters system apps by two preferences
 * and reloads the adapter. loadData lets only one task run at a time, using iDataLoaderTask, which
 * onDataLoaderTaskEnded clears. A broadcast receiver, enabled on resume when Main's runnable check
 * passes and disabled on pause, reloads the list on package changes and refreshes purchase-related
 * UI. Sharing without a connected shell starts a root connector whose granted callback re-enters
 * shareApps with the same items, while iShowingSearchDialog and iSearchText feed each item's
 * filter.
 */
package com.briravex.apkexporter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.SelecteableEnhancedListItem;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener,
		AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, ShellProcess.RootShellProcessConnectorTask.OnRootPermissionsListener {
	/**
	 * Request code for the preferences screen; onActivityResult reloads the list for it, unless
	 * Main consumes the result first.
	 */
	private static final int GLOBAL_SETTINGS_ACTIVITY = 101;
	
	private EnhancedArrayAdapter iAdapter;
	/**
	 * Row whose dropdown opened the context menu; showContextMenu sets it before the menu is
	 * built, and both context-menu callbacks read it.
	 */
	private ApplicationListItem iContextMenuOwner;
	/**
	 * Created with ROOT_REQUIRED, connected on demand by shareApps, and disconnected after each
	 * share and in onDestroy.
	 */
	private ShellProcess iShellProcess;
	private MainActivityBroadcastReceiver iReceiver;
	/**
	 * Running loader, or null when idle; loadData checks it so loads never overlap.
	 */
	private DataLoaderTask iDataLoaderTask = null;
	/**
	 * True while the search view is expanded; it drives menu visibility, back handling and item
	 * filtering.
	 */
	private boolean iShowingSearchDialog = false;
	/**
	 * Lowercased query, or null once search closes; items return it from getFilter.
	 */
	private String iSearchText;
	private SearchView iSearchView = null;
	private InterstitialAd iInterstitialAd = null;
	private AdLoadedListener iAdLoadedListener;
	/**
	 * True between onResume and onPause; onPostExecute attaches the empty view only while visible.
	 */
	private boolean iVisible = false;
	
	@Override
  protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.main_activity);
		iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
		iReceiver = new MainActivityBroadcastReceiver(this);
		iAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.app_listitem });
		((SwipeRefreshLayout) findViewById(R.id.swype)).setOnRefreshListener(this);
		((SwipeRefreshLayout) findViewById(R.id.swype)).setColorSchemeResources(R.color.primary);
		((ListView) findViewById(R.id.list)).setAdapter(iAdapter);
		((ListView) findViewById(R.id.list)).setOnScrollListener(this);
  	StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
  	iAdLoadedListener = new AdLoadedListener(this);
  	iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
	}
  
	@Override
	protected synchronized void onDestroy() {
		iShellProcess.disconnect();
  	AdsUtilities.destroyAds(this);
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the adapter is not
		// reloaded after destruction, and onEnded still clears the task field.
		if (iDataLoaderTask != null) iDataLoaderTask.cancel(true);
		super.onDestroy();
	}
	
  @Override
  protected void onResume() {
    super.onResume();
    iVisible = true;
  	// Runs on every resume because onPause disables the receiver each time.
  	initialize();
  	AdsUtilities.resumeAds(this);
  }
  
	@Override
  protected void onPause() {
  	iVisible = false;
		iReceiver.disable();
  	AdsUtilities.pauseAds(this);
		super.onPause();
  }
  
  private void initialize() {
		// The receiver is enabled only when Main's runnable check passes.
		if (Main.getInstance().checkRunnable(this)) {
			iReceiver.enable();
		}
  }
  
  private MainActivity getActivity() {
  	return this;
  }
  
  @Override
  public void onRequestPermissionsResult(int request_code, String[] requested_permissions, int[] grant_results) {
		// When Main's handler returns true, initialize is retried so the receiver can be enabled.
		if (Main.getInstance().onRequestPermissionsResult(this, request_code, requested_permissions, grant_results)) initialize();
  }
	
  private EnhancedArrayAdapter getAdapter() {
		return iAdapter;
	}
	
	@Override
	public synchronized void onBackPressed() {
    // Back closes search first, then leaves selection mode, and only then leaves the activity.
    if (iShowingSearchDialog) closeSearchView();
    else if (getAdapter().isSelecting()) getAdapter().cancelSelection();
    else super.onBackPressed();
	}
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
  	// The menu is rebuilt on each invalidateOptionsMenu call, so visibility reflects selection and
  	// search state at that moment.
  	boolean is_selecting = getAdapter().isSelecting();
  	boolean display_search_view = iShowingSearchDialog;
    getMenuInflater().inflate(R.menu.main_activity, menu);
		menu.findItem(R.id.share_apps).setVisible(is_selecting && Main.getInstance().isRunnableChecked());
		menu.findItem(R.id.settings).setVisible(!is_selecting && !display_search_view);
		menu.findItem(R.id.buy_it).setVisible(Main.getInstance().canBuyProVersion() && !Main.getInstance().hasPayedFor() && !is_selecting && !display_search_view);
		menu.findItem(R.id.search).setVisible(!iAdapter.isEmpty());
  	// Each rebuild inflates a new SearchView, so its listeners and iconified state are reapplied
  	// here from iShowingSearchDialog.
  	iSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
		iSearchView.setIconified(!display_search_view);
		iSearchView.setIconifiedByDefault(true);
		iSearchView.setOnQueryTextListener(this);
		iSearchView.setOnSearchClickListener(this);
		iSearchView.setOnCloseListener(this);
		return super.onCreateOptionsMenu(menu);
	}
  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// The raw cast relies on the adapter holding only ApplicationListItem rows, as the
			// loader supplies.
			case R.id.share_apps: shareApps((List) getAdapter().getSelection()); break;
			case R.id.settings: openGlobalSettings(); break;
			case R.id.buy_it: buyProVersion(); break;
			default: break;
		}
		// True is returned for every id, including ones not handled.
		return true;
	}
	
	private void showContextMenu(ApplicationListItem item, View view) {
		iContextMenuOwner = item;
		// Registering only around the call ties the menu to this one dropdown view, so rows never
		// get a long-press context menu.
		registerForContextMenu(view);
		view.showContextMenu();
		unregisterForContextMenu(view);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menu_info) {
		getMenuInflater().inflate(R.menu.app_context_menu, menu);
		menu.setHeaderTitle(iContextMenuOwner.toString());
		menu.findItem(R.id.share_app_package).setEnabled(Main.getInstance().isRunnableChecked());
		// Uninstall shows for user apps and for updated system apps; for a system app without
		// updates it is hidden. For updated system apps the title becomes the uninstall-updates
		// text.
		menu.findItem(R.id.uninstall_app).setVisible(! isSystemApplication(iContextMenuOwner.getApplicationInfo()) || isSystemApplicationUpdated(iContextMenuOwner.getApplicationInfo()));
		menu.findItem(R.id.uninstall_app).setTitle(isSystemApplicationUpdated(iContextMenuOwner.getApplicationInfo()) ? R.string.uninstall_updates : R.string.uninstall_app);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		
		// The single item is wrapped in a list so it follows the same path as a multi-selection.
		if (item.getItemId() == R.id.share_app_package) shareApps(Arrays.asList(iContextMenuOwner));
		else if (item.getItemId() == R.id.uninstall_app) iContextMenuOwner.uninstallApp();
		else if (item.getItemId() == R.id.app_info) iContextMenuOwner.showAppInfoActivity();
		else ret = false;
		return ret;
	}
  
  private synchronized void closeSearchView() {
  	if (iSearchView != null) {
  		// Collapse failures are ignored; the field is cleared regardless and onClose still resets
  		// search state.
  		try { iSearchView.onActionViewCollapsed(); } catch (Exception e) {}
  		finally { iSearchView = null; }
  	}
  	onClose();
  }
  
	@Override
	public boolean onQueryTextChange(String text) {
		if (iShowingSearchDialog) {
			// Lowercased to match the lowercased compareable values of each item; the adapter
			// refresh then applies the filter.
			iSearchText = text.toLowerCase();
			getAdapter().notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// Filtering already happens on every change, so submit is left to the SearchView.
		return false;
	}

	@Override
	public boolean onClose() {
		iShowingSearchDialog = false;
		iSearchText = null;
		getAdapter().notifyDataSetChanged();
		setTitle(R.string.app_name);
		invalidateOptionsMenu();
		// False lets the SearchView carry out its own close handling.
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.search) {
			// Clicking the search icon opens search, clears the title and rebuilds the menu.
			iShowingSearchDialog = true;
			setTitle(null);
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onScroll(AbsListView view, int first_visible_item, int visible_items_count, int total_items_count) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scroll_state) {
		// Swipe-to-refresh is re-evaluated only when scrolling stops. It stays on only if row 0 is
		// first and its top is exactly 0; a top of -12 disables it, and so does an empty list with
		// no child view.
		if (scroll_state == SCROLL_STATE_IDLE) {
			boolean enable_swype_to_refresh = false;
			ListView listview = findViewById(R.id.list);
			View first_item_view = listview.getChildAt(0);
			if (first_item_view != null) {
				if ((listview.getFirstVisiblePosition() == 0) && (first_item_view.getTop() == 0)) enable_swype_to_refresh = true;
				else enable_swype_to_refresh = false;
			}
			((SwipeRefreshLayout) findViewById(R.id.swype)).setEnabled(enable_swype_to_refresh);
		}
	}
  
	@Override
	public void onRefresh() {
		loadData();
	}
	
	@Override
	public void onRootPermissionsGranted(ShellProcess shell_process, Object param) {
		// The param is the item list passed to the connector in shareApps, so sharing re-enters
		// with the same items.
		shareApps((List<ApplicationListItem>) param);
	}
  
	@Override
	public void onRootPermissionsDenied(Object param) {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.root_permissions_denied));
		dialog.setTitle(R.string.error);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	/**
	 * Calls made while a load runs are ignored; the menu is rebuilt when a load starts and again
	 * when it ends.
	 */
	private synchronized void loadData() {
		if (iDataLoaderTask == null) {
			AsyncTaskUtilities.execute(iDataLoaderTask = new DataLoaderTask());
			invalidateOptionsMenu();
		}
	}
	
	private synchronized void onDataLoaderTaskEnded(DataLoaderTask task) {
		// Only the current task clears the field, so a stale task ending late cannot drop a newer
		// one; a finishing activity skips the menu rebuild.
		if (iDataLoaderTask == task) {
			iDataLoaderTask = null;
		  if (! isFinishing()) invalidateOptionsMenu();
		}
	}
	
	private class DataLoaderTask extends AsyncTask<Void, Void, List<ApplicationListItem>> {
		private List<ApplicationListItem> doInBackground() {
			List<PackageInfo> packages = null;

			try {
				packages = getBaseContext().getPackageManager().getInstalledPackages(0);
				if (packages != null) {
					List<ApplicationListItem> list;
					// Both preferences are read once per load, so changes apply on the next load.
					boolean show_system_packages = ApplicationPreferences.getBoolean("show-system-packages", ApplicationPreferences.SHOW_SYSTEM_PACKAGES_DEFAULT);
					boolean show_system_packages_only_if_updated = ApplicationPreferences.getBoolean("show-system-packages-only-if-updated", ApplicationPreferences.SHOW_SYSTEM_PACKAGES_ONLY_IF_UPDATED_DEFAULT);

					list = new ArrayList<ApplicationListItem>();
					for (PackageInfo package_info : packages) {
						if ((package_info.applicationInfo == null) || (package_info.applicationInfo.packageName == null)) continue;
						// User apps are always kept. System apps need show_system_packages, and if
						// the only-if-updated preference is also on they also need the updated
						// flag. An un-updated system app with both on is skipped.
						if (! isSystemApplication(package_info.applicationInfo) || (show_system_packages && (isSystemApplicationUpdated(package_info.applicationInfo) || ! show_system_packages_only_if_updated))) {
							list.add(new ApplicationListItem(getActivity(), getAdapter(), package_info.applicationInfo));
						}
					}
					return list;
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			return null;
		}

		@Override
		protected List<ApplicationListItem> doInBackground(Void... params) {
			// Wraps the private worker to log how long the load took.
			long start_time = System.currentTimeMillis();
			List<ApplicationListItem> result = doInBackground();
			LogUtilities.show(this, String.format("Task executed in %d ms", System.currentTimeMillis() - start_time));
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			((SwipeRefreshLayout) findViewById(R.id.swype)).setRefreshing(true);
		}

		/**
		 * Shared by the completion and cancel paths, so the spinner stops and the task field
		 * clears either way.
		 */
		private void onEnded() {
			((SwipeRefreshLayout) findViewById(R.id.swype)).setRefreshing(false);
			onDataLoaderTaskEnded(this);
		}

		@Override
		protected void onPostExecute(List<ApplicationListItem> items) {
			// The list may be null when loading failed.
			getAdapter().reload(items);
			if (iVisible) {
				((ListView) findViewById(R.id.list)).setEmptyView(findViewById(R.id.no_apps));
			}
			onEnded();
		}
		
		@Override
		protected void onCancelled() {
			onEnded();
		}
	}
	
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public MainActivityBroadcastReceiver(Context context) { super(context); }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			// Purchase-state events refresh ads and menu; package events trigger a full reload.
			if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) || InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) setBuyElementsAvailability();
			else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) loadData();
		}

		private void setBuyElementsAvailability() {
			AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
			invalidateOptionsMenu();
		}
		
		@Override
		protected void onEnabled() {
			// Both the purchase UI and the list are refreshed whenever the receiver reports it is
			// enabled.
			setBuyElementsAvailability();
			loadData();
		}
		
		public void enable() {
			IntentFilter intent_filter = new IntentFilter();
			intent_filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			intent_filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			intent_filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			// Package broadcasts carry package: data URIs, and a filter without that scheme would
			// not match them.
			intent_filter.addDataScheme("package");
	    enable(intent_filter, InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED, InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED);
		}
	}
	
	/**
	 * One installed app row. The label is resolved in the constructor, which runs on the loader
	 * thread, and the icon is fetched lazily on first bind.
	 */
	private class ApplicationListItem extends SelecteableEnhancedListItem {
		private boolean iInitialized = false;
		private final ApplicationInfo iApplicationInfo;
		private final String iLabel;
		private final String[] iCompareableValues;
		private Drawable iIcon;
		
		ApplicationListItem(Activity activity, EnhancedArrayAdapter adapter, ApplicationInfo application_info) {
			super(activity, adapter);
			iApplicationInfo = application_info;
			iLabel = PackageManagerUtilities.getApplicationLabel(getBaseContext(), iApplicationInfo.packageName, iApplicationInfo.packageName);
			// The label alone is kept when it equals the package name; otherwise both are kept,
			// lowercased. For example, label "Notes" with package "a.b.notes" gives ["notes",
			// "a.b.notes"].
			if (iLabel.equals(iApplicationInfo.packageName)) iCompareableValues = new String[] { iLabel.toLowerCase() };
			else iCompareableValues = new String[] { iLabel.toLowerCase(), iApplicationInfo.packageName.toLowerCase() };
		}
		
		private void initialize() {
			// The icon is fetched once, on the first bind, and reused on later binds.
			if (! iInitialized) {
				iIcon = PackageManagerUtilities.getApplicationIcon(getBaseContext(), iApplicationInfo.packageName);
				iInitialized = true;
			}
		}
		
		@Override
		public int getLayout() {
			return R.layout.app_listitem;
		}
		
		private void initializeView(View view) {
			// Selected rows show a check mark instead of the icon, and a missing icon falls back
			// to the default symbol.
			if (isSelected()) ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_checked);
			else if (iIcon == null) ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.sym_def_app_icon);
			else ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(iIcon);
			((ImageView) view.findViewById(R.id.icon)).setOnClickListener(this);
			((TextView) view.findViewById(R.id.label)).setText(iLabel);
			((TextView) view.findViewById(R.id.package_name)).setText(iApplicationInfo.packageName);
			((TextView) view.findViewById(R.id.package_name)).setVisibility(iApplicationInfo.packageName.equals(iLabel) ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.system_app).setVisibility(isSystemApplication(iApplicationInfo) ? View.VISIBLE : View.GONE);
			// The dropdown is hidden while selecting because clicks then toggle selection.
			view.findViewById(R.id.dropdown).setVisibility(getAdapter().isSelecting() ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.dropdown).setOnClickListener(this);
		}
		
		@Override
		public void initializeView(Context context, View view, int position) {
			// The base binding runs first, before the icon load and the row-specific setup.
			super.initializeView(context, view, position);
			initialize();
			initializeView(view);
		}

		@Override
		public boolean onLongClick(View view) {
			return onLongClick();
		}

		@Override
		public void onClick(View view) {
			// In selection mode any click toggles selection. Otherwise, tapping the icon starts
			// selection with this row, and the dropdown opens the context menu.
			if (getAdapter().isSelecting()) setSelected(! isSelected());
			else if (view.getId() == R.id.icon) setSelected(true);
			else if (view.getId() == R.id.dropdown) showContextMenu(this, view);
		}
		
		@Override
		protected String getFilter() {
			// A null filter when search is closed lets every row show.
			return iShowingSearchDialog ? iSearchText : null;
		}
		
		@Override
		protected String[] getCompareableValues() {
			return iCompareableValues;
		}
		
		public ApplicationInfo getApplicationInfo() {
			return iApplicationInfo;
		}
		
		// Copies the installed package into a temporary file through the root shell
		public File getShareableFile() {
			// The copy needs a connected shell. The temp file is returned only if cp reports
			// success with no error output; otherwise it is deleted and null is returned.
			File temp_file = CleanTemporaryFilesService.getTemporaryFile(getBaseContext(), iApplicationInfo.packageName);
			if (iShellProcess.isConnected()) {
				ShellProcess.ShellProcessExecutor shell_process_executor = iShellProcess.getShellProcessExecutor();
				if ((shell_process_executor != null) && (shell_process_executor.execute(String.format("cp -f %s %s", PackageManagerUtilities.getPackageInstalledLocation(getBaseContext(), iApplicationInfo.packageName), temp_file.getPath())))) {
					if (shell_process_executor.getErrorOutput() == null) return temp_file;
				}
			}
			temp_file.delete();
			return null;
		}
		
		public void uninstallApp() {
			try {
				PackageManagerUtilities.uninstallPackage(getActivity(), iApplicationInfo.packageName);
			} catch (Exception e) {
				LogUtilities.show(this, e);
				Toast.makeText(getBaseContext(), R.string.cant_complete_requested_operation, Toast.LENGTH_SHORT).show();
			}
		}
		
		public void showAppInfoActivity() {
			try {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// The package: URI tells the settings screen which app to show.
				intent.setData(Uri.parse(String.format("package:%s", iApplicationInfo.packageName)));
				MainActivity.this.startActivity(intent);
			} catch (Exception e) {
				LogUtilities.show(this, e);
				Toast.makeText(getBaseContext(), R.string.cant_complete_requested_operation, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public String toString() {
			return iLabel;
		}
	}
	
	/**
	 * With a connected shell it copies each item, stopping at the first failed copy. Any copy or
	 * chooser failure shows a toast and deletes the copies made so far. Without a connection and
	 * with no attempt running, it starts the root connector carrying the items; while connecting
	 * it does nothing.
	 */
	public void shareApps(List<ApplicationListItem> selected_items) {
		if (iShellProcess.isConnected()) {
			boolean success = false;
			boolean can_share_files = true;
			List<File> files = new ArrayList<File>();
			List<String> names = new ArrayList<String>();
			File file;
			for(ApplicationListItem item : selected_items) {
				if ((file = item.getShareableFile()) == null) {
					can_share_files = false;
					break;
				}
				files.add(file);
				names.add(item.toString());
			}
			if (can_share_files) success = shareFiles(files, names);
			if (! success) {
				Toast.makeText(getBaseContext(), R.string.cant_complete_requested_operation, Toast.LENGTH_LONG).show();
				for (File deletable_file : files) deletable_file.delete();
			}
			// Disconnecting after each share means the next share connects again.
			if (iShellProcess.isConnected()) iShellProcess.disconnect();
		} else if (! iShellProcess.isConnecting()) {
			ShellProcess.RootShellProcessConnectorTask.start(iShellProcess, getActivity(), selected_items);
		}
	}
	
	public boolean shareFiles(List<File> files, List<String> names) {
		try {
			// One file uses SEND with a single stream Uri; more use SEND_MULTIPLE with a Uri list.
			// Three files give SEND_MULTIPLE, and the subject uses the plural form for 3.
			final Intent intent = new Intent(files.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
			intent.setType("application/zip");
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getQuantityString(R.plurals.share_app_package_subject, files.size(), files.size()));
			intent.putExtra(Intent.EXTRA_TEXT, getResources().getQuantityString(R.plurals.share_app_package_body, files.size(), StringUtilities.join(names, "\n")));
			if (files.size() == 1) {
				intent.putExtra(Intent.EXTRA_STREAM, Main.getUriFromFile(this, files.get(0)));
			} else {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for(File file : files) uris.add(Main.getUriFromFile(this, file));
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			// The read grant lets the chosen app open the file Uris.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			getActivity().startActivity(Intent.createChooser(intent, getBaseContext().getString(R.string.share_with)));
			// True means the chooser was started, not that sharing finished.
			return true;
		} catch (Exception e) {
			LogUtilities.show(this, e);
			return false;
		}
	}
	
	private boolean isSystemApplication(ApplicationInfo application_info) {
		// Mask test: true only when the FLAG_SYSTEM bit is set.
		return ((application_info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
	}
	
	private boolean isSystemApplicationUpdated(ApplicationInfo application_info) {
		// True only when the system app has an installed update.
		return ((application_info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
	}
	
	private void buyProVersion() {
		Main.getInstance().buyProVersion(this);
	}
	
	private void openGlobalSettings() {
  	AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdListener() {
  		@Override
			public void onAdClosed() {
        // Preferences open from the ad listener's close callback, with the request code that later
        // triggers a reload.
        startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), GLOBAL_SETTINGS_ACTIVITY);
  		}
  	});
	}
	
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent intent) {
		// Main sees every result first; when it returns true, no local handling follows.
		if (Main.getInstance().onActivityResult(request_code, result_code, intent)) return;
		switch (request_code) {
			case GLOBAL_SETTINGS_ACTIVITY: loadData(); break;
			default: break;
		}
	}
}
