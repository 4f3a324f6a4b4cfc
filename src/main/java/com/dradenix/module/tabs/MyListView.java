package com.dradenix.module.tabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dradenix.ase.DataAdapter;
import com.dradenix.ase.R;
import com.dradenix.ase.UIThreadHelper;
import com.dradenix.ase.lucene.SearchFiles;
import com.dradenix.ase.pool.ResultHolder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;

/**
 * MyListView serves as a Tab in TabHost of ASE, The progress of rendering
 * highlight terms is performed here.
 * 
 */
public class MyListView extends PullToRefreshListView {

	private String mKeyWord;
	private String mCurrent_title = "";
	private DataAdapter mDelegate;
	/**
	 * Holds every result. Pages are cut from it 20 at a time.
	 */
	private List<ResultHolder> m_rawResults;
	private List<ResultHolder> m_highlightResults;
	/**
	 * One-based. The render task converts it to a zero-based page before slicing.
	 */
	private int mCurrentPage = 1, mTotalPage;
	private Activity mContext;

	public MyListView(final Activity context, final ViewGroup tabContent,
			final String keyword, final ArrayList<ResultHolder> results) {
		super(context);
		mContext = context;
		mKeyWord = keyword;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.setLayoutParams(lp);
		m_rawResults = new ArrayList<ResultHolder>();
		// Rendered rows are appended here page by page. The adapter shows this list, so rows
		// appear only after rendering. The page count rounds up: 45 results give (45 + 19) / 20 =
		// 3 pages, and no results give 0.
		m_highlightResults = new ArrayList<ResultHolder>();
		// 20 records per page
		mTotalPage = (results.size() + SearchFiles.HitsPerPage - 1) / SearchFiles.HitsPerPage;

		// Set a listener to be invoked when the list should be refreshed.
		if (mCurrentPage < mTotalPage) {
			// Pull-up stays on only while unrendered pages remain. One page, or none, disables it
			// from the start.
			setMode(Mode.PULL_UP_TO_REFRESH);
		} else {
			setMode(Mode.DISABLED);
		}
		setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(context,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				setLastUpdatedLabel(label);

				// Incremented before the task starts, so the task receives the page to load.
				mCurrentPage++;
				new RenderDataTask().execute(mCurrentPage);
			}
		});

		// Add an end-of-list listener
		setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				Toast.makeText(context, "End of List!", Toast.LENGTH_SHORT)
						.show();
			}
		});

		// Set listener for ListView item onClick method, launch related app to
		// open this file.
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int pos, long id) {
				// pos counts the pull-to-refresh header too, so the row's item is taken from the list.
				final ResultHolder doc = (ResultHolder) parent.getItemAtPosition(pos);
				String name = doc.get("title");
				String path = doc.get("path");
				final File file = new File(path);
				String item_ext = "";
				try {
					// The extension keeps its dot, so "a.b.pdf" gives ".pdf". A name without a dot
					// makes lastIndexOf return -1, and substring throws.
					item_ext = name.substring(name.lastIndexOf("."),
							name.length());
				} catch (StringIndexOutOfBoundsException e) {
					// no extension: open as a generic file
				}
				if (item_ext.equalsIgnoreCase(".txt")) {
					final Intent txtIntent = new Intent();
					txtIntent.setAction(Intent.ACTION_VIEW);
					txtIntent.setDataAndType(Uri.fromFile(file), "text/plain");
					try {
						mContext.startActivity(txtIntent);
					} catch (ActivityNotFoundException ne) {
						// setType alone would drop the file from the intent.
						txtIntent.setDataAndType(Uri.fromFile(file), "text/*");
						try {
							mContext.startActivity(txtIntent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(mContext,
									"Sorry, couldn't find a text viewer",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else if (item_ext.equalsIgnoreCase(".pdf")) {
					final Intent pdfIntent = new Intent();
					pdfIntent.setAction(Intent.ACTION_VIEW);
					pdfIntent.setDataAndType(Uri.fromFile(file),
							"application/pdf");
					try {
						mContext.startActivity(pdfIntent);
					} catch (ActivityNotFoundException ne) {
						Toast.makeText(mContext,
								"Sorry, couldn't find a pdf viewer",
								Toast.LENGTH_SHORT).show();
					}
				} else if (item_ext.equalsIgnoreCase(".html")
						|| item_ext.equalsIgnoreCase(".xml")) {
					final Intent htmlIntent = new Intent();
					htmlIntent.setAction(Intent.ACTION_VIEW);
					htmlIntent.setDataAndType(Uri.fromFile(file),
							"text/html");
					try {
						mContext.startActivity(htmlIntent);
					} catch (ActivityNotFoundException ne) {
						Toast.makeText(mContext,
								"Sorry, couldn't find a HTML viewer",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file),"application/*");
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException ne) {
						Toast.makeText(
								mContext,
								"Sorry, couldn't find anything to open " + path,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		m_rawResults = results;
		mDelegate = new DataAdapter(mContext, R.layout.list_content_layout,
				(ArrayList<ResultHolder>) m_highlightResults);
		setAdapter(mDelegate);
		// Renders the first page at once. Later pages load only on pull-up.
		new RenderDataTask().execute(mCurrentPage);
	}

	public MyListView(Context context) {
		super(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Record the title of the tab
	 */
	public void setTitle(String title) {
		mCurrent_title = title;
	}

	public String getKeyword() {
		return mKeyWord;
	}

	public String getTitle() {
		return mCurrent_title;
	}

	public void show() {
		MyListView.this.setVisibility(View.VISIBLE);
	}

	public void hide() {
		MyListView.this.setVisibility(View.GONE);
	}

	/**
	 * A task that renders the highlights of one page off the UI thread
	 */
	private class RenderDataTask extends
			AsyncTask<Integer, Void, List<ResultHolder>> {

		@Override
		protected List<ResultHolder> doInBackground(Integer... params) {
			// For the first page (page 0), will ask for 20 records to handle.
			int pageNO = params[0] - 1;
			// Page 2 becomes zero-based page 1, giving indices 20 to 40. With 45 results, page 3
			// gives 40 to 45 after clipping. The slice is a view of the raw list.
			int startIndex = pageNO * SearchFiles.HitsPerPage;
			int endIndex = startIndex + SearchFiles.HitsPerPage;
			endIndex = Math.min(endIndex, m_rawResults.size());
			List<ResultHolder> pageContent = m_rawResults.subList(startIndex,
					endIndex);
			try {
				return SearchFiles.renderHighlight(mKeyWord, pageContent,
						UIThreadHelper.getCacheTextFolder());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InvalidTokenOffsetsException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			// Null on any failure, so onPostExecute adds nothing, steps the page back for the next
			// pull-up to try again, and still ends the refresh and resets the mode.
			return null;
		}

		@Override
		protected void onPostExecute(List<ResultHolder> results) {
			if (results != null) {
				m_highlightResults.addAll(results);
			} else {
				mCurrentPage--;
			}
			mDelegate.notifyDataSetChanged();

			// Call onRefreshComplete when the list has been refreshed.
			onRefreshComplete();
			// Recomputed after each page, so pull-up switches off once the last page is shown.
			if (mCurrentPage < mTotalPage) {
				setMode(Mode.PULL_UP_TO_REFRESH);
			} else {
				setMode(Mode.DISABLED);
			}
			super.onPostExecute(results);
		}
	}
}
