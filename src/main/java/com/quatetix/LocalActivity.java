/*
 * Shows the local-content screen as a tabbed activity. onCreate wires three of the four bottom
 * image buttons to start MainActivity, OnLineActivity or SettingActivity. It then builds six tabs,
 * each running ContentListActivity with an integer "id" extra taken from ids. When the configured
 * home directory equals ConfigInfo.CONFIG_HOME_DIR and external storage is not mounted, a dialog
 * is shown whose button finishes the activity. A tab-change listener keeps only the current tab on
 * the selected background. getlocalBitmap and getdefaultBitmap load a thumbnail PNG from the home
 * directory's thumb path, falling back to a bundled asset.
 */
package com.quatetix;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.XMLParse.log;
import com.quatetix.service.UpdateDownlist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalActivity extends TabActivity{	
    private String homeDir;
    
	private String TAG = "LocalActivity :";
	private UpdateDownlist downloadService;
	private ImageButton btn_home;
	private ImageButton btn_online;
	private ImageButton btn_local;
	private ImageButton btn_setting;
	ImageView categoryImage;
	/**
	 * ids and icons are matched by index: tab i uses ids[i] as its tag and "id" extra and icons[i]
	 * as its indicator, so tab 1 has tag "104" and icon tab_newspaper.
	 */
	int ids[] = { 3, 104, 5, 4, 6,233};
	int icons[] ={R.drawable.tab_news,R.drawable.tab_newspaper,R.drawable.tab_periodical,R.drawable.tab_book,R.drawable.tab_video,R.drawable.tab_library};
	String tags[] = { "book", "video", "news", "book1", "vid2eo", "new3s" };
	String titles[] = { "新闻", "报纸", "期刊", "图书", "视频", "图书馆" };

	
	
	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("MainActivity:----->onStart!:");
	}
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("MainActivity:----->onPause!:");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		System.out.println("MainActivity:----->onRestart!:");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("LocalActivity:----->onDestroy!:");
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("MainActivity:----->onCreate!:");
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏

		this.setContentView(R.layout.local);
		
		// The dialog does not stop onCreate; the rest of the setup still runs, and the activity
		// closes only when the user presses the button.
		if(ConfigInfo.CONFIG_HOME_DIR.equals(ConfigInfo.getHomeDir()) && !avaiableMedia()){  //使用内置存储器  同时 无内置存储器卡时 提示并退出
			new AlertDialog.Builder(LocalActivity.this)
					.setTitle("提示")
					.setMessage("没有插入SD存储卡，无法下载或阅读本地内容，请检查安装后重试！")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									LocalActivity.this.finish();;
								}
							}).show();
		}
		
		btn_home = (ImageButton)findViewById(R.id.ImageButtonHome);
		btn_online = (ImageButton)findViewById(R.id.ImageButtonOnline);
		btn_local = (ImageButton)findViewById(R.id.ImageButtonLocal);
		btn_setting = (ImageButton)findViewById(R.id.ImageButtonSetting);
		btn_home.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(LocalActivity.this, MainActivity.class);
				// SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity back and
				// removes the activities above it, rather than stacking a new instance.
				intent.addFlags(Intent. FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP);
				LocalActivity.this.startActivity(intent);
				
			}});

		
		btn_online.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(LocalActivity.this, OnLineActivity.class);
				// REORDER_TO_FRONT moves an existing OnLineActivity instance to the top of the
				// task instead of creating another one.
				intent.addFlags(Intent. FLAG_ACTIVITY_REORDER_TO_FRONT);
				LocalActivity.this.startActivity(intent);
				
			}});
		
		
		btn_setting.setOnClickListener(new View.OnClickListener(){	
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(LocalActivity.this, SettingActivity.class);
				intent.addFlags(Intent. FLAG_ACTIVITY_REORDER_TO_FRONT);
				LocalActivity.this.startActivity(intent);
				
			}});

		
		final TabHost tabHost = getTabHost();
	 	
		final TabWidget tabWidget = tabHost.getTabWidget(); // 标签
	
		tabWidget.setDividerDrawable(R.drawable.seperator_top);
		
		// The bound is the fixed number 6, so ids and icons must each hold at least six entries or
		// this loop throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 6; i++) {
			// The tag is the decimal string of the id, which is why the first tab is later
			// selected with String.valueOf(ids[0]).
			final TabHost.TabSpec contentSpec = tabHost.newTabSpec(String.valueOf(ids[i])); // 为每次循环创建一个新的TabSpec
			final Intent intent = new Intent();	
			intent.putExtra("id", ids[i]);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
			intent.setClass(LocalActivity.this, ContentListActivity.class);
			categoryImage = new ImageView(this);
			categoryImage.setImageDrawable(getResources().getDrawable(
					icons[i]));
			categoryImage.setPadding(0, 10, 0, 10);
			contentSpec.setIndicator(categoryImage);
			// Giving the spec an Intent makes the TabHost start ContentListActivity as this tab's
			// embedded content.
			contentSpec.setContent(intent);
			tabHost.addTab(contentSpec);
		}
		
		/**
		 * 注册标签改变监听器
		 */
		tabHost.setCurrentTabByTag(String.valueOf(ids[0]));
		// The selected tab gets content_top_xz and the rest get content_top. getChildTabViewAt skips
		// the divider views that older platforms put between the tabs.
		for (int i = 0; i < tabWidget.getTabCount(); i++) {
			final View tabView = tabWidget.getChildTabViewAt(i);
			// Selection is compared by index, so the order of addTab calls decides which view gets
			// content_top_xz.
			if (tabHost.getCurrentTab() == i) {
				tabView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.content_top_xz));// 获取可用于Android应用程序的可绘制资源, 这些资源是预编译
			} else {
				tabView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.content_top));
			}
		}
		// Every tab is recolored on each change, so no previous index needs to be kept; the body
		// repeats the initial coloring loop.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				for (int i = 0; i < tabWidget.getTabCount(); i++) {
					final View tabView = tabWidget.getChildTabViewAt(i);
					if (tabHost.getCurrentTab() == i) {
						tabView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.content_top_xz));
					} else {
						tabView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.content_top));
					}
				}
			}
		});

	}

	@Override
	protected void onStop() {

		// The log line is written before the superclass stops the activity.
		log.log(TAG, "Activity is onStop..");
	
		super.onStop();
	}


