/*
 * Watches a folder tree by giving each folder its own FileObserver, since one FileObserver doesn't
 * cover subfolders. startWatching walks the tree from the root path and starts an inner observer
 * per folder, keyed by path in mObservers. Each inner observer turns its relative event path into
 * a full one and calls the abstract onEvent of the enclosing object. Subclasses can add or remove
 * mObservers entries as folders appear or go, and stopWatching stops them all and drops the map.
 */
package com.dradenix.ase.filewatcher;

import android.os.FileObserver;
import android.util.Log;

import com.dradenix.ase.common.IOHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * Monitor a directory and sub directories for changes ( create, delete etc )
 *
 */
public abstract class RecursiveFileObserver extends FileObserver {

    /**
     * A mask of change events only, for the two-argument constructor; the one-argument constructor
     * uses ALL_EVENTS.
     */
    public static int CHANGES_ONLY = CLOSE_WRITE | MOVE_SELF | MOVED_TO | MOVED_FROM | DELETE | CREATE
                                     | MOVE_SELF;
    public static final String TAG = "RecursiveFileObserver";

    int mMask;
    String mPath;
    HashMap<String, SingleFileObserver> mObservers;

  public RecursiveFileObserver(String path)
  {
      this(path, ALL_EVENTS);
  }

  public RecursiveFileObserver(String path, int mask)
  {
      super(path, mask);
      mPath = path;
      mMask = mask;
  }

    @Override
    public void startWatching() {
        // A second call while watching does nothing, so observers aren't duplicated; after
        // stopWatching the tree is walked again.
        if (mObservers != null) return;
        mObservers = new HashMap<String, SingleFileObserver>();
        Stack<String> stack = new Stack<String>();
        Log.d(TAG, "added path " + mPath);
        stack.push(mPath);
        while (!stack.isEmpty()) {
            String parent = String.valueOf(stack.pop());
            // Each folder is stored before its children are listed, so the root is watched too;
            // the observers start only after the walk ends.
            mObservers.put(parent, new SingleFileObserver(parent, mMask));
            File path = new File(parent);
            File[] files = path.listFiles(IOHelper.filter);
            if (files == null) continue;
            for (File f : files) {
                if (f.isDirectory()) {
                    stack.push(f.getPath());
                    Log.d(TAG, "added path " + f.getPath());
                }
            }
        }

        Iterator<SingleFileObserver> it = mObservers.values().iterator();
        while (it.hasNext()) {
            SingleFileObserver sfo = it.next();
            sfo.startWatching();
        }
    }

    @Override
    public void stopWatching() {
        if (mObservers == null) return;

        Iterator<SingleFileObserver> it = mObservers.values().iterator();
        while (it.hasNext()) {
            SingleFileObserver sfo = it.next();
            sfo.stopWatching();
        }
        mObservers.clear();
        // Dropping the map lets a later startWatching rebuild it from the current tree.
        mObservers = null;
    }

  /**
   * Non-static, so each instance reports to the enclosing observer's onEvent.
   */
  class SingleFileObserver extends FileObserver
  {
    String mPath;

    public SingleFileObserver(String path)
    {
      this(path, ALL_EVENTS);
      mPath = path;
    }

    public SingleFileObserver(String path, int mask)
    {
      super(path, mask);
      mPath = path;
      // mMask here is the enclosing observer's field, since this class declares none.
      mMask = mask;
    }

    @Override
    public void onEvent(int event, String path)
    {
      // The event path is relative to this folder; joining it gives the full path passed to the
      // outer onEvent. An event about the folder itself has no path and reports the folder.
      String newPath = path == null ? mPath : mPath + "/" + path;
      RecursiveFileObserver.this.onEvent(event, newPath);
    }
  }
}
