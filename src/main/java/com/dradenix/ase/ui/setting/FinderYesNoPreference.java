/*
 * Restarts the file observer service as a rebuild when the user confirms this yes/no preference,
 * then shows a toast saying the index is being rebuilt. A declining answer returns without
 * touching the service.
 */
package com.dradenix.ase.ui.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.dradenix.ase.common.ServiceConstant;
import com.dradenix.ase.filewatcher.ObserverService;
import com.dradenix.ase.pool.IAsyncServiceCallback;
import com.dradenix.ase.pool.ResultHolder;

import java.util.List;

public class FinderYesNoPreference extends YesNoPreference {
	private static final String TAG = "FinderYesNoPreference";
	/** Store context */
	private Context mActivity;
	
	private ProgressDialog mPDialog;
	
	 /**
	  * Binder callback for the service's worker: it ignores the command and results, and only
	  * dismisses mPDialog when one is set.
	  */
	 private IAsyncServiceCallback.Stub mCallBack = new IAsyncServiceCallback.Stub() {
			
			@Override
			public void onWorkerThreadComplete(int command, List<ResultHolder> resultList) throws RemoteException {
				Log.d(TAG, "done2: ");
				if (mPDialog != null) {
					mPDialog.dismiss();
				}
			}
	 };

	public FinderYesNoPreference (Context context, AttributeSet attrs) {
		super (context, attrs);
		mActivity = context;
	}

	/**
	 * Empty and without a super call, so the parent's builder preparation is skipped.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// If they said no, obviously we have nothing to care about.
		if (!positiveResult) {
			return;
		}
		
		//Stop service
		mActivity.stopService(new Intent(mActivity, ObserverService.class));
		
		//Start service with build command
		Intent newServiceIntent = new Intent (mActivity, ObserverService.class);
		// The true extra is what marks this start, after the stop above, as a rebuild.
		newServiceIntent.putExtra(ServiceConstant.OBSERVER_SRV_NEW, true);
		mActivity.startService(newServiceIntent);
		Toast.makeText(mActivity, "Index is deleted and rebuilding.", Toast.LENGTH_SHORT).show();
	}

	 
}
