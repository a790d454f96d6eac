/*
 * Feeds a list of SalesInfo entries to an Android adapter view, showing each entry's price and a
 * cover picture. getView() reuses row views through a holder. It loads the picture from a file
 * named after the row position rather than from the entry's picUrl, so those files must follow the
 * list's order. getdefaultBitmap() produces a scaled fallback image from the app assets.
 */
package com.quatetix;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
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

public class SalesInfoAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private ArrayList<SalesInfo> salesInfos = new ArrayList<SalesInfo>();
	private ConfigInfo cfgInfo;
	private String homeDir;

	public SalesInfoAdapter(Context c, ArrayList<SalesInfo> salesInfoss) {
		context = c;
		this.mInflater = LayoutInflater.from(c);
		// The caller's list is kept by reference, so later changes to it appear after
		// notifyDataSetChanged().
		salesInfos = salesInfoss;

	}

	@Override
	public int getCount() {
		return salesInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return salesInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SalesViewHolder holder = null;

		if (convertView == null) {
			convertView = this.mInflater.inflate(R.layout.recom_item,
					null);

			holder = new SalesViewHolder();

			holder.textPrice = (TextView) convertView
					.findViewById(R.id.TextViewRecomItemPrice);

			holder.imageView = (ImageView) convertView
					.findViewById(R.id.ImageViewRecomItemPicture);

			holder.imageFg = (ImageView) convertView
					.findViewById(R.id.ImageViewRecomItemFg);

			convertView.setTag(holder);
		} else {
			holder = (SalesViewHolder) convertView.getTag();
		}

		// The picture view is sized to the intrinsic size of the foreground overlay's background
		// drawable so that the cover lines up beneath it; the same LayoutParams object ends up on
		// both views.
		ViewGroup.LayoutParams lp = holder.imageFg.getLayoutParams();
		lp.width = holder.imageFg.getBackground().getIntrinsicWidth();
		lp.height = holder.imageFg.getBackground().getIntrinsicHeight();
		holder.imageView.setLayoutParams(lp);

		holder.textPrice.setText(salesInfos.get(position).getBooksPrice());

		Bitmap bookBitmap = getlocalBitmap(position);

		// When there is no decodable file the background is cleared explicitly, because a recycled
		// row would otherwise keep the previous row's cover.
		if (bookBitmap != null) {
			holder.imageView.setBackgroundDrawable(new BitmapDrawable(bookBitmap));
		} else {
			holder.imageView.setBackgroundDrawable(null);
		}

		return convertView;
	}

	private class SalesViewHolder {
		TextView textPrice;
		ImageView imageView;
		ImageView imageFg;
	}

	/**
	 * Looks up <id>.jpg under the app's MainInfo/SalesInfo files directory, e.g. id 3 reads 3.jpg.
	 * Returns null when the file is missing, unreadable or cannot be decoded.
	 */
	public Bitmap getlocalBitmap(int id) {
		String path = "/data/data/com.quatetix/files/MainInfo/SalesInfo/";
		String url = path + id + ".jpg";
		Bitmap bitmap = null;

		File myFile = new File(url);
		if (!myFile.exists()) {
			bitmap = null;
			return bitmap;
		}

		try {
			InputStream is = new FileInputStream(myFile);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	public Bitmap getdefaultBitmap() {
		AssetManager assetManager = context.getAssets();
		InputStream is = null;
		Bitmap bitmap;
		try {
			is = assetManager.open("default.png");

			bitmap = BitmapFactory.decodeStream(is);

			is.close();

		} catch (IOException e) {
			e.printStackTrace();
			// Returns null when the asset cannot be opened or read.
			return null;
		}

		int h = bitmap.getHeight();
		int w = bitmap.getWidth();

		// Scales to 80 by 121 pixels with each axis scaled on its own, so a 160x242 image gets
		// factors 0.5 and 0.5, while other aspect ratios are stretched.
		int new_h = 121;
		int new_w = 80;

		float scaleWidth = (float) new_w / w;
		float scaleHeight = (float) new_h / h;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,
				true);

		return resizedBitmap;
	}
}
