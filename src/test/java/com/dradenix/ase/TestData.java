/*
 * Writes the fixtures under external storage that the indexing tests search. watched creates and
 * returns the folder. text writes a string with FileWriter, creating missing parent folders first.
 * pdf builds one PDFBox page per argument, each with its single line in 12 pt Helvetica.
 */
package com.dradenix.ase;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/** Makes the files that the tests index: plain text, and PDFs of one line a page. */
public class TestData {

	/** The watched folder: external storage + R.string.watch_folder. */
	public static File watched() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
		// The result is ignored: an existing folder is fine, and later writes fail if creation
		// did.
		dir.mkdirs();
		return dir;
	}

	public static File text(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file)) {
			w.write(content);
		}
		return file;
	}

	public static File pdf(File file, String... pages) throws Exception {
		file.getParentFile().mkdirs();
		PDDocument doc = new PDDocument();
		for (String line : pages) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDPageContentStream stream = new PDPageContentStream(doc, page);
			stream.beginText();
			stream.setFont(PDType1Font.HELVETICA, 12);
			// The line starts 72 points from the left and 700 points up from the page's bottom
			// edge.
			stream.moveTextPositionByAmount(72, 700);
			stream.drawString(line);
			stream.endText();
			stream.close();
		}
		// The document is saved before it is closed, since closing releases it.
		doc.save(file.getPath());
		doc.close();
		return file;
	}
}
