package com.dradenix.ase.lucene;

import android.util.Log;

import com.dradenix.ase.common.FileDescriptor;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TieredMergePolicy;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.util.Version;

/**
 * Holds one process-wide IndexWriter that every caller shares through static methods. initialize
 * must run first, because commit, cleanup and deleteFile use the writer directly.
 */
public class IndexUpdater {
	private static final String TAG = "LuceneHelper";
	private static IndexWriter mNewIndexWriter;

	public static void initialize(String indexfilepath, boolean create) {
		IndexUpdater.initializeIndexWriter(indexfilepath, create);
	}
	
	/**
	 * Returns false both when no index exists and when the directory cannot be opened. The
	 * IOException is only logged.
	 */
	public static boolean isIndexFileExist(String indexfile) {
		boolean exist = false;
		try (Directory dir = FSDirectory.open(new File(indexfile))) {
			exist = IndexReader.indexExists(dir);
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, e.toString());
		}
		return exist;
	}

	/**
	 * With create=true, OpenMode.CREATE wipes any documents already in the directory. With false,
	 * they are kept and an index is created only if none exists. Exceptions are printed, not
	 * thrown, so after a failure mNewIndexWriter keeps its earlier value.
	 */
	public static void initializeIndexWriter(String indexfilepath, boolean create) {
		Directory dir = null;
		try {
			dir = FSDirectory.open(new File(indexfilepath));
		} catch (IOException e1) {
			e1.printStackTrace();
			// No writer can be made without the folder; the earlier one is kept.
			return;
		}

		// This analyzer and Version must match the ones SearchFiles uses to parse queries, or the
		// query terms for "contents" will not match the indexed terms.
		Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
		IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_36, analyzer);
		
		TieredMergePolicy tieredMergePolicy = new TieredMergePolicy();
    iwc.setMergePolicy(tieredMergePolicy);
    // Added documents are buffered in memory up to 48 MB before being flushed as a new segment.
    iwc.setRAMBufferSizeMB(48);
		try {
			if (create) {
				// Create a new index in the directory, removing any
				// previously indexed documents:
				iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			} else {
				// Add new documents to an existing index:
				iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			}
			mNewIndexWriter = new IndexWriter(dir, iwc);
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (LockObtainFailedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void cleanup() {
		try {
			 // Closing commits pending changes and releases the write lock. After this, initialize
			 // must run again before the writer is used.
			 mNewIndexWriter.close();
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static IndexWriter getNewIndexWriter() {
		return mNewIndexWriter;
	}
	
	public static synchronized void commit() {
		try {
			// Makes added, updated and deleted documents durable and visible to readers opened
			// afterwards. Readers that are already open keep their old view.
			mNewIndexWriter.commit();
		} catch (CorruptIndexException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Builds one document per file. Path, title, extension and hash are each indexed as one whole
	 * term so exact-match lookups work. Contents are analyzed for full-text search but not stored,
	 * so highlighting has to read the text again from the file.
	 */
	public static void indexFile(IndexWriter writer, FileDescriptor fileDesp) throws IOException {
		    // make a new, empty document
		    Document doc = new Document();

		    // Add the path of the file as a field named "path".  Use a
		    // field that is indexed (i.e. searchable), but don't tokenize 
		    // the field into separate words and don't index term frequency
		    // or positional information:
		    Field pathField = new Field(LuceneConstant.FIELD_PATH, fileDesp.getFilePath(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
		    pathField.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
		    doc.add(pathField);

		    // Add the title of the file as a field named "title".  Use a
		    // field that is indexed (i.e. searchable), but don't tokenize 
		    // the field into separate words and don't index term frequency
		    // or positional information:
		    Field titleField = new Field(LuceneConstant.FIELD_TITLE, fileDesp.getFilename(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
		    titleField.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
		    doc.add(titleField);
		    
		    // Add the extension of the file as a field named "extension".  Use a
		    // field that is indexed (i.e. searchable), but don't tokenize 
		    // the field into separate words and don't index term frequency
		    // or positional information:
		    Field extField = new Field(LuceneConstant.FIELD_EXT, fileDesp.getFileExtension(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
		    extField.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
		    doc.add(extField);

		    // Add the hash of the file as a field named "hash".  Use a
		    // field that is indexed (i.e. searchable), but don't tokenize 
		    // the field into separate words and don't index term frequency
		    // or positional information:
		    Field hashField = new Field(LuceneConstant.FIELD_HASH, fileDesp.getHash(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
		    hashField.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
		    doc.add(hashField);

		    // Add the last modified time of the file as a numeric field named "modified".
		    NumericField modifiedField = new NumericField(LuceneConstant.FIELD_MODIFIED);
		    // The "modified" and "filesize" NumericFields are indexed for range queries but not
		    // stored, so Document.get returns null for them on hits.
		    modifiedField.setLongValue(fileDesp.getLastModified());
		    doc.add(modifiedField);

		    // Add the size of the file as a numeric field named "filesize".
		    NumericField fileSizeField = new NumericField(LuceneConstant.FIELD_SIZE);
		    fileSizeField.setLongValue(fileDesp.getSize());
		    doc.add(fileSizeField);
		    
		    // Add the contents of the file to a field named "contents".
		    // The text is tokenized and indexed, but not stored.
		    doc.add(new Field(LuceneConstant.FIELD_CONTENTS, fileDesp.getData(), Field.Store.NO, Field.Index.ANALYZED));
		    
		    // The mode comes from the writer passed in, not from mNewIndexWriter, so the caller's
		    // writer decides between adding and replacing.
		    if (writer.getConfig().getOpenMode() == IndexWriterConfig.OpenMode.CREATE) {
		      // New index, so we just add the document (no old document can be there):
		      Log.d(TAG, "adding " + fileDesp.getFilePath());
		      writer.addDocument(doc);
		    } else {
		      // Existing index (an old copy of this document may have been indexed) so 
		      // we use updateDocument instead to replace the old one matching the exact 
		      // path, if present:
		      Log.d(TAG, "updating " + fileDesp.getFilePath());
		      // In append mode the key is the exact path term, so re-indexing the same path
		      // replaces the old document instead of adding a duplicate.
		      writer.updateDocument(new Term(LuceneConstant.FIELD_PATH, fileDesp.getFilePath()), doc);
		    }
		  
	}

	public static void deleteFile(String docsPath) throws IOException, ParseException {
		
		// This matches the untokenized path exactly as indexFile stored it; a path spelled
		// differently deletes nothing. Readers see the deletion only after a commit.
		Term term = new Term(LuceneConstant.FIELD_PATH, docsPath);
		mNewIndexWriter.deleteDocuments(term);
		Log.d(TAG, "deleting file from index "+ docsPath);

	}
}
