/*
 * Feeds a list of HotsInfo items to a list view, one hot_item row per entry showing title, price
 * and picture. getView reuses rows through a view holder stored in each row's tag. Each picture
 * comes from a local JPEG named after the row position, not from the item's picture URL. The
 * adapter holds the caller's list itself, not a copy.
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
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class HotsInfoAdapter extends BaseAdapter {
	private ArrayList<HotsInfo> hotsInfos = new ArrayList<HotsInfo>();
	private LayoutInflater mInflater;
	private ConfigInfo cfgInfo;
	private String homeDir;
	private Context context;
	
	public HotsInfoAdapter(Context context, ArrayList<HotsInfo> hotsInfoss) {
		super();
		this.context = context;
		mInflater = LayoutInflater.from(context);
		hotsInfos = hotsInfoss;
	}

	@Override
	public int getCount() {
		return hotsInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return hotsInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs follow list order rather than the items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HotsViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.hot_item, null);
			holder = new HotsViewHolder();
			holder.textName = (TextView) convertView.findViewById(R.id.TextViewHotItemTitle);
			holder.textPrice = (TextView) convertView.findViewById(R.id.TextViewHotItemPrice);
			holder.imageView = (ImageView) convertView.findViewById(R.id.ImageViewHotItemPicture);
			// The holder kept in the tag lets a recycled row skip the three findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (HotsViewHolder) convertView.getTag();
		}
		holder.textName.setText(hotsInfos.get(position).getHotsTitle());
		holder.textPrice.setText("价格：" + hotsInfos.get(position).getHotsPrice());
		
		Bitmap bm = getlocalBitmap(position);
		if (bm != null) {
			holder.imageView.setImageBitmap(getlocalBitmap(position));
		} else {
			// Clearing the image matters for recycled rows, which would otherwise keep the
			// previous item's picture.
			holder.imageView.setImageDrawable(null);
		}
		
		return convertView;
	}

	private class HotsViewHolder {
		TextView textName;
		ImageView imageView;
		TextView textPrice;
	}

	// 本地获取图片方法
	public Bitmap getlocalBitmap(int id) {
		String path = "/data/data/com.quatetix/files/MainInfo/HotsInfo/";
		// Position 3 maps to 3.jpg in this folder; a missing file yields null, not the default
		// picture.
		String url = path + id + ".jpg";
		Bitmap bitmap;
		File myFile = new File(url);
		if (!myFile.exists()) {
			bitmap = null;
		} else {
			try {
				InputStream is = new FileInputStream(myFile);
				// decodeStream returns null for data it cannot decode, so a corrupt file also ends
				// in a cleared image.
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			}
		}
		return bitmap;
	}

	// 本地获取默认图片方法
	public Bitmap getdefaultBitmap() {
		AssetManager assets = context.getAssets();
		Bitmap bitmap;
		try {
			// Reads default.png from the app's assets; an IOException leaves the result null.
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
