/*
 * Holds metadata and text content for one file path: the name with its extension, the lowercase
 * extension, size, modification time, a text payload and a hash stored as its decimal string. The
 * first constructor takes size and time from the caller. The second reads them from the file
 * system, and when the path does not exist it fills nothing, leaving the strings null and the
 * numbers zero.
 */
package com.dradenix.ase.common;

import java.io.File;

public class FileDescriptor {
	private String filePath;
	private String filename;
	private String mExtension;
	private long size;
	private long lastModified;
	private String data;
	private String mHashCode;

	public FileDescriptor(String filePath, long size, long lastModified,
			String data, long hashCode) {
		super();

		this.filePath = filePath;
		filename = IOHelper.getFileNameWithExt(filePath);
		mExtension = IOHelper.getExtension(filePath);
		this.size = size;
		this.lastModified = lastModified;
		this.data = data;
		// The hash is kept as a string, so a hashCode of -42 makes getHash return "-42".
		this.mHashCode = String.valueOf(hashCode);
	}

	public FileDescriptor(String filePath, String data, long hashCode) {
		super();
		final File f = new File(filePath);
		if (f.exists()) {
			this.filePath = filePath;
			filename = IOHelper.getFileNameWithExt(filePath);
			mExtension = IOHelper.getExtension(filePath);
			size = f.length();
			lastModified = f.lastModified();
			this.data = data;
			this.mHashCode = String.valueOf(hashCode);
		}
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getHash() {
		return mHashCode;
	}

	public String getFilename() {
		return filename;
	}
	
	public String getFileExtension(){
		return mExtension;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
