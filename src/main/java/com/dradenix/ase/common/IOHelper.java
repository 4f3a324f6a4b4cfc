/*
 * Reads and writes file text and bytes, and sorts files by lowercase extension into plain text,
 * PDF, MS Office or unsupported. The two FileFilters use that sorting to choose what a directory
 * walk sees: source documents, or cached text files ending in ".ch". For PDF and Office files,
 * fastFileReader with a path reads the cached text named by a hash instead of the document itself,
 * so that cache must be written first. Readers return an empty string or null on failure rather
 * than throwing.
 */
package com.dradenix.ase.common;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

public class IOHelper {
	private static final String EXTENSION_SEPARATOR = ".";
	private static final String PATH_SEPARATOR = "/";
	private static final String TAG = IOHelper.class.getCanonicalName();
	/**
	 * Suffix of cached text files; fastFileReader appends it after the hash name and cachefilter
	 * matches on it.
	 */
	public final static String cachetextExt = ".ch";

	public enum fileType {
		UNSUPPORTED, PLAIN, MSOFFICE, ADOBE
	}

	public final static List<String> sPlainExtension = Arrays.asList("txt",
			"html", "json", "js", "xml", "css", "java");

	/**
	 * List of office extensions. Currently empty.
	 * **/
	public final static List<String> sMSExtension = Arrays.asList(new String[0]);
	public final static List<String> sAdobeExtension = Arrays.asList("pdf");

	/**
	 * Keeps non-hidden directories so a walk can descend into them, and non-hidden files whose
	 * extension is anything but UNSUPPORTED; anything that is neither a file nor a directory is
	 * rejected.
	 */
	public static FileFilter filter = new FileFilter() {
		public boolean accept(File pathname) {
			if (pathname.isDirectory()) {
				return (pathname.getName().startsWith(".") == false);
			} else if (pathname.isFile()) {
				return ((pathname.getName().startsWith(".") == false) && (isFormatSupported(pathname
						.getName()) != fileType.UNSUPPORTED));
			}
			return false;
		}
	};

	/**
	 * Uses the same directory rule as filter, but a file passes only if it ends in the cache
	 * suffix, so "123.ch" passes and "notes.txt" does not.
	 */
	public static FileFilter cachefilter = new FileFilter() {
		public boolean accept(File pathname) {
			if (pathname.isDirectory()) {
				return (pathname.getName().startsWith(".") == false);
			} else if (pathname.isFile()) {
				return ((pathname.getName().startsWith(".") == false) && pathname
						.getName().endsWith(cachetextExt));
			}
			return false;
		}
	};

