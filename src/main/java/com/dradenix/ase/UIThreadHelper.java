/*
 * Keeps a context and builds paths under the app's private files directory for an index file and a
 * cache folder; init must run before the getter.
 */
package com.dradenix.ase;

import android.content.Context;

public class UIThreadHelper{

    private static Context mContext;
    private static String mAppfolder,mIndexFolder,mCacheTextFolder;

    public static void init(Context context){
        mContext = context;
        mAppfolder = mContext.getFilesDir().getAbsolutePath()+"/";
        mIndexFolder = mAppfolder+mContext.getResources().getString(R.string.index_file);
        mCacheTextFolder = mAppfolder+mContext.getResources().getString(R.string.pdfcache_folder)+"/";
    }
    
    /**
     * Returns null before init has run; the path ends with a slash.
     */
    public static String getCacheTextFolder(){
        return mCacheTextFolder;
    }
}
