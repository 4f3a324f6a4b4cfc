/*
 * Keeps an index held by the core service in step with a watched folder tree on external storage
 * by sending it batches of path-to-operation requests. Each start command runs a background pass
 * that, unless a fresh start is asked for, loads the saved path-to-timestamp map and marks
 * vanished paths for deletion. The pass then walks the tree to mark new or changed files and sends
 * the batch. The same command installs a recursive folder observer whose events add index, update
 * or delete entries to the shared mOperation map and schedule one delayed send. mOperation is used
 * by the walk thread, observer threads and the main-thread handler, so changes to it and each send
 * happen under the service's lock.
 */
package com.dradenix.ase.filewatcher;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dradenix.ase.common.IOHelper;
import com.dradenix.ase.common.ServiceConstant;
import com.dradenix.ase.pool.CoreService;
import com.dradenix.ase.pool.ICoreService;
import com.dradenix.ase.pool.MyMap;
import com.dradenix.ase.pool.Runnable.TaskRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class ObserverService extends Service{

    /**
     * Path to last-modified time as read from the saved file; null until a load succeeds or
     * ScanMap creates an empty one.
     */
    public ConcurrentHashMap<String, Long> mFileMap;
    /**
     * Pending requests keyed by path with an operation code as value; a later change to the same
     * path replaces the earlier code, so a create then a modify in one batch is sent as an update.
     * Cleared after each successful send.
     */
    public HashMap<String, Integer> mOperation;

    /**
     * Proxy to the core service, set once the binding connects and null before that or after a
     * disconnect.
     */
    private ICoreService mService = null;
    private static final String TAG = ObserverService.class.getCanonicalName();
    /**
     * Delay in milliseconds between the first queued change and its send: 1 * 1000 = 1000.
     */
    private static final int POSTDELAY_COMMIT_TIME = 1*1000;
    /**
     * True while a delayed send is posted and not yet run, so further changes join that batch
     * instead of posting another.
     */
    private boolean mScheduledRequest;

    private Context mContext;
    private String mMonitoredFile;
    private RecursiveFileObserver mObserver;
    /**
     * Created in onCreate on the main thread, so the delayed sends posted to it run there.
     */
    private Handler mServiceHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){
        Log.d(TAG, "ObserverService Created");
        // Must come before the path lookup below, since the helper's paths are set only by
        // initialize.
        ObserverServiceHelper.initialize(this);
        mContext = this;
        mOperation = new HashMap<String, Integer>();
        mServiceHandler = new Handler();
        mMonitoredFile = ObserverServiceHelper.getMonitoredPath();
        mScheduledRequest = false;
        // Binding completes asynchronously, so mService stays null until onServiceConnected runs.
        bind2Core();
    }


    /**
     * The walk and the send run on a new thread to keep the file system pass off the main thread;
     * processMap must finish before sendRequest so the batch holds the pass's results.
     */
    private void scan(final boolean newRequest){
        Runnable task = new Runnable() {
            public void run() {
                processMap(newRequest);
                sendRequest();
            }

        };

        new Thread(task).start();
    }


    private void bind2Core(){
        Intent i = new Intent(this, CoreService.class);
        // BIND_AUTO_CREATE starts the core service if it isn't running; the connection result
        // arrives on mServiceConn.
        bindService(i, mServiceConn, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "ObserverService -- onStartCommand()");
        boolean newrequest = false;
        // A restart under START_STICKY may bring a null intent; that case and a missing extra both
        // count as an incremental pass.
        if (intent != null && intent.getExtras() != null) {
            newrequest = intent.getExtras().getBoolean(ServiceConstant.OBSERVER_SRV_NEW);
            if (newrequest)
                Log.d(TAG,"ObserverService -- remove old file and start from the scratch");
        }
        scan(newrequest);
        //trigger a new request if asked for a fresh start
        if (newrequest) {
            requestNew();
        }

        // A later start command replaces the observer, so the earlier one stops watching first.
        if (mObserver != null)
            mObserver.stopWatching();
        // The one-argument constructor watches with ALL_EVENTS, and each event arrives with the
        // full path built by the per-folder observer.
        mObserver = new RecursiveFileObserver(this.mMonitoredFile)
        {
            public void onEvent(int event, String file)
            {
                // Events may arrive on other threads than the folder walk and the send, so
                // mOperation changes only under the service's lock.
                synchronized (ObserverService.this) {
                    // A deleted or moved-away path no longer exists, so it is neither a directory nor
                    // a file and falls to the last branch.
                    File f = new File(file);
                    if (f.isDirectory()) {
                        // Adding an observer for a new folder keeps the tree watched without a
                        // restart; storing it in mObservers lets a later delete stop it.
                        if ( (FileObserver.CREATE & event) != 0 ) {
                            Log.d(TAG, "######## create folder " + file);
                            RecursiveFileObserver.SingleFileObserver sfo = new RecursiveFileObserver.SingleFileObserver(file, mMask);
                            sfo.startWatching();
                            mObservers.put(file, sfo);
                        }
                        if ( (FileObserver.MODIFY & event) != 0 ) {
                            RecursiveFileObserver.SingleFileObserver sfo = new RecursiveFileObserver.SingleFileObserver(file, mMask);
                            sfo.startWatching();
                            mObservers.put(file, sfo);
                        }
                        if ( (FileObserver.MOVED_FROM & event) != 0 ) {
                            RecursiveFileObserver.SingleFileObserver sfo = mObservers.get(file);
                            sfo.stopWatching();
                            mObservers.remove(file);
                        }
                        if ( (FileObserver.MOVED_TO & event) != 0 ){
                            RecursiveFileObserver.SingleFileObserver sfo = new RecursiveFileObserver.SingleFileObserver(file, mMask);
                            sfo.startWatching();
                            mObservers.put(file, sfo);
                        }
                        if ( ((FileObserver.CREATE | FileObserver.MOVED_TO) & event) != 0 ) {
                            // What the folder got before its observer started raised no event, so
                            // its entries are reported as created now.
                            File[] children = f.listFiles(IOHelper.filter);
                            // listFiles gives null for an unreadable folder. Otherwise each child
                            // folder is passed as a create in turn, so the recursion reaches the
                            // whole new subtree and queues each supported file in it for indexing.
                            if (children != null)
                                for (File child : children)
                                    onEvent(FileObserver.CREATE, child.getPath());
                        }
                    } else if (f.isFile() && IOHelper.isFormatSupported(file) != IOHelper.fileType.UNSUPPORTED) {
                        // Created or moved-in files are queued for indexing, modified ones for
                        // update, and each change calls ScheduleARequestIfNotYet so a burst of
                        // events leaves as one batch.
                        if ( (FileObserver.CREATE & event) != 0 ) {
                            Log.d(TAG, "++++++ created file " + file);
                            mOperation.put(f.getAbsolutePath(), TaskRunnable.REQUEST_INDEX);
                            ScheduleARequestIfNotYet();
                        }
                        if ( (FileObserver.MODIFY & event) != 0 ) {
                            mOperation.put(f.getAbsolutePath(), TaskRunnable.REQUEST_UPDATE);
                            ScheduleARequestIfNotYet();
                        }
                        if ( (FileObserver.MOVED_FROM & event) != 0 ) {
                            mOperation.put(f.getAbsolutePath(), TaskRunnable.REQUEST_DELETE);
                            ScheduleARequestIfNotYet();
                        }
                        if ( (FileObserver.MOVED_TO & event) != 0 ) {
                            mOperation.put(f.getAbsolutePath(), TaskRunnable.REQUEST_INDEX);
                            ScheduleARequestIfNotYet();
                        }
                    } else {
                        if ( ((FileObserver.DELETE | FileObserver.MOVED_FROM) & event) != 0 ) {
                            // A deleted or moved-away path that has an observer was a watched folder.
                            // Otherwise it is treated as a file, and since it can't be checked on disk,
                            // only its name decides whether it is supported.
                            if (mObservers.containsKey(file)) {
                                Log.d(TAG, "====== delete folder " + file);
                                RecursiveFileObserver.SingleFileObserver sfo = mObservers.get(file);
                                sfo.stopWatching();
                                mObservers.remove(file);
                            } else { //we're deleting a file
                                if (IOHelper.isFormatSupported(file) != IOHelper.fileType.UNSUPPORTED) {
                                    Log.d(TAG, "----- deleted file " + file);
                                    mOperation.put(f.getAbsolutePath(), TaskRunnable.REQUEST_DELETE);
                                    ScheduleARequestIfNotYet();
                                }
                            }
                        }
                    }
                }
            }
        };

        mObserver.startWatching();

        // START_STICKY asks the system to restart the service after it is killed, and that restart
        // runs onStartCommand again as an incremental pass.
        return Service.START_STICKY;
    }


    @Override
    public void onDestroy()
    {
        // Stopping the recursive observer stops each per-folder observer; unbinding releases the
        // core service.
        mObserver.stopWatching ();
        unbindService(mServiceConn);
        Log.d(TAG, "CoreService Destroyed");
        super.onDestroy();
    }

    /**
     * Synchronized so the operations it queues don't interleave with event handling or a send. On
     * a fresh start the saved map isn't read, so unless an earlier pass in this service left one
     * in memory, ScanMap works from an empty map and queues every file for indexing.
     */
    private synchronized void processMap(boolean newRequest){
        if (!newRequest) {
            loadMap(ObserverServiceHelper.getFlattenFilePath());
            verifyMap();
        }
        ScanMap(ObserverServiceHelper.getMonitoredPath());
    }


    /**
     * Replaces mFileMap with the map serialized at path. On any failure, such as a missing or
     * unreadable file, it prints the trace, leaves mFileMap as it was and returns false.
     */
    private boolean loadMap(String path){
        try (FileInputStream fis = new FileInputStream(path);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            mFileMap = (ConcurrentHashMap<String, Long>) ois.readObject();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // operation codes: index -> 0, update -> 1, delete -> 2
    // entries whose file no longer exists are marked for deletion
    private void verifyMap(){
        // mFileMap is null when no load has succeeded yet, and then nothing is marked. Entries
        // stay in mFileMap; only the pending operations change.
        if (mFileMap != null) {
            Iterator<Map.Entry<String, Long>> iter = mFileMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Long> entry = iter.next();
                File file = new File(entry.getKey());
                if (!file.exists()) {
                    //mark it for removal from the index
                    mOperation.put(entry.getKey(), TaskRunnable.REQUEST_DELETE);
                }
            }
        }
    }

    /**
     * Walks the tree under root with an explicit stack and compares each regular file with its
     * saved timestamp: absent means index, an older saved time means update, else skip. For
     * example a saved 1000 against lastModified 2000 queues an update, while 2000 against 2000 is
     * skipped. It reads mFileMap but never adds to it.
     */
    private void ScanMap(String root){
        if (mFileMap==null)
            mFileMap = new ConcurrentHashMap<String, Long>();
        Stack<String> stack = new Stack<String>();
        stack.push(root);
        Log.d(TAG, "mFileMap "+ mFileMap.toString());
        while (!stack.isEmpty())
        {
            String parent = String.valueOf(stack.pop());
            File path = new File(parent);
            File[] files = path.listFiles(IOHelper.filter);
            // Unreadable or vanished folders give null and are skipped.
            if (files == null) continue;
            for (File f : files) {
                if (f.isDirectory()) {
                    stack.push(f.getPath());
                } else if (f.isFile()) {
                    if (!mFileMap.containsKey(f.getAbsolutePath())) {
                        mOperation.put(f.getAbsolutePath(), TaskRunnable.REQUEST_INDEX);
                        Log.d(TAG, "adding path to mOperation for index" + f.getAbsolutePath());
                    } else if (mFileMap.get(f.getAbsolutePath()) < f.lastModified()) {
                        mOperation.put(f.getAbsolutePath(), TaskRunnable.REQUEST_UPDATE);
                        Log.d(TAG, "adding path to mOperation for update" + f.getAbsolutePath());
                    } else {
                        //we've indexed before, proceed to skip
                        Log.d(TAG, "skipped it because we've indexed before" + f.getAbsolutePath());
                    }
                }
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mServiceConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(TAG, "Service: " + name + " connected");
            // asInterface wraps the binder in the AIDL proxy used for notify and scanAndIndex.
            mService = ICoreService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(TAG, "Service: " + name + " disconnected");
            // With mService null, the next sendRequest binds again instead of sending.
            mService = null;

        }
    };


    /**
     * Sends all pending operations in one call and clears them only after the call returns, so a
     * RemoteException keeps them for a later send. Without a connection it binds again and calls
     * ScheduleARequestIfNotYet, which posts a delayed send only if none is pending.
     */
    private synchronized boolean sendRequest(){
        if (mService != null && mOperation != null) {
            try {
                mService.notify(new MyMap(mOperation));
                mOperation.clear();
                return true;
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            bind2Core();
            ScheduleARequestIfNotYet();
        }
        return false;
    }

    /**
     * Drops queued operations, then asks the core to scan and index. When the core isn't connected
     * it does nothing and returns false.
     */
    private synchronized boolean requestNew() {
        if(mService != null) {
            try {
                mOperation.clear();
                mService.scanAndIndex(true, null);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * The first change posts a send POSTDELAY_COMMIT_TIME later and sets the flag; changes before
     * that send runs only add to mOperation. For example events at 0, 300 and 800 ms all leave
     * with the single send at about 1000 ms.
     */
    private synchronized void ScheduleARequestIfNotYet(){
        Log.v(TAG, "a request ?" + (mScheduledRequest?" true ":" false "));
        if (!mScheduledRequest)
        {
            Log.v(TAG, "a request is scheduled." );
            mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRequest();
                    Log.v(TAG, "a commit is commited.");
                    mScheduledRequest = false;
                }
            }, POSTDELAY_COMMIT_TIME);
            mScheduledRequest = true;
        }
    }


    public void printMapInfo(){
        // Logs each saved path with its timestamp, then the entry count; mFileMap must already be
        // set.
        Set<String> keys = mFileMap.keySet();
        for (String path: keys){
            long timestamp = mFileMap.get(path);
            Log.d(TAG, "path " + path + " timestamp " + timestamp);
        }
        Log.d(TAG, "size: path " + mFileMap.size());
    }
}
