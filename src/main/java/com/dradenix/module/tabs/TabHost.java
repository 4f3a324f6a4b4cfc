package com.dradenix.module.tabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradenix.ase.MainActivity;
import com.dradenix.ase.R;
import com.dradenix.ase.pool.ResultHolder;

import java.util.ArrayList;

/**
 * TabHost is a view which effects tabIndicators (Texts), TabContent
 * (ListViews), and TabWidget.
 * 
 */
public class TabHost extends LinearLayout {
	private static final String TAG = TabHost.class.getCanonicalName();

	/**
	 * A key used to record whether to launch a new tab
	 */
	public static boolean autoNewTab = true;

	private MainActivity mActivity;

	private TabWidget mTabWidget;

	private LinearLayout mTabContent;

	private HorizontalScrollView mScroller;

	private OnTabChangeListener mOnTabChangeListener;

	private OnTabCloseListener mOnTabCloseListener;

	/**
	 * Index i here matches child i of mTabWidget. Index 0 is always a MyTabView and the rest are
	 * MyListViews; the casts below depend on this.
	 */
	private ArrayList<View> mTabSpecs = new ArrayList<View>();

	/**
	 * -1 means no tab is selected yet.
	 */
	protected int mCurrentTab = -1;

	private View mCurrentTabView = null;

	/**
	 * Listener for the tab menu; closes tabs according to the chosen menu item.
	 */
	private TabWidget.OnMenuClickListener mOnMenuClickListener = new TabWidget.OnMenuClickListener() {
		@Override
		public void onMenuClick(int menuId, int position) {
			// Re-enabled before closing, so a later search opens a new tab again.
			autoNewTab = true;
			iterCloseTab(menuId, position, mTabWidget.getTabCount());
		}
	};

	public TabHost(Context context) {
		super(context);
	}

	public TabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before firstTab or addTab, which use the views looked up here.
	 */
	public void initTabHost(MainActivity parent) {
		setFocusableInTouchMode(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		mActivity = parent;
		mTabContent = (LinearLayout) mActivity
				.findViewById(R.id.editorBodyLinearLayout);

		mCurrentTab = -1;
		mCurrentTabView = null;
		mTabWidget = (TabWidget) findViewById(R.id.tabWidgets);
		mTabWidget.setOnMenuClickListener(mOnMenuClickListener);
		mScroller = (HorizontalScrollView) findViewById(R.id.tabScroller);
	}

	/**
	 * Gets the title of a particular Tab.
	 * 
	 * @return TextView
	 */
	private TextView getTabTitleView() {
		TextView view = null;
		if (mCurrentTab >= 0) {
			View tabView = mTabWidget.getChildTabViewAt(mCurrentTab);
			if (tabView != null) {
				view = (TextView) tabView.findViewById(R.id.title);
			}
		}
		return view;
	}

	/**
	 * Sets the title of a particular Tab.
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		TextView titleView = getTabTitleView();
		if (titleView != null) {
			titleView.setText(title);
			if (mCurrentTab == 0) {
				((MyTabView) mTabSpecs.get(mCurrentTab)).setTitle(title);
			} else {
				((MyListView) mTabSpecs.get(mCurrentTab)).setTitle(title);
			}
		}
	}

	/**
	 * Creates the main search tab.
	 */
	public void firstTab() {
		View tabIndicator = createIndicatorView();
		mTabWidget.addView(tabIndicator);
		// The listener is replaced on each added tab with identical code. Tapping the tab already
		// selected reports a close request with menu id 0.
		mTabWidget.setTabSelectionListener(new TabWidget.OnTabSelectionChanged() {
			@Override
			public void onTabSelectionChanged(int tabIndex) {
				if (tabIndex != mCurrentTab) {
					setCurrentTab(tabIndex);
					if (mOnTabChangeListener != null) {
						mOnTabChangeListener.onTabChanged(tabIndex);
					}
				} else {
					if (mOnTabCloseListener != null) {
						mOnTabCloseListener.onTabClose(0, tabIndex, tabIndex);
					}
				}
			}
		});

		MyTabView tabView = createMainTab();
		mTabSpecs.add(tabView);

		mTabContent.addView(tabView);
		// firstTab must be the first tab added, so the main tab sits at index 0.
		setCurrentTab(mTabSpecs.size() - 1);
		setTitle("Searcher");
	}

	/**
	 * Adds a new tab with search results
	 */
	public void addTab(final String keyword,
			final ArrayList<ResultHolder> results) {
		View tabIndicator = createIndicatorView();
		mTabWidget.addView(tabIndicator);
		mTabWidget.setTabSelectionListener(new TabWidget.OnTabSelectionChanged() {
			@Override
			public void onTabSelectionChanged(int tabIndex) {
				if (tabIndex != mCurrentTab) {
					setCurrentTab(tabIndex);
					if (mOnTabChangeListener != null) {
						mOnTabChangeListener.onTabChanged(tabIndex);
					}
				} else {
					if (mOnTabCloseListener != null) {
						mOnTabCloseListener.onTabClose(0, tabIndex, tabIndex);
					}
				}
			}
		});

		MyListView tabView = new MyListView(mActivity, mTabContent, keyword,
				results);
		mTabSpecs.add(tabView);
		mTabContent.addView(tabView);
		setCurrentTab(mTabSpecs.size() - 1);
		setTitle(keyword);
	}

	/**
	 * Closes the tab which with ID = specified index.<br/>
	 * If index equals to 0 indicating that it is the 1st Tab, which won't be
	 * closed. Otherwise the tab is removed and the tab before it is selected.
	 * 
	 * @param index
	 * @return the index of the current tab
	 */
	public int closeTab(int index) {
		if (index == 0) {
			Log.e(TAG, "Sorry, you can not close the main tab!");
		} else {
			// Removed at the same index from all three places to keep them aligned, then the tab
			// to its left is selected. A current tab right of it moves one place left with it.
			if (index < mCurrentTab) mCurrentTab--;
			mTabWidget.removeViewAt(index);
			mTabContent.removeView(mTabSpecs.get(index));
			mTabSpecs.remove(index);
			setCurrentTab(index - 1);
		}
		// Unchanged when index is 0.
		return mCurrentTab;
	}

	/**
	 * Sets the status of the tab.
	 * 
	 * @param ischanged
	 */
	public void setTabStatus(boolean ischanged) {
		TextView titleView = getTabTitleView();
		if (titleView != null) {
			CharSequence text = titleView.getText();
			if (!ischanged) {
				// Setting a plain string drops any red span added earlier.
				titleView.setText(text.toString());
			} else {
				SpannableString span = new SpannableString(text);
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
				// The whole title turns red to mark the tab as changed.
				span.setSpan(fcs, 0, text.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleView.setText(span);
			}
		}
	}

	/**
	 * Creates the very first Tab
	 * 
	 * @return MyTabView
	 */
	private MyTabView createMainTab() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// searchpanel is the root of the inflated layout, so this returns that root. It is not
		// attached here; the caller adds it.
		MyTabView view = (MyTabView) inflater.inflate(
				R.layout.maintab, mTabContent, false).findViewById(R.id.searchpanel);
		return view;
	}

	/**
	 * Creates a Text View for the indicator of a tab.
	 * 
	 * @return View
	 */
	private View createIndicatorView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tabIndicator = inflater.inflate(R.layout.tab_indicators,
				mTabWidget, false);
		return tabIndicator;
	}

