/*
 * Holds the shared strings: the Lucene field names under which files are indexed and searched, the
 * HTML tags placed around highlighted terms, and the result-map key that holds the highlight text.
 */
package com.dradenix.ase.lucene;

public class LuceneConstant {
	public static final String HighlightFormatterPrefix = "<font color=\"red\">";
	public static final String HighlightFormatterSuffix = "</font>";
	
	public static final String KEY_HIGHLIGHTER = "highlighter";

	// Lucene 
	public static final String FIELD_PATH  = "path";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_CONTENTS = "contents";
	public static final String FIELD_EXT    = "extension";
	public static final String FIELD_HASH    = "hash";
	public static final String FIELD_MODIFIED    = "modified";
	public static final String FIELD_SIZE    = "filesize";
	public static final String UTF8 = "UTF-8";
}
