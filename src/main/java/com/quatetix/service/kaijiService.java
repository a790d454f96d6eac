/*
 * Starts a repeating alarm in onCreate that broadcasts to kaijiReceiver every ten minutes.
 * kaijiReceiver starts this service on boot, so the two form a polling loop. The service does no
 * other work and does not bind.
 */
package com.quatetix.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatetix.OnLineActivity;
import com.quatetix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class kaijiService extends Service {

	private Notification notification;
	private NotificationManager nm;

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("on Bind");
		return null;
	}
	
	@Override
	public void onCreate() {
			super.onCreate();
			System.out.println(getDateString()+"  kaiji success");
			System.out.println("[kaijiservice]:on Create");
			
			AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);   
			//广播
			Intent intent = new Intent(this,kaijiReceiver.class);
			// Request code 0 with the same explicit intent returns a matching PendingIntent, so
			// setRepeating replaces the existing alarm rather than adding a second one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
			
			// RTC uses wall-clock time and does not wake the device. A trigger time of 0 is
			// already past, so the first broadcast fires at once, then every 600000 ms.
			alarmManager.setRepeating(AlarmManager.RTC,0,60000*10,pendingIntent);//10分钟一次
									
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		System.out.println("on Start");
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("kaijiservice on Destroy");
	}

	private void showNotification(){
		notification = new Notification(R.drawable.app_logo, "您有2条示例媒体推送消息", System.currentTimeMillis());
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,OnLineActivity.class), 0);
		notification.setLatestEventInfo(this, "您有2条示例媒体推送消息", "点击得到推送消息", contentIntent);
		nm.notify(R.string.notice, notification);
	}

public String getDateString(){
	  SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
     return sDateFormat.format(Calendar.getInstance().getTime());
 }
}