	public View getCurrentTabView() {
		return mCurrentTabView;
	}

	public void setCurrentTab(int index) {
		// Out-of-range and repeated indices are ignored, and no listener fires for them.
		if (index < 0 || index >= mTabSpecs.size()) {
			return;
		}
		if (index == mCurrentTab) {
			return;
		}
		// The previous tab is hidden only if it is still in the list. After the current tab itself
		// is removed, mCurrentTab can point past the end.
		if (mCurrentTab != -1 && mCurrentTab < mTabSpecs.size()) {
			if (mCurrentTab == 0) {
				((MyTabView) mTabSpecs.get(mCurrentTab)).hide();
			} else {
				((MyListView) mTabSpecs.get(mCurrentTab)).hide();
			}
		}
		mCurrentTab = index;
		mCurrentTabView = mTabSpecs.get(index);
		if (mCurrentTab == 0) {
			((MyTabView) mTabSpecs.get(mCurrentTab)).show();
		} else {
			((MyListView) mTabSpecs.get(mCurrentTab)).show();
		}
		if (mOnTabChangeListener != null) {
			// A tap on another tab notifies here and again in the selection listener, so listeners
			// may get the same index twice.
			mOnTabChangeListener.onTabChanged(mCurrentTab);
		}
		scrollToSelected();
	}

	public void setOnTabChangedListener(OnTabChangeListener l) {
		mOnTabChangeListener = l;
	}

	public static interface OnTabChangeListener {
		void onTabChanged(int tabIndex);
	}

	public void setOnTabCloseListener(OnTabCloseListener l) {
		mOnTabCloseListener = l;
	}

	public static interface OnTabCloseListener {
		void onTabClose(int menuId, int closeTabIndex, int currentIndex);
	}

	private void scrollToSelected() {
		// Posted so that widths and rectangles are read after layout.
		mScroller.post(new Runnable() {
			@Override
			public void run() {
				if (mCurrentTab >= 0) {
					View tab = mTabWidget
							.getChildTabViewAt(mCurrentTab);

					Rect tabRect = new Rect();
					tab.getGlobalVisibleRect(tabRect);

					Rect scrollerRect = new Rect();
					mScroller.getGlobalVisibleRect(scrollerRect);

					// how many tab could have occupied before current one
					int width = tab.getWidth();
					int leftMargin = ((LinearLayout.LayoutParams) tab
							.getLayoutParams()).leftMargin;
					// Assumes all tabs share one width. Tab 3 with width 100 and margin 10 gives
					// 330, and 250 after the 80 subtracted below.
					int left = mCurrentTab * width + mCurrentTab * leftMargin;

					// scroll 80% of the tab in the visible area
					left -= (int) (width * 0.8f);

					int top = mScroller.getHeight() + mScroller.getPaddingTop();
					mScroller.setSmoothScrollingEnabled(true);
					mScroller.smoothScrollTo(left, top);
					mTabWidget.focusCurrentTab(mCurrentTab);
				}
			}
		});
	}

	public int getTabCount() {
		return mTabWidget.getTabCount();
	}

	public void setAutoNewTab(boolean newtab) {
		autoNewTab = newtab;
	}

	/**
	 * Walks from last - 1 down to lowestIndex, reports the first index that qualifies, then stops, so
	 * each call requests one close. Menu 2 only considers tabs right of position, and menu 1 skips
	 * position. With last 5 and position 4, menu 1 reports 3.
	 */
	public void iterCloseTab(int menuId, int position, int last) {
		int lowestIndex = 0;
		if (menuId == 2) {// 当前关闭该tab右边所有tab页
			lowestIndex = position + 1;
		}
		for (int i = last; (--i) >= lowestIndex;) {
			// menu item 1 skips the tab at the given position
			if (menuId == 1 && i == position) {
				continue;
			}

			if (mOnTabCloseListener != null) {
				mOnTabCloseListener.onTabClose(menuId, position, i);
			}
			break;
		}

	}
}
