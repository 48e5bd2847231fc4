package com.briravex.apkexporter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briravex.utilities.LogUtilities;

import java.io.File;

/**
 * Deletes the APK copies that earlier shares left in the temporary folder.
 */
public class CleanTemporaryFilesService extends Service {
	private static final String TEMPORARY_FOLDER = "temporary";

	private static File getTemporaryFolder(Context context) {
		File folder = new File(context.getExternalCacheDir(), TEMPORARY_FOLDER);
		folder.mkdirs();
		return folder;
	}

	/**
	 * The copy of a package's APK, in the folder that the FileProvider serves.
	 */
	public static File getTemporaryFile(Context context, String package_name) {
		return new File(getTemporaryFolder(context), package_name + ".apk");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		File[] files = getTemporaryFolder(this).listFiles();
		if (files != null) for (File file : files) {
			if (!file.delete()) LogUtilities.show(this, String.format("Can't delete '%s'", file));
		}
		stopSelf(start_id);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
