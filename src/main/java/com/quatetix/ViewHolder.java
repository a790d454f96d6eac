/*
 * Groups four text views, an image, a progress bar and the ContentInfo they show; the views are
 * package-private fields, and only the ContentInfo has accessors.
 */
package com.quatetix;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ViewHolder 
{
	TextView text1;
	TextView text2;
	TextView text3;
	TextView text4;
	ImageView image;
	ProgressBar prg;
	ContentInfo cInfo;
	
	public ViewHolder(ContentInfo cInfo)
	{
		this.cInfo = cInfo;
	}

	public ContentInfo getCInfo() {
		return cInfo;
	}

	public void setCInfo(ContentInfo cInfo) {
		this.cInfo = cInfo;
	}
	
}
