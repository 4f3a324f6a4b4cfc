/*
 * Holds, in static fields, the paths the watcher shares: the app's private files folder, the
 * watched folder under external storage, and the file holding the saved path-to-timestamp map.
 * initialize fills them and must run before any getter, which otherwise returns null. Folder and
 * file names come from string resources joined with "/".
 */
package com.dradenix.ase.filewatcher;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dradenix.ase.R;

import java.io.File;
import java.io.IOException;

public class ObserverServiceHelper {
    private final static String TAG = ObserverServiceHelper.class.getCanonicalName();

    private static Context mContext;
    private static ObserverServiceHelper mInstance;
    private static String mFlattenFileMapPath;
    private static String mExternalStorage;
    private static String mWatchedPath;
    private static String mAppfolder;


    public static void initialize(Context context){
        mContext = context;
        mInstance = new ObserverServiceHelper(context);
        mAppfolder = mContext.getFilesDir().getAbsolutePath();
        setUpAppFolder(mAppfolder);
        mExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        mWatchedPath = mExternalStorage + "/" + context.getResources().getString(R.string.watch_folder);
        mFlattenFileMapPath = mAppfolder + "/" + context.getResources().getString(R.string.flatten_file);
    }

    /**
     * Creates a bare instance on first use, keeping the application context; initialize later
     * replaces it and sets the paths.
     */
    public static ObserverServiceHelper getInstance(Context context){
        if (mInstance == null)
            mInstance = new ObserverServiceHelper(context.getApplicationContext());
        return mInstance;
    }

    private ObserverServiceHelper(Context context) {
        mContext = context;
    }

    public static String getFlattenFilePath(){
        return mFlattenFileMapPath;
    }

    public static String getMonitoredPath() { return mWatchedPath; }

    public static String getExternalStorage(){
        return mExternalStorage;
    }

    /**
     * Only when the folder doesn't exist yet, it makes it with a single-level mkdir plus an empty
     * .nomedia file, which tells the Android media scanner to skip the folder; a failure to create
     * that file is only logged. The path is recorded either way.
     */
    public static void setUpAppFolder(String path) {
        File data_directory = new File(path);

        if (!data_directory.exists()) {
            data_directory.mkdir();
            File noMedia = new File(data_directory, ".nomedia");

            try {
                noMedia.createNewFile();
                Log.i("CACHE", "Cache created");
            } catch (IOException e) {
                Log.i("CACHE", "Couldn't create .nomedia file");
                e.printStackTrace();
            }
        }

        mAppfolder = path;
    }

    public static String getAppFolder() {
        return mAppfolder;
    }
}
