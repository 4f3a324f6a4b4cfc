/*
 * Shared string constants, used by implementing the interface or by qualified name. Most are one
 * or two letter tokens; the rest are punctuation, a space, a newline, the empty string and a
 * charset name.
 */
package com.dradenix.module.pdflib.util;

public interface StaticStringInterface {
	
	public static final String A = "A";
	public static final String BI = "BI";
	public static final String BPC = "BPC";
	public static final String C = "C";
	public static final String CS = "CS";
	public static final String D = "D";
	public static final String DOT=".";
	public static final String EMPTY="";
	public static final String F = "F";
	public static final String H = "H";
	public static final String I = "I";
	public static final String ID = "ID";
	public static final String N = "N";
	public static final String O = "O";
	public static final String P = "P";
	public static final String Q = "Q";
	public static final String QUOTE = "'";
	public static final String R = "R";
	public static final String S = "S";
	public static final String SLASH = "/";
	/**
	 * Holds a newline character, not a slash followed by n.
	 */
	public static final String SLASH_N = "\n";
	public static final String SPACE = " ";
	public static final String T = "T";
	public static final String U = "U";
	/**
	 * A standard charset name accepted by String and Charset methods.
	 */
	public static final String UTF_16 = "UTF-16";
	public static final String V = "V";
	public static final String W = "W";
	public static final String X = "X";
	public static final String Y = "Y";
}
