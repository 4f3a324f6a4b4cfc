/*
 * Runs the search screen: a query box with autocomplete history, a search button and a tab host
 * whose first tab holds the query box and whose later tabs each hold one query's results. Searches
 * go to a bound core service through its AIDL interface. The service answers on a non-UI thread
 * through a callback stub, which moves to the UI thread to dismiss the progress dialog and then
 * either reports that indexing is done or opens a results tab. mQueryKeywords mirrors the result
 * tabs, with entry i belonging to tab i+1. A shared preference switches a background daemon on or
 * off at startup, on each resume and whenever the preference changes.
 */
package com.dradenix.ase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dradenix.ase.common.PrefKey;
import com.dradenix.ase.daemon.DaemonIssuer;
import com.dradenix.ase.pool.CoreService;
import com.dradenix.ase.pool.IAsyncServiceCallback;
import com.dradenix.ase.pool.ICoreService;
import com.dradenix.ase.pool.ResultHolder;
import com.dradenix.ase.pool.Runnable.TaskRunnable;
import com.dradenix.ase.ui.setting.PreferencesSettingActivity;
import com.dradenix.module.agreement.SimpleEula;
import com.dradenix.module.tabs.TabHost;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = MainActivity.class.getCanonicalName();
	//IService
	private ICoreService mService=null;
	
	//Nested TabWidget
	private TabHost mTabHost;
	
	/**
	 * View of the tab now shown, kept current by the tab-change listener.
	 */
	private View mCurrentListView;
	private TextView mStatus_bar;
	private ImageButton mBtnSearch;
	private AutoCompleteTextView mHistoryAComp;
	
	private Context mContext;
	/**
	 * Shown while a search is pending; it is dismissed by the callback, or at once if the call
	 * fails.
	 */
	private ProgressDialog mPDialog;
	
	/**
	 * Query of the latest search sent; the callback uses it to title the new tab and to record it
	 * in mQueryKeywords.
	 */
	private String mCurrentKey;
	private List<String> mQueryKeywords;
	
	/**
	 * Mirrors the service switch preference; it is read on every resume.
	 */
	private boolean mServiceOn;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        mContext=this;
        // initialize UIThreadHelper
        UIThreadHelper.init(mContext);
        mQueryKeywords=new ArrayList<String>();
        // getPrefs sets mServiceOn before onResume reads it, and registers this activity for later
        // changes to the preference.
        getPrefs();
        
        mTabHost=(TabHost)findViewById(R.id.tabs);
		mTabHost.initTabHost(this);
		mTabHost.firstTab();
		
		// The history box is looked up inside the current tab's view, so firstTab must run before
		// this, or the box would be looked up in another tab.
		mCurrentListView=mTabHost.getCurrentTabView();
        mStatus_bar=(TextView)findViewById(R.id.status_bar);
        
        mBtnSearch=(ImageButton)findViewById(R.id.btn_search);
        mHistoryAComp=(AutoCompleteTextView)mCurrentListView.findViewById(R.id.history_autoTextView);
        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(int tabId) {
				mCurrentListView=mTabHost.getCurrentTabView();				//update
			}
        });
		mTabHost.setOnTabCloseListener(new TabHost.OnTabCloseListener() {
			@Override
			public void onTabClose(int action, int startTabIndex, int currentTabIndex) {
				// Tab 0 is the query tab and can never be closed.
				if (currentTabIndex==0) {
		    		Toast.makeText(mContext, "Sorry, you can not close the main tab!", Toast.LENGTH_SHORT).show();
		    	}
				else {
					mTabHost.closeTab(currentTabIndex);
					// Result tab i maps to keyword i-1; for example, closing tab 2 drops the
					// second keyword, which keeps the lookup in onClick aligned with the remaining
					// tabs.
					mQueryKeywords.remove(currentTabIndex-1);
					// A nonzero action hands the same indices on to iterCloseTab.
					if (action!=0) {
						mTabHost.iterCloseTab(action, startTabIndex, currentTabIndex);
					}
				}
			}
		});
		initAutoComplete("history", mHistoryAComp);
		mBtnSearch.setOnClickListener(this);
		
		//show the EULA
		SimpleEula eula=new SimpleEula(this);
		eula.show();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume re-arms the daemon when the switch is on and binds again; BIND_AUTO_CREATE
		// starts the service if it is not running.
		if (mServiceOn)
			DaemonIssuer.Ensure(mContext);		//guarantee the daemon operate
		this.bindService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// One unbind releases every binding that the resumes made with this connection.
		unbindService(mServiceConn);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the service switch key is handled; the default true matches getPrefs, so a missing
		// value means the daemon runs.
		if (PrefKey.SERVICE_SWITCHER_PREF.equals(key)) {
			mServiceOn=sharedPreferences.getBoolean(PrefKey.SERVICE_SWITCHER_PREF, true);
			if (mServiceOn)
				DaemonIssuer.Ensure(mContext);
			else
				DaemonIssuer.Cancel(mContext);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent anotherActivity=null;
		// Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.menu_settings:
	    		anotherActivity=new Intent(this, PreferencesSettingActivity.class);
	    		this.startActivity(anotherActivity);
	    		break;
	    	case R.id.menu_about:
	    		anotherActivity=new Intent(this, AboutInfo.class);
	    		this.startActivity(anotherActivity);
	    		break;
	    }
	    // The superclass result is returned even after an item has been handled here.
	    return super.onOptionsItemSelected(item);
	}
	
	private void getPrefs(){
		// Get the xml/preferences.xml preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// Get the custom preference
		mServiceOn=prefs.getBoolean(PrefKey.SERVICE_SWITCHER_PREF, true);
		
		// Get the non-preferences.xml previous preference data
		getSharedPreferences("myCustomSharedPrefs", 0);
	}
	
	//autometically connect to service
	private void bindService(){
		Intent i= new Intent(this, CoreService.class);
		// Called on every resume, always with the same mServiceConn.
		bindService(i, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	private ServiceConnection mServiceConn = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.v(TAG, "Service: "+name+" connected");
			// Turns the binder into the AIDL proxy; until this runs, mService stays null and
			// onClick reports that the service is not ready.
			mService=ICoreService.Stub.asInterface(service);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// mService keeps the dead proxy, so a search made now fails with a RemoteException,
			// which onClick reports.
			Log.v(TAG, "Service: "+name+" disconnected");
			// re-binding happens from onResume
		}
		
	};
	
	private void initAutoComplete(String field , AutoCompleteTextView auto){
		// History is one comma-separated string stored under field; when none is stored, the
		// default "nothing" becomes the only suggestion.
		SharedPreferences sp = getSharedPreferences(PrefKey.AUTOCOMPLETE_HISTORY_PREF, 0);
		String longhistory = sp.getString(field, "nothing");
		String[] strArray=longhistory.split(",");
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, strArray);
		
		// Only the first 50 entries are offered, which are the newest because saveHistory
		// prepends; for example, 60 stored entries give a 50-item list.
		if (strArray.length>50) {			//too many lines
			String[] limitArray=new String[50];
			System.arraycopy(strArray, 0, limitArray, 0, 50);
			adapter=new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, limitArray);
			
		}
		auto.setAdapter(adapter);
		auto.setDropDownHeight(350);
		// Suggestions appear after one typed character.
		auto.setThreshold(1);
		auto.setCompletionHint("5 rencent search records");
		// Showing the dropdown on focus lists suggestions before anything is typed.
		auto.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView view=(AutoCompleteTextView)v;
				if (hasFocus&&view!=null) {
					view.showDropDown();
				}
			}
		});
	}
	
	private void saveHistory(String field,AutoCompleteTextView auto) {
		SharedPreferences sp = getSharedPreferences(PrefKey.AUTOCOMPLETE_HISTORY_PREF, 0);
		String addText=auto.getText().toString();
		SharedPreferences.Editor edit = sp.edit();
		String longhistory = sp.getString(field, "nothing");
		// Entries are comma-terminated and newest first, e.g. "cat,dog,nothing". Text already
		// present as a whole entry is not stored again.
		if (!("," + longhistory).contains("," + addText + ",")) {
			// Prepending keeps the newest entry first; for example, adding "fox" to
			// "cat,dog,nothing" gives "fox,cat,dog,nothing".
			StringBuilder sb = new StringBuilder(longhistory);
			sb.insert(0, addText + ",");
			// Writes under the literal key "history", which is the field every caller in this
			// class passes.
			edit.putString("history", sb.toString());
			edit.commit();
	    }
	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.btn_search) {
			String query=mHistoryAComp.getText().toString();
			// A query that already has a tab switches to that tab instead of searching again.
			// contains matches exactly, but the loop compares ignoring case, so if several
			// keywords match, the last one's tab is selected.
			if (mQueryKeywords.contains(query)) {
				for (int index=0;index<mQueryKeywords.size();index++) {
					String s=mQueryKeywords.get(index);
					if (s.equalsIgnoreCase(query)) {
						mTabHost.setCurrentTab(index+1);
					}
				}
			}else {
				mPDialog=ProgressDialog.show(mContext, "Searching", "Please Wait...");
				mCurrentKey=query;
				try {
					// Before the service connects there is nothing to ask, as when it has died.
					if (mService == null)
						throw new RemoteException("core service not connected");
					// The answer arrives later through mCallBack, not as a return value.
					mService.query(query, mCallBack);
				} catch (RemoteException e) {
					e.printStackTrace();
					// No answer will come to dismiss the dialog.
					mPDialog.dismiss();
					Toast.makeText(mContext, "The search service is not ready, please try again.", Toast.LENGTH_SHORT).show();
				}
			}
			// History is saved whether the search was new, repeated or failed.
			saveHistory("history", mHistoryAComp);
		}
	}
	
	/**
	 * The service calls this on a binder thread, so views must not be touched here directly.
	 */
	private IAsyncServiceCallback.Stub mCallBack=new IAsyncServiceCallback.Stub() {
		//in a non-ui thread
		@Override
		public void onWorkerThreadComplete(int type, List<ResultHolder> responseList)
				throws RemoteException {
			switchToUIThread(type,responseList);
		}
	};
	
	private void switchToUIThread(final int type, final List<ResultHolder> responseList){
		MainActivity.this.runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				// Null before the first search, for example when the indexing notice arrives
				// first.
				if (mPDialog!=null) {
					mPDialog.dismiss();
				}
				switch (type) {
				case TaskRunnable.REQUEST_INDEX:
					mStatus_bar.setText(">> Finishing indexing. You can start querying now.");
					break;
				case TaskRunnable.REQUEST_SEARCH:
					// A null or empty result adds neither a tab nor a keyword, so mQueryKeywords
					// stays aligned with the tabs.
					if (responseList==null||responseList.size()==0) {
						Toast.makeText(mContext, "No match! If you just installed it, please wait while scanning and indexing.", Toast.LENGTH_SHORT).show();
					}else {
						mQueryKeywords.add(mCurrentKey);
						// The cast requires the service to deliver an ArrayList; any other List
						// type would throw ClassCastException here.
						mTabHost.addTab(mCurrentKey, (ArrayList<ResultHolder>)responseList);
					}
					break;
				default:
					break;
				}
			}
		});
	}
}
