/*
 * Answers a text query in two steps over an index on disk. performPagedSearch parses the query
 * against the contents field, runs it and copies the stored hash, title and path of each hit into
 * ResultHolder maps. renderHighlight then rereads each hit's text through IOHelper.fastFileReader,
 * using the path and hash from that map, and adds red-highlighted fragments under the highlighter
 * key. Both steps build the same StandardAnalyzer and QueryParser setup, so the terms searched and
 * the terms marked agree. The steps share no state; the list from the first is the input to the
 * second.
 */
package com.dradenix.ase.lucene;

import android.util.Log;

import com.dradenix.ase.common.IOHelper;
import com.dradenix.ase.pool.ResultHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Version;

/** Searches the file index and renders highlighted fragments for the hits. */
public class SearchFiles {

  private static final String TAG = SearchFiles.class.getCanonicalName();

  public static final int HitsPerPage = 20;

  /**
   * Runs the query against the "contents" field of the index and returns
   * hash, title and path of the top 200 hits. The given field is ignored.
   */
  public static ArrayList<ResultHolder> performPagedSearch(String index, String field, 
                                     String queryStr) throws CorruptIndexException, IOException, ParseException, InvalidTokenOffsetsException {
      
      // Overwriting the parameter makes contents the default field for terms without a field
      // prefix, and the logged query is printed against it too.
      field = LuceneConstant.FIELD_CONTENTS;
      
      // A new reader is opened on each call, so the search sees the index as the writer's last
      // commit left it on disk.
      IndexReader reader = IndexReader.open(NIOFSDirectory.open(new File(index)));
      try {
          Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
          QueryParser parser = new QueryParser(Version.LUCENE_36, field, analyzer);
          Query convertedquery = parser.parse(queryStr);
          IndexSearcher searcher = new IndexSearcher(reader);
          // Rewriting against this reader expands wildcard and prefix terms into the terms present
          // in the index, so the log shows what is really matched.
          convertedquery = convertedquery.rewrite(reader);
      
          Log.d(TAG, "Searching for: " + convertedquery.toString(field));
          // At most 200 hits come back, ordered by score; with no match the array is empty and an
          // empty list is returned.
          TopDocs results = searcher.search(convertedquery, 200); 
          ScoreDoc[] hits = results.scoreDocs;
      
          ArrayList<ResultHolder> rawResult = new ArrayList<ResultHolder>();
          for (int i=0;i < hits.length;i++) {             
              int docId = hits[i].doc;
              // Only stored fields come back; contents is indexed but not stored, so the text for
              // highlighting has to be read from the file again later.
              Document d = searcher.doc(docId);
              ResultHolder r = new ResultHolder();
              // The keys are plain strings rather than the field constants, and renderHighlight
              // reads "path" and "hash" back under these same names.
              r.put("hash", d.get(LuceneConstant.FIELD_HASH));
              r.put("title", d.get(LuceneConstant.FIELD_TITLE));
              r.put("path", d.get(LuceneConstant.FIELD_PATH));
              rawResult.add(r);
          }
          return rawResult;
      } finally {
          // The hits have already been copied into ResultHolders, so the reader can be closed
          // before returning, and it is closed too when the query can't be parsed.
          reader.close();
      }
  }
  
  
  public static List<ResultHolder> renderHighlight(String queryString, List<ResultHolder> rawResult, String cacheFolder) throws ParseException, IOException, InvalidTokenOffsetsException {
      List<ResultHolder> result = new ArrayList<ResultHolder>(rawResult.size());
      Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
      QueryParser parser = new QueryParser(Version.LUCENE_36, LuceneConstant.FIELD_CONTENTS, analyzer);
      // Parsed again from the raw string with the same parser setup as performPagedSearch, so the
      // highlighted terms are those of the search.
      Query baseQuery =  parser.parse(queryString);
      Formatter formatter = new SimpleHTMLFormatter(
    		 LuceneConstant.HighlightFormatterPrefix, LuceneConstant.HighlightFormatterSuffix);
      QueryScorer baseQueryScorer = new QueryScorer(baseQuery);
      
      Highlighter highlighter = new Highlighter(formatter, baseQueryScorer);
      // The text is cut into fragments of about 50 characters, and the highlighter keeps the ones
      // scoring best against the query.
      Fragmenter fragment = new SimpleFragmenter(50);
      highlighter.setTextFragmenter(fragment);
        
      for (int i =0; i < rawResult.size(); i++) {
            ResultHolder r = rawResult.get(i);
            // One read per hit, keyed by the stored path and hash, with cacheFolder passed
            // through.
            String str= IOHelper.fastFileReader(r.get("path"), cacheFolder, r.get("hash"));
                    
            int maxNumFragmentsRequired = 5;
            String fragmentSeparator = " ... ";
            // Only fragments that contain a query term are returned, up to five, so a text without
            // a match gives an empty array and h stays empty.
            String[] hs = highlighter.getBestFragments(analyzer, LuceneConstant.FIELD_CONTENTS, str, maxNumFragmentsRequired);
            String h = "";
            for (String s : hs) {
            	// Each fragment is prefixed with the separator, so fragments a and b give " ... a
            	// ... b", with a leading separator.
            	h += (fragmentSeparator + s);
            }
            Log.d(TAG, h);
            r.put(LuceneConstant.KEY_HIGHLIGHTER, h);
            // i always equals the current size of result, so add(i, r) appends and keeps the order
            // of rawResult.
            result.add(i, r);
      }

      return result;
  }
}
