/*
 * Handles both the boot broadcast and the repeating alarm broadcast from kaijiService. On boot it
 * starts kaijiService. On every broadcast it refreshes the download schedule through ScheduleUtil.
 * When TimeTest finds a scheduled time since the last run, it sends tag "4" to DownloadService and
 * stores the current time as the last run.
 */
package com.quatetix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatetix.ConfigInfo;
import com.quatetix.DRMAgent.DRMAgent;
import com.quatetix.FileUtils.ScheduleUtil;
import com.quatetix.FileUtils.TimeTest;
import com.quatetix.XHRDConstant;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class kaijiReceiver extends BroadcastReceiver
{

	private String TAG = "kaijiReceiver:  ";
	private ScheduleUtil schedule;
	private ConfigInfo cfgInfo;
	private String specId = null;
	private String terminalId = null;
	private String scheduleUrl;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// 开机后启动kaijiService，由它定时发送本广播
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			context.startService(new Intent(context, kaijiService.class));
		// These values are read again on every broadcast, so the schedule URL follows the current
		// terminal config.
		specId = ConfigInfo.getTerminalSpecID();
		terminalId = ConfigInfo.getTerminalID();
		scheduleUrl = XHRDConstant.XHRD_BOSSURL + "boss/downloadListSchedule.do?TerminalSpecID="
				+ specId + "&TerminalID=" + terminalId;
		String userId = ConfigInfo.getUserInfo()[0];
		schedule = new ScheduleUtil(ConfigInfo.getHomeDir(), userId, scheduleUrl);
		schedule.upDateSchedule();
		// 上次同步之后到了调度时间：更新下载列表并下载
		if (TimeTest.isExist(schedule.getLastTime(), schedule.getTimeList(userId)))
		{
			Intent service = new Intent(context, DownloadService.class);
			service.putExtra("tag", "4");
			context.startService(service);
			// The last-run time is stored only after the service is started, so a later alarm
			// within the same slot does not start the refresh again.
			schedule.setLastTime(TimeTest.getCurrentString());
		}
	}

	private String getTerminalId()
	{
		String terminalId = null;

		// 初始化DRMAgent
		DRMAgent drmAgent = new DRMAgent(ConfigInfo.getCertBasePath()
				+ "DeviceCert", ConfigInfo.getCertBasePath() + "DeviceKey");
		try
		{
			drmAgent.DRM_VerifyPIN("DEVICE_PIN_PLACEHOLDER".getBytes());
			terminalId = drmAgent.DRM_GetCertID();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return terminalId;
	}

  public String getDateString(){
	  SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
      return sDateFormat.format(Calendar.getInstance().getTime());
  }
}