	/**
	 * Reads line by line and ends every line, including the last, with "\n". Returns null when the
	 * file is missing or a read fails.
	 */
	public static String parseISToString(File file) {
		InputStream is = null;

		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		DataInputStream din = new DataInputStream(is);
		StringBuffer sb = new StringBuffer();
		String line = null;
		try {
			while ((line = din.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (Exception ex) {
			ex.getMessage();
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
			}
		}
		return sb.toString();
	}

	/**
	 * For "/docs/a.pdf" with cacheFolder "/cache/" and hash "123" this reads "/cache/123.ch", so
	 * cacheFolder must end with a separator; plain or unsupported paths are read directly.
	 */
	public static String fastFileReader(String path, String cacheFolder,
			String hashcache) {
		String s;

		if (IOHelper.isFormatSupported(path) == IOHelper.fileType.MSOFFICE
				|| IOHelper.isFormatSupported(path) == IOHelper.fileType.ADOBE) {
			Log.v(TAG, "" + hashcache);

			s = IOHelper.fastTextFileReader(new File(cacheFolder
					+ hashcache
					+ IOHelper.cachetextExt));
		} else {
			Log.v(TAG, path);
			s = IOHelper
					.fastTextFileReader(new File(path));
		}

		return s;
	}

	/**
	 * Reads the file into a string by copying the mapped bytes.
	 */

	public static String fastTextFileReader(File file) {

		// Stays empty when opening or mapping fails, so callers cannot tell a failed read from an
		// empty file.
		String result = "";
		try (FileChannel roChannel = new RandomAccessFile(file, "r")
					.getChannel()) {
			ByteBuffer roBuf = roChannel.map(FileChannel.MapMode.READ_ONLY, 0,
					(int) roChannel.size());
			byte[] bytearr = new byte[roBuf.remaining()];

			roBuf.get(bytearr);
			result = new String(bytearr);

			roBuf.clear();
			bytearr = null;
			roChannel.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Returns the raw mapped bytes, or null when the file cannot be opened or mapped.
	 */
	public static byte[] fastFileReader(File file) {
		byte[] bytearr = null;
		try (FileChannel roChannel = new RandomAccessFile(file, "r").getChannel()) {

			ByteBuffer roBuf = roChannel.map(FileChannel.MapMode.READ_ONLY, 0,
					(int) roChannel.size());

			bytearr = new byte[roBuf.remaining()];
			roBuf.get(bytearr);

			roBuf.clear();
			roChannel.close();
			return bytearr;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean fastTextWriter(String Content, String filePath) {

		// FileOutputStream creates the file or truncates an existing one, so the previous content
		// is replaced; the text is encoded with the platform default charset, and true is returned
		// only after the write call returns.
		try (FileOutputStream fOut = new FileOutputStream(filePath)) {

			FileChannel fChan = fOut.getChannel();
			ByteBuffer mBuf = ByteBuffer.wrap(Content.getBytes());

			fChan.write(mBuf);
			fChan.close();
			fOut.close();
			return true;
		} catch (IOException exc) {
			Log.e(TAG, exc.toString());
		}
		return false;
	}

	public static String fastTextFileReader2(File file) {
		String s = null;
		try (FileInputStream fis = new FileInputStream(file)) {
			FileChannel fc = fis.getChannel();

			// Reads through a heap buffer sized to the file and returns null, not an empty string,
			// on failure.
			ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
			fc.read(bb);
			bb.flip();
			s = new String(bb.array());
			fc.close();
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			s = null;
		}
		return s;
	}

	@Deprecated
	public static byte[] fastTextFileReader2ByteArr(File file) {

		byte[] bytearr = null;
		try (FileChannel roChannel = new RandomAccessFile(file, "r").getChannel()) {

			ByteBuffer roBuf = roChannel.map(FileChannel.MapMode.READ_ONLY, 0,
					(int) roChannel.size());

			bytearr = new byte[roBuf.remaining()];
			roBuf.get(bytearr);

			roBuf.clear();
			roChannel.close();
			return bytearr;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;

	}

	public static String getExtension(String fullPath) {
		// With no dot, lastIndexOf gives -1 and the whole path comes back lowercased;
		// "dir/Notes.TXT" yields "txt".
		int dot = fullPath.lastIndexOf(EXTENSION_SEPARATOR);
		return fullPath.substring(dot + 1).toLowerCase();
	}

	public static String getFileName(String fullPath) {
		int dot = fullPath.lastIndexOf(EXTENSION_SEPARATOR);
		int sep = fullPath.lastIndexOf(PATH_SEPARATOR);
		// Takes the text between the last slash and the last dot, so "a/b.txt" gives "b".
		return fullPath.substring(sep + 1, dot);
	}

	public static String getFileNameWithExt(String filePath) {
		// Returns the last slash-separated piece: "a/b/c.pdf" gives "c.pdf", and a path with no
		// slash is returned whole.
		String s[] = filePath.split(PATH_SEPARATOR);
		return s[s.length - 1];
	}

	/**
	 * @return Returns the type of this file by its extension: plain text, PDF,
	 *         MS Office or unsupported.
	 */
	public static IOHelper.fileType isFormatSupported(String path) {
		// Checks in the order plain, PDF, Office, so an extension that appears in more than one
		// list takes the first match.
		return sPlainExtension.contains(getExtension(path)) ? IOHelper.fileType.PLAIN
				: ((sAdobeExtension.contains(getExtension(path)) ? IOHelper.fileType.ADOBE
						: (sMSExtension.contains(getExtension(path)) ? IOHelper.fileType.MSOFFICE
								: IOHelper.fileType.UNSUPPORTED)));
	}
}
