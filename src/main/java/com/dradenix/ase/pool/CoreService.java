/*
 * Runs indexing and query work as an Android service whose binder turns each call into a
 * TaskRunnable. submit wraps each task in a FutureTask, records it in sFutureQueue and sTasks, and
 * routes it by priority to a high, normal or low pool, spilling into another pool when the
 * preferred one has all threads active. A notify call queues one parser task per map entry and
 * then a commit task; a second later a helper thread waits on each queued future, drops finished
 * ones from sTasks and moves failed ones to sExceptionQueue. Failed tasks are resubmitted to the
 * low pool only once the high and normal pools have no active threads. onSucceed forwards task
 * results to the callback stored by the latest scanAndIndex or query call.
 */
package com.dradenix.ase.pool;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dradenix.ase.lucene.IndexUpdater;
import com.dradenix.ase.pool.Runnable.CommitRunnable;
import com.dradenix.ase.pool.Runnable.ParserFactory;
import com.dradenix.ase.pool.Runnable.ParserRunnable;
import com.dradenix.ase.pool.Runnable.QueryRunnable;
import com.dradenix.ase.pool.Runnable.RenewRequestRunnable;
import com.dradenix.ase.pool.Runnable.TaskRunnable;
import com.dradenix.module.pdflib.helper.HosterContext;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CoreService extends Service implements CoreServiceListener {
	private final static String TAG = CoreService.class.getCanonicalName();
	/**
	 * Seconds that normal-pool threads beyond its five core threads may stay idle before they end.
	 */
	private static final int KEEP_ALIVE = 1;
	private static final int MAXIMUM_POOL_SIZE = 10;
	/**
	 * Milliseconds before the first wait on submitted futures, and between re-checks of the retry
	 * condition.
	 */
	private static final int POSTDELAY_COMMIT_TIME = 1000;
	/**
	 * The pool sizes double as thresholds in submit: a pool counts as full when its active count
	 * equals its size.
	 */
	private final int HIGH_POOL_SIZE = 5; 
	private final int NORMAL_POOL_SIZE = 5; 
	private final int LOW_POOL_SIZE = 1;
	/**
	 * Set once a retry of failed tasks has been dispatched; while it is true,
	 * ScheduleAReviewIfNotYet neither retries nor reschedules.
	 */
	private boolean mHandledException;

	public static final String HTTP_POOL_PARAM_KEYWORD = "HttpPoolParam";
	private ThreadPoolExecutor mHighPool;
	private ThreadPoolExecutor mNormalPool;
	private ThreadPoolExecutor mLowPool;
	/**
	 * Bounded to ten waiting tasks and used only by the normal pool: it keeps five threads until
	 * ten tasks wait, then grows toward ten threads.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = 
			new LinkedBlockingQueue<Runnable>(10);
	/**
	 * Tasks are added on submit and taken off by the delayed check that waits for them.
	 */
	private BlockingQueue<FutureTask> sFutureQueue = new LinkedBlockingQueue<FutureTask>();
	/**
	 * Futures whose task threw; handleExceptionTask empties it when a retry runs.
	 */
	private static BlockingQueue<FutureTask> sExceptionQueue = new LinkedBlockingQueue<FutureTask>();
	/**
	 * The task behind each future, so that a failed one can run again: a finished FutureTask
	 * does not run twice. An entry is dropped once its task succeeds or is handed to a retry.
	 */
	private static Map<FutureTask, TaskRunnable> sTasks = new ConcurrentHashMap<FutureTask, TaskRunnable>();
	private Handler mServiceHandler;
	/**
	 * A {@link ThreadFactory} that counts threads and names them accordingly.
	 * This is to make debugging easier.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			// Threads are named AsyncTask #1, #2 and so on; only the normal pool is built with
			// this factory.
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};

		/**
		 * Reached when the normal pool has ten busy threads and ten waiting tasks: the put blocks
		 * the submitting binder thread until a slot frees, and an interrupted put only logs,
		 * leaving the task unqueued.
		 */
		private static final RejectedExecutionHandler sRejectedhandler = 
				new RejectedExecutionHandler() {		
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				try {
					//将线程再重新放入到线程池，会阻塞  
					executor.getQueue().put(r);
				} catch (InterruptedException ex) {
				    Log.e(TAG,ex.toString());
				}
			}
		};

		private static final RejectedExecutionHandler sCallerRuns = 
				new ThreadPoolExecutor.CallerRunsPolicy();	



		@Override
		public void onFailed() {
		}

		@Override
		public void onSucceed(int taskType,  List<ResultHolder> rh) {			
			try {
				mCallBack.onWorkerThreadComplete(taskType, rh);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		public void onCreate() {
		    Log.d(TAG, "CoreService Created");
			CoreServiceHelper.initialize(this);
			// PdfParserRunnable reads the stripper settings through the host's context.
			HosterContext.initialize(this);
			// The index path comes from CoreServiceHelper after its initialize call, and false
			// opens the writer with CREATE_OR_APPEND, so earlier entries are kept and parser tasks
			// update documents by path.
			IndexUpdater.initialize(CoreServiceHelper.getIndexFilePath(), false);
						
			// The cast gives access to getActiveCount, which submit reads; newFixedThreadPool
			// returns a ThreadPoolExecutor.
			mHighPool = 
					(ThreadPoolExecutor) Executors.newFixedThreadPool(HIGH_POOL_SIZE);
			 mNormalPool = new ThreadPoolExecutor(NORMAL_POOL_SIZE, 
			                                       MAXIMUM_POOL_SIZE,
			                                       KEEP_ALIVE,
			                                       TimeUnit.SECONDS,
			                                       sPoolWorkQueue, 
			                                       sThreadFactory, 
			                                       sRejectedhandler);
			
			mLowPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(LOW_POOL_SIZE);
			// Created on the thread running onCreate, the main thread, so runnables posted through
			// it later run there.
			mServiceHandler = new Handler();
			mHandledException = false;
			super.onCreate();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
		    Log.d(TAG, "CoreService -- onStartCommand()");
			// Asks the system to recreate the service after it is killed; the intent itself is not
			// read.
			return Service.START_STICKY;
		}

		public void onDestroy() {
			// shutdownNow interrupts running tasks but does not wait for them; the index writer is
			// closed after this, then the helper's map is saved.
			mHighPool.shutdownNow();
			mNormalPool.shutdownNow();
			mLowPool.shutdownNow();
			IndexUpdater.cleanup();
			CoreServiceHelper.saveMap();
			mHighPool = null;
			mNormalPool = null;
			mLowPool = null;
			super.onDestroy();
		}

		@Override
		public IBinder onBind(Intent intent) {
		    Log.d(TAG, "CoreService onBind");
			return mBinder;
		}

		/**
		 * Binder calls produce tasks; the thread pools consume them.
		 */
		private final ICoreService.Stub mBinder = new ICoreService.Stub() {

			@Override
			public boolean scanAndIndex(boolean bool, IAsyncServiceCallback callBack)
					throws RemoteException {
				// Replaces any earlier callback, so the results of every later task go to this
				// client.
				mCallBack = callBack;				
				RenewRequestRunnable pr = new RenewRequestRunnable();
				submit(pr);
				return false;
			}

			@Override
			public boolean getIndexStatus() throws RemoteException {
				return false;
			}

			@Override
			public void query(String queryStr, IAsyncServiceCallback callBack)
					throws RemoteException {
				mCallBack = callBack;
				// The query text travels on the task; results arrive later through onSucceed and
				// the callback.
				QueryRunnable pr = new QueryRunnable();
				pr.setQueryString(queryStr);
				submit(pr);
			}
			
			@Override
			public void notify(MyMap map) throws RemoteException {
				// A null map does nothing: no parser tasks, no commit and no delayed wait.
				if (map.getMap() == null)
					return;

				Iterator<Map.Entry<String, Integer>> iter = map.getMap().entrySet().iterator();
				while(iter.hasNext()) {
					
					Map.Entry<String, Integer> entry = iter.next();
					// Each entry pairs a key with an operation code; the factory picks the task,
					// and a pair it can't handle returns null and is logged and skipped.
					ParserRunnable pr = ParserFactory.getParserRunnable(entry.getKey(), entry.getValue());
					if (pr == null) {
                        Log.e(TAG, entry.getKey()+"  with op  "+entry.getValue());
						continue;
					}
					submit(pr);
				}
				// One commit task follows every notify, even when no entry produced a parser task.
				CommitRunnable cr = new CommitRunnable();
				submit(cr);
				
				Log.v(TAG, " runnable are all dispatched");	
				// Runs one second later. ft.get() blocks until each task finishes, so the wait runs on
				// a thread of its own and the service's main thread stays free. Each task is taken
				// from sFutureQueue once, and tasks that threw are collected in sExceptionQueue.
				mServiceHandler.postDelayed(new Runnable() {
			        public void run() {		
			            new Thread(new Runnable() {
			                public void run() {
			                    FutureTask ft;
			                    while ((ft = sFutureQueue.poll()) != null) {
			                        try {
			                            ft.get();
			                            // A task that succeeded is not retried, so its entry goes.
			                            sTasks.remove(ft);
			                        } catch (InterruptedException e) {
			                            Log.e(TAG, e.toString());
			                        } catch (ExecutionException e) { // other exception
			                            // The failed future stays mapped to its task in sTasks, so
			                            // a retry can run that task again.
			                            sExceptionQueue.add(ft);
			                            Log.e(TAG, "OOM "+sExceptionQueue.size());
			                            System.gc();
			                            System.runFinalization();
			                        }
			                    }

			                    // Decides whether to retry failed tasks now, after a delay, or not
			                    // at all.
			                    ScheduleAReviewIfNotYet();
			                }
			            }).start();
			        }
				}, POSTDELAY_COMMIT_TIME);	
			}
			
		};		

		/**
		 * The future is registered before any pool gets it, so the drain loop and the retry map
		 * see it even if the task finishes at once.
		 */
		private void submit(TaskRunnable tr) {
			if (tr == null)
				return;
			
			FutureTask ft = new FutureTask(tr);
			sFutureQueue.add(ft);
			sTasks.put(ft, tr);
			// The listener is set before any pool can start the task, since results reach
			// onSucceed through it.
			tr.setListener(this);		

			int level = tr.getPriority();
			switch(level) {
			// With all five high threads active and the one low thread idle, the task goes to the
			// low pool; if the low thread is busy but a normal thread is free, it goes to the
			// normal pool; otherwise it waits in the high pool.
			case TaskRunnable.HIGH_LEVEL: // high priority
				if (mHighPool.getActiveCount() == HIGH_POOL_SIZE && 
				mLowPool.getActiveCount() < LOW_POOL_SIZE) {
					mLowPool.submit(ft);
				} else if (mHighPool.getActiveCount() == HIGH_POOL_SIZE &&
						   mNormalPool.getActiveCount() < NORMAL_POOL_SIZE) {
					mNormalPool.submit(ft); 
				} else {
					mHighPool.submit(ft);
				}
				break;
			case TaskRunnable.NORMAL_LEVEL: // normal priority
				// A full normal pool overflows to the low pool only when its one thread is idle;
				// otherwise the task joins the normal pool's bounded queue.
				if (mNormalPool.getActiveCount() == NORMAL_POOL_SIZE && 
				mLowPool.getActiveCount() < LOW_POOL_SIZE) {
					mLowPool.submit(ft);
				} else {
					mNormalPool.submit(ft); 
				}
				break;

			case TaskRunnable.LOW_LEVEL: // low priority
				mLowPool.submit(ft);
				break;

			default:
				break;
			} 
		}
		
		/**
		 * Active counts are snapshots; tasks queued but not yet started are not counted.
		 */
		private boolean isTop2PoolsEmpty() {
			return mHighPool.getActiveCount() == 0 && mNormalPool.getActiveCount() == 0;
		}
		
		/**
		 * Synchronized because it runs both on the drain thread and in handler runnables on the
		 * main thread. Example: failures exist and a normal thread is still busy, so it re-checks
		 * every second; once both pools are idle it retries and sets the flag, which stops later
		 * retries.
		 */
		private synchronized void ScheduleAReviewIfNotYet() {
			if (!sExceptionQueue.isEmpty()) {
				if (isTop2PoolsEmpty())
				{
					if (!mHandledException) {
						handleExceptionTask();
						Log.d(TAG, "ScheduleAReviewIfNotYet: sExceptionQueue !empty; isTop2PoolsEmpty empty; mHandledException not yet");
						mHandledException = true;						
					} else {
						Log.d(TAG, "ScheduleAReviewIfNotYet: sExceptionQueue !empty; isTop2PoolsEmpty empty; mHandledException yet");
					}
				} else {
					if (!mHandledException) {						
						Log.d(TAG, "ScheduleAReviewIfNotYet: sExceptionQueue !empty; isTop2PoolsEmpty !empty; mHandledException rescheduling");
						mServiceHandler.postDelayed(new Runnable() {
					        public void run() {
					            Log.d(TAG, "ScheduleAReviewIfNotYet: sExceptionQueue !empty; isTop2PoolsEmpty !empty; mHandledException rescheduled");
					            ScheduleAReviewIfNotYet();
					        }
						}, POSTDELAY_COMMIT_TIME); 		
					} else {
					    Log.d(TAG, "ScheduleAReviewIfNotYet: sExceptionQueue !empty; isTop2PoolsEmpty !empty; mHandledException scheduled");
					}
				}
			} else {
			    Log.d(TAG, "ScheduleAReviewIfNotYet: sExceptionQueue empty");
			}		
		}
		
		/**
		 * Each failed future is traded for its TaskRunnable, removed from sTasks, and submitted to
		 * the single low thread, so retries run one at a time; the new future goes into neither
		 * sFutureQueue nor sTasks.
		 */
		private void handleExceptionTask() { 
			mHandledException = false;
			while (true) {
				FutureTask ft = sExceptionQueue.poll();
				if (ft == null)
					break;
				
				Log.d(TAG, "retrying "+ft.toString());
				if (ft != null) {
					mLowPool.submit(sTasks.remove(ft));
				}
			}		
		}
		
		/**
		 * Written by scanAndIndex and query and read by onSucceed on pool threads; one field
		 * serves every client.
		 */
		private IAsyncServiceCallback mCallBack;
}
