package com.dradenix.module.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dradenix.ase.R;

/**
 * The strip of tab indicators. A tap on indicator i reports i; a long press opens the tab menu,
 * whose items report 1 (close others), 2 (close right) or 3 (close all) with that tab's position.
 */
public class TabWidget extends LinearLayout {
	private OnTabSelectionChanged mSelectionChangedListener;
	private OnMenuClickListener mOnMenuClickListener;

	public TabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		child.setFocusable(true);
		child.setClickable(true);
		// The position is read at the time of the event, so it stays right after tabs are removed.
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectionChangedListener != null)
					mSelectionChangedListener.onTabSelectionChanged(indexOfChild(v));
			}
		});
		child.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showTabMenu(v, indexOfChild(v));
				return true;
			}
		});
	}

	private void showTabMenu(View anchor, final int position) {
		View menu = LayoutInflater.from(getContext()).inflate(R.layout.tab_menu, null);
		final PopupWindow popup = new PopupWindow(menu, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		int[] ids = { R.id.linearLayout_closeothers, R.id.linearLayout_closeright, R.id.linearLayout_closeall };
		for (int i = 0; i < ids.length; i++) {
			final int menuId = i + 1;
			menu.findViewById(ids[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					if (mOnMenuClickListener != null)
						mOnMenuClickListener.onMenuClick(menuId, position);
				}
			});
		}
		popup.showAsDropDown(anchor);
	}

	public View getChildTabViewAt(int index) {
		return getChildAt(index);
	}

	public int getTabCount() {
		return getChildCount();
	}

	/**
	 * Marks the indicator at index as selected and the others as not.
	 */
	public void focusCurrentTab(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == index);
		}
	}

	public void setTabSelectionListener(OnTabSelectionChanged listener) {
		mSelectionChangedListener = listener;
	}

	public void setOnMenuClickListener(OnMenuClickListener listener) {
		mOnMenuClickListener = listener;
	}

	public static interface OnTabSelectionChanged {
		void onTabSelectionChanged(int tabIndex);
	}

	public static interface OnMenuClickListener {
		void onMenuClick(int menuId, int position);
	}
}
