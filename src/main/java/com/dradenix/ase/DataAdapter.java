/*
 * Turns each search result, held as a ResultHolder, into a list row with a title, a path, an
 * HTML-formatted snippet and an icon chosen from the title's file extension. A row view is
 * inflated only when the list offers none to reuse. Its child views are then cached in a
 * DataViewHolder stored as the view's tag, so a recycled row skips the lookups. getView reads its
 * rows by position from the list given to the constructor.
 */
package com.dradenix.ase;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradenix.ase.pool.ResultHolder;

import java.util.ArrayList;

public class DataAdapter extends ArrayAdapter<ResultHolder> {
	private Context mContext;
	private ArrayList<ResultHolder> mData;
	/**
	 * Holder for the row being bound in the current getView call; it is reassigned on every call,
	 * so it carries nothing from one row to the next.
	 */
	private DataViewHolder mHolder;
	
	public DataAdapter(Context context, int textViewResourceId,
			ArrayList<ResultHolder> objects) {
		super(context, textViewResourceId, objects);
		this.mContext=context;
		this.mData=objects;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A null view means no row can be reused, so one is inflated against parent without
		// attaching it, because the list attaches rows itself.
		if (view==null) {
			LayoutInflater inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view=inflater.inflate(R.layout.list_content_layout, parent, false);
			mHolder=new DataViewHolder();
			mHolder.mIcon=(ImageView)view.findViewById(R.id.content_icon);
			mHolder.mMainText=(TextView)view.findViewById(R.id.title_text);
			mHolder.mSubText=(TextView)view.findViewById(R.id.path_subtext);
			mHolder.mContentText=(TextView)view.findViewById(R.id.content_subtext);
			view.setTag(mHolder);
		}
		else {
			// A recycled row already carries the holder set as its tag when it was first inflated.
			mHolder=(DataViewHolder)view.getTag();
		}
		
		ResultHolder result=mData.get(position);
		String title=result.get("title");
		mHolder.mMainText.setText(title);
		mHolder.mSubText.setText(result.get("path"));
		// The snippet is parsed as HTML, so markup in it is shown as styling rather than as
		// literal tags.
		mHolder.mContentText.setText(Html.fromHtml(result.get("highlighter")));
		
		int iconId=-1;
		//select an image for specific file format
		String extension=title.substring(title.lastIndexOf('.')+1, title.length());
		// The extension is the text after the last dot, matched ignoring case; with no dot,
		// lastIndexOf gives -1, so the whole title is taken. For example, "report.PDF" yields
		// "PDF" and gets the pdf icon, while "README" falls through to the unknown icon.
		if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx"))
			iconId=R.drawable.doc;
		else if (extension.equalsIgnoreCase("txt") || extension.equalsIgnoreCase("text"))
			iconId=R.drawable.txt_icon;
		else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx") || extension.equalsIgnoreCase("xlsm"))
			iconId=R.drawable.excel;
		else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx"))
			iconId=R.drawable.powerpoint;
		else if (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("gzip"))
			iconId=R.drawable.zip;
		else if (extension.equalsIgnoreCase("pdf"))
			iconId=R.drawable.pdf;
		else if (extension.equalsIgnoreCase("xml") || extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")
				|| extension.equalsIgnoreCase("css") || extension.equalsIgnoreCase("json") || extension.equalsIgnoreCase("js"))
			iconId=R.drawable.xml_html;
		else{
			iconId=R.drawable.unknown;
		}
		// Every branch sets iconId, so the -1 start value never reaches setImageResource.
		mHolder.mIcon.setImageResource(iconId);
		return view;
	}

}
