package com.dradenix.ase.pool;

import android.content.Context;
import android.util.Log;

import com.dradenix.ase.R;
import com.dradenix.ase.common.IOHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static holder of the core service's paths, of the map of indexed files (path -> time indexed)
 * that ObserverService reads back, and of the hashes of the cached texts. initialize must run
 * before any other call.
 */
public class CoreServiceHelper {
	private static final String TAG = CoreServiceHelper.class.getCanonicalName();

	private static String mIndexFilePath;
	private static String mCacheTextFolder;
	private static String mFlattenFilePath;
	private static ConcurrentHashMap<String, Long> mFileMap = new ConcurrentHashMap<String, Long>();
	private static Set<String> mHashes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Sets the paths under the app's files folder, creates the cache folder, loads the saved map
	 * and collects the hashes of the cached texts.
	 */
	@SuppressWarnings("unchecked")
	public static void initialize(Context context) {
		String appFolder = context.getFilesDir().getAbsolutePath() + "/";
		mIndexFilePath = appFolder + context.getResources().getString(R.string.index_file);
		mCacheTextFolder = appFolder + context.getResources().getString(R.string.pdfcache_folder) + "/";
		mFlattenFilePath = appFolder + context.getResources().getString(R.string.flatten_file);
		File cache = new File(mCacheTextFolder);
		cache.mkdirs();

		mFileMap = new ConcurrentHashMap<String, Long>();
		try (FileInputStream fis = new FileInputStream(mFlattenFilePath);
			 ObjectInputStream ois = new ObjectInputStream(fis)) {
			mFileMap = (ConcurrentHashMap<String, Long>) ois.readObject();
		} catch (Exception e) {
			Log.d(TAG, "no saved map: " + e);
		}

		mHashes.clear();
		File[] cached = cache.listFiles(IOHelper.cachefilter);
		if (cached != null) {
			for (File f : cached) {
				if (f.isFile())
					mHashes.add(f.getName().substring(0, f.getName().length() - IOHelper.cachetextExt.length()));
			}
		}
	}

	public static String getIndexFilePath() {
		return mIndexFilePath;
	}

	/**
	 * Ends with "/", so a hash and ".ch" can be appended directly.
	 */
	public static String getCacheTextFolder() {
		return mCacheTextFolder;
	}

	public static void addtoMap(String path, long time) {
		mFileMap.put(path, time);
	}

	public static void deleteFromMap(String path) {
		mFileMap.remove(path);
	}

	public static void clearMap() {
		mFileMap.clear();
	}

	/**
	 * Writes the map where ObserverService reads it back.
	 */
	public static synchronized void saveMap() {
		try (FileOutputStream fos = new FileOutputStream(mFlattenFilePath);
			 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(mFileMap);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	public static void addToHash(String hash) {
		mHashes.add(hash);
	}

	public static boolean checkHashExist(long hash) {
		return mHashes.contains(String.valueOf(hash));
	}
}
