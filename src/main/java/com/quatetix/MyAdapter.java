/*
 * Feeds ContentInfo entries to a ListView, with each row showing either a directory name or a
 * content's name, author, publisher, download status and thumbnail. Rows are recycled through a
 * ViewHolder kept in the view tag, and every holder handed out is collected in holders, which
 * getHolders returns to callers. Thumbnails are looked up under the home dir's thumb path by the
 * file name taken from the thumb URL, falling back to the default.png asset.
 */
package com.quatetix;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatetix.FileUtils.FileDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MyAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this with the caller's list itself, so changes the caller makes to
	 * that list show after the adapter is notified.
	 */
	private ArrayList<ContentInfo> cInfos = new ArrayList<ContentInfo>();
	private LayoutInflater mInflater;
	private Context context;
	private String homeDir;
	/**
	 * Gains one holder per inflated row, since recycled rows reuse their holder, so its size
	 * follows the number of views created rather than the list length.
	 */
	private ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();

	public MyAdapter(Context context, ArrayList<ContentInfo> infos) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.cInfos = infos;
	}

	public ArrayList<ViewHolder> getHolders(){
		return this.holders;
	}
	
	@Override
	public int getCount() {
		return cInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return cInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.contentitem, null);
			// The entry passed here is only the one at inflation time; when the view is recycled
			// for another position, the holder keeps it.
			holder = new ViewHolder(cInfos.get(position));

			holder.text1 = (TextView) convertView
					.findViewById(R.id.content_author);
			holder.text2 = (TextView) convertView
					.findViewById(R.id.content_name);
			holder.text3 = (TextView) convertView
					.findViewById(R.id.content_press);
			holder.text4 = (TextView) convertView.findViewById(R.id.prg_num);
			holder.image = (ImageView) convertView
					.findViewById(R.id.content_image);
			holder.prg = (ProgressBar) convertView
					.findViewById(R.id.content_prg);

			convertView.setTag(holder); // 绑定ViewHolder對象

		} else {
			holder = (ViewHolder) convertView.getTag(); // 取出ViewHolder對象
		}

		// Directory rows blank the author, publisher and status text and hide the progress bar.
		if (cInfos.get(position).getIsDirectory()) {
			holder.text2.setText(cInfos.get(position).getProductName());
			holder.text1.setText("");
			holder.text3.setText("");
			holder.text4.setText("");
			holder.prg.setVisibility(View.GONE);
		} else {
			// The progress bar shows only while downloading. A status outside these five leaves
			// text4 and the bar as the recycled view had them.
			if (cInfos.get(position).getStatus() == ContentInfo.DOWN_ING) {
				holder.prg.setVisibility(View.VISIBLE);
				holder.text4.setText(""
						+ cInfos.get(position).getProgress());
			} else if (cInfos.get(position).getStatus() == ContentInfo.DOWN_WAIT) {
				holder.prg.setVisibility(View.GONE);
				holder.text4.setText("等待下载");
			} else if (cInfos.get(position).getStatus() == ContentInfo.DOWN_FAIL) {
				holder.prg.setVisibility(View.GONE);
				holder.text4.setText("下载失败");
			} else if (cInfos.get(position).getStatus() == ContentInfo.DOWN_PAUSE) {
				holder.prg.setVisibility(View.GONE);
				holder.text4.setText("暂停");
			} else if(cInfos.get(position).getStatus() == ContentInfo.DOWN_DONE){
				holder.prg.setVisibility(View.GONE);
				holder.text4.setText("");
			}
			holder.text2.setText(cInfos.get(position).getContentName());
			if (cInfos.get(position).getAuthor() == null
					|| cInfos.get(position).getAuthor().equals("")) {
				holder.text1.setText("");
			} else {
				holder.text1.setText("作者：" + cInfos.get(position).getAuthor());
			}

			if (cInfos.get(position).getPressName() == null) {
				holder.text3.setText("");
			} else {
				// This publisher gets its own label instead of the publisher prefix.
				if("新华通讯社".equals(cInfos.get(position).getPressName())){
					holder.text3.setText("新华通讯社出品 ");
				}else{
				holder.text3.setText("出版社："
						+ cInfos.get(position).getPressName());
				}
			}
		}
		// Reads and decodes the thumbnail from storage on every getView call, including for
		// recycled rows.
		holder.image.setImageBitmap(getlocalBitmap(cInfos.get(position)));
		if (!holders.contains(holder)) {
			holders.add(holder);
		}
		return convertView;
	}

	public Bitmap getlocalBitmap(ContentInfo cInfo) {
		Bitmap bitmap;
		if (cInfo.getIsDirectory()) {
			bitmap = BitmapFactory.decodeResource(MyApplication.getInstance().getResources(), R.drawable.directory);
		} else {
			// The home dir is re-read on each call, so a changed storage location applies from the
			// next row drawn.
			homeDir = ConfigInfo.getHomeDir();
			String path = FileDirectory.getThumbPath(homeDir);
			// The path is the thumb directory followed by the file name that getFileNameByURL
			// takes from the entry's thumb URL.
			String url = new StringBuilder(path).append(
					FileDirectory.getFileNameByURL(cInfo.getThumbUrl()))
					.toString();
			File myFile = new File(url);
			if (!myFile.exists()) {
				bitmap = getdefaultBitmap();
			} else {
				try {
					InputStream is = new FileInputStream(myFile);
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					bitmap = getdefaultBitmap();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Returns null if the asset cannot be opened, and the row's ImageView is then given null.
	 */
	public Bitmap getdefaultBitmap() {
		AssetManager assets = context.getAssets();
		Bitmap bitmap;
		try {
			InputStream is = assets.open("default.png");
			bitmap = BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}
}