// ----------------------本地图片专用	
	public Bitmap getlocalBitmap(String id) {

		// The home directory is re-read on each call and stored in homeDir, so a changed setting
		// applies to the next thumbnail; for id "42" the file name is the thumb path followed by
		// "42.png".
		homeDir = ConfigInfo.getHomeDir();
		String path = FileDirectory.getThumbPath(homeDir);
		String url = path + id + ".png";

		Bitmap bitmap = null;
		File myFile = new File(url);
		if (!myFile.exists()) {
			bitmap = getdefaultBitmap();
		} else {
			try {

				// decodeStream returns null for data it cannot decode, and that null is returned
				// as is; only a missing file or an IOException leads to the default image.
				InputStream is = new FileInputStream(myFile);
				// 获得bitmap位图资源
				bitmap = BitmapFactory.decodeStream(is);
				is.close();

			} catch (IOException e) {
				e.printStackTrace();
				bitmap = getdefaultBitmap();
			}
		}
		return bitmap;
	}
// ----本地图片专用	
	public Bitmap getdefaultBitmap() {
		AssetManager as = getAssets();
		Bitmap bitmap = null;
		try {
			// Opens default.png from the app assets; if opening or decoding throws IOException,
			// the method returns null.
			InputStream is = as.open("default.png");
			// 获得bitmap位图资源
			bitmap = BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// The base handler runs first for every key, then Back finishes the activity; returning false
	// reports the event as not consumed in both cases.
	super.onKeyDown(keyCode, event);
	if (keyCode == KeyEvent.KEYCODE_BACK) {
		finish();
	}
	return false;
	
}
public boolean avaiableMedia() {  
    // Only MEDIA_MOUNTED counts as available; a read-only mount or any other state returns false.
    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
        return true;  
    }  
    return false;  

  }  

}
