/*
 * Picks the parser task by the type IOHelper.isFormatSupported reports (ADOBE, MSOFFICE or PLAIN);
 * any other type returns null, so callers must check.
 */
package com.dradenix.ase.pool.Runnable;

import com.dradenix.ase.common.IOHelper;

public class ParserFactory {
	public static ParserRunnable getParserRunnable(String url, int requestType) {
		IOHelper.fileType type = IOHelper.isFormatSupported(url);
		return type == IOHelper.fileType.ADOBE ? new PdfParserRunnable(url, requestType)
				: type == IOHelper.fileType.MSOFFICE ? new DocParserRunnable(url,
						requestType) : type == IOHelper.fileType.PLAIN ? new PlainRunnable(
						url, requestType) : null;
	}
}
