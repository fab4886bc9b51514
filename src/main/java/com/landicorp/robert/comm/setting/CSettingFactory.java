/*
 * Builds CSetting objects, either from caller parameters or, when none are given, from an XML
 * resource on the classpath parsed by CommParamLoader under the "audio" tag. MHCreate uses the MH
 * resource and returns a CMHSetting. F2FCreate uses the default resource, returns a plain CSetting
 * and logs its argument, the resource path and the result.
 */
package com.landicorp.robert.comm.setting;

import android.os.Build;

import com.landicorp.util.Logger;

public class CSettingFactory {
	
	public static final String TAG_AUDIO_STRING = "audio";
	
	public final static String PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/CommParams.xml";
	public static final String MH_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/MHCommParams.xml";
	public static final String RP170C_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP170CommParams.xml";
	public static final String M15_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/M15CommParams.xml";
	public static final String RP450_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP450CommParams.xml";
	public static final String RP350X_UNWORKING_BATCH_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP350X_unworking_batch_CommParams.xml";
	
	/**
	 * These values are read from android.os.Build once, when the class loads.
	 */
	public static final String mBrand = Build.BRAND;
	public static final String mModel = Build.MODEL;
	public static final String mManufacturer = Build.MANUFACTURER;
	
    public static CSetting MHCreate(AudioCommParam settingParams){
        // If the loader yields null, CMHSetting.initSetting falls back to its own defaults.
        if (null==settingParams) {
        	settingParams = (new CommParamLoader<AudioCommParam>(TAG_AUDIO_STRING)).LoadFromResource(MH_PATH_RESOURCE_STRING);
        }
        CSetting setting = new CMHSetting(settingParams);
        return setting;
    }

    public static CSetting F2FCreate(AudioCommParam settingParams){
        Logger.shareInstance().writeLog("I-CSettingFactory.txt", "F2FCreate argument = "+settingParams);
        // If the loader yields null, CSetting.initSetting falls back to the AudioCommParam
        // defaults.
        if (null==settingParams) {
        	String argument = PATH_RESOURCE_STRING;
        	
            Logger.shareInstance().writeLog("I-CSettingFactory.txt", "F2FCreate path = "+argument);
            settingParams = (new CommParamLoader<AudioCommParam>(TAG_AUDIO_STRING)).LoadFromResource(argument);
        }

        // Throws IllegalArgumentException when the frame length is below 64.
        CSetting setting = new CSetting(settingParams);
        Logger.shareInstance().writeLog("I-CSettingFactory.txt", "F2FCreate setting = "+setting);
        return setting;
    }
}
