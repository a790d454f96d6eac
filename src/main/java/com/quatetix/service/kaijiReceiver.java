package com.quatetix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatetix.ConfigInfo;
import com.quatetix.DRMAgent.DRMAgent;
import com.quatetix.FileUtils.ScheduleUtil;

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
