package com.dradenix.ase;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * ViewHolder is created for performance issues.
 */
public class DataViewHolder {
	/**
	 * Holds row child views so reused rows skip findViewById.
	 */
	TextView mMainText;
	TextView mSubText;
	TextView mContentText;
	ImageView mIcon;
	ImageView mIndicate;
}
