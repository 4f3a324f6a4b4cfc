package com.dradenix.ase.pool;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * A batch of file operations, path -> operation code (0 index, 1 update, 2 delete). The map is
 * copied, so the sender may clear its own afterwards.
 */
public class MyMap implements Parcelable {
	private HashMap<String, Integer> mMap;

	public static final Parcelable.Creator<MyMap> CREATOR = new Parcelable.Creator<MyMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public MyMap createFromParcel(Parcel source) {
			return new MyMap((HashMap<String, Integer>) source.readSerializable());
		}

		@Override
		public MyMap[] newArray(int size) {
			return new MyMap[size];
		}
	};

	public MyMap(HashMap<String, Integer> map) {
		mMap = map == null ? null : new HashMap<String, Integer>(map);
	}

	public HashMap<String, Integer> getMap() {
		return mMap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(mMap);
	}
}
