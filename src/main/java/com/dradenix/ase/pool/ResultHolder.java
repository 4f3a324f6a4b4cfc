/*
 * Carries one search hit across processes as a Parcelable: its string values live in a Bundle,
 * which writeToParcel writes whole and CREATOR reads back whole.
 */
package com.dradenix.ase.pool;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One search hit: string values by key (hash, title, path, highlighter).
 */
public class ResultHolder implements Parcelable {
	private Bundle mValues = new Bundle();

	public static final Parcelable.Creator<ResultHolder> CREATOR = new Parcelable.Creator<ResultHolder>() {
		@Override
		public ResultHolder createFromParcel(Parcel source) {
			ResultHolder data = new ResultHolder();
			// Replaces the empty Bundle made at construction with the one read back, using this
			// class's loader.
			data.mValues = source.readBundle(ResultHolder.class.getClassLoader());
			return data;
		}

		@Override
		public ResultHolder[] newArray(int size) {
			return new ResultHolder[size];
		}
	};

	public void put(String key, String value) {
		mValues.putString(key, value);
	}

	public String get(String key) {
		// Returns null for a key that was never put.
		return mValues.getString(key);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(mValues);
	}
}
