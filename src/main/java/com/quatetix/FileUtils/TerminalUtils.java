/*
 * Derives device identifiers from the host Activity's default display size and from a DRMAgent
 * built on the certificate and key files under the configured certificate path.
 */
package com.quatetix.FileUtils;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.quatetix.ConfigInfo;
import com.quatetix.DRMAgent.DRMAgent;

public class TerminalUtils {
    private Activity activity;
    public TerminalUtils(Activity ac){
    	activity=ac;
    }
    //获取终端特征ID
	public String getSpecId() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		String height = String.valueOf(dm.heightPixels);
		String width = String.valueOf(dm.widthPixels);
		// Height comes first: 1920x1080 gives P19201080, and 800x480 gives P08000480 because 480
		// is padded to 0480.
		String specId = "P" + get4String(height) + get4String(width);
		return specId;
	}
	public String getResolution(){
        DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    String height = String.valueOf(dm.heightPixels);
		String width = String.valueOf(dm.widthPixels);
		// Width comes first here, the reverse of getSpecId, e.g. 1080X1920.
		return width+"X"+height;
		
	}
    /**
     * Adds only one leading zero, so three-character values become four, while 96 would give 096.
     */
    public String get4String(String value){
    	if(value.length()<4)
    		return "0"+ value;
    	else
    		return value;
    }
    //取DRMAgent的证书ID
  	public String getTerminalId(){
		DRMAgent drmAgent = new DRMAgent(ConfigInfo.getCertBasePath() + "DeviceCert",
				ConfigInfo.getCertBasePath() + "DeviceKey");
		String terminalId = null;
		try {
			drmAgent.DRM_VerifyPIN("123456".getBytes());
			terminalId = drmAgent.DRM_GetCertID();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return terminalId;
	}
}
