/*
 * Static switches that decide which features the app offers. Platform checks compare
 * AppUtil.getSdkVersion() with an API level, and most of them cache the answer in a nullable
 * Boolean on the first call. Edition-dependent features all follow the pro flag set through
 * setIsProEdition, and the voice data status is also set from outside. All state is static, so the
 * whole process shares it.
 */
package com.bribero.jogtracker.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bribero.core.app.AppUtil;
import com.bribero.core.bluetooth.BluetoothUtil;

public class FeatureSet 
{
	/**
	 * Null means not yet computed; after the first call the cached value is returned without
	 * asking Bluetooth again.
	 */
	private static Boolean mBioMonitorAvailable = null;
	
	public static boolean isBioMonitorAvailable()
	{
		if(mBioMonitorAvailable == null)
		{
			// Below Eclair the answer is false, and Bluetooth is not probed at all.
			mBioMonitorAvailable = (AppUtil.getSdkVersion() >= Build.VERSION_CODES.ECLAIR) ? BluetoothUtil.deviceSupportsBluetooth() : false;
		}
		
		return mBioMonitorAvailable.booleanValue();
	}
	
	public static boolean isBluetoothLowEnergyAvailable(Context context)
	{
		// Unlike the other platform checks, this one is not cached and needs a Context to reach
		// the package manager.
		if(AppUtil.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2)  //4.3
		{
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Stays false until setIsProEdition is called. Charting, wake lock, voice prompts by distance
	 * units and auto pause/resume all read this flag.
	 */
	private static boolean mIsProEdition = false;
	public static boolean isProEdition()
	{
		return mIsProEdition;
	}

	public static void setIsProEdition(boolean isProEdition)
	{
		FeatureSet.mIsProEdition = isProEdition;
	}
		
	public static boolean isNoAds()
	{
		//Ads are removed in every edition.
		return true;
	}
	
	public static boolean isChartingAvailable()
	{
		return isProEdition();
	}
	
	public static boolean isWakeLockAvailable()
	{
		return isProEdition();
	}
	
	public static boolean isVoicePromptByDistanceUnitsAvailable()
	{
		return isProEdition();
	}
	
	private static Boolean mTextToSpeechAvailable = null;
	public static boolean isTextToSpeechAvailable()
	{
		if(mTextToSpeechAvailable == null)
		{
			mTextToSpeechAvailable = (AppUtil.getSdkVersion() >= Build.VERSION_CODES.DONUT);
		}
		
		return mTextToSpeechAvailable.booleanValue();
	}
	
	/**
	 * Announcements are offered exactly when text-to-speech is available.
	 */
	public static boolean isAnnouncementsAvailable()
	{
		return isTextToSpeechAvailable();
	}
	
	public static boolean isAutoPauseResumeAvailable()
	{
		return isProEdition();
	}
	
	/**
	 * False by default until it is set from outside; nothing here checks the platform.
	 */
	private static boolean mIsVoiceDataInstalled = false;
	public static boolean isVoiceDataInstalled()
	{
		return mIsVoiceDataInstalled;
	}
	public static void setIsVoiceDataInstalled(boolean isVoiceDataInstalled)
	{
		FeatureSet.mIsVoiceDataInstalled = isVoiceDataInstalled;
	}	
	
	private static Boolean mBase64Available = null;
	public static boolean isBase64Available()
	{
		if(mBase64Available == null)
		{
			mBase64Available = (AppUtil.getSdkVersion() >= Build.VERSION_CODES.FROYO);			
		}
		
		return mBase64Available.booleanValue();
	}
	
	private static Boolean mIsBackgroundLocationPermissionAvailable = null;
	public static boolean isBackgroundLocationPermissionAvailable()
	{
		if(mIsBackgroundLocationPermissionAvailable == null)
		{
			mIsBackgroundLocationPermissionAvailable = (AppUtil.getSdkVersion() >= Build.VERSION_CODES.Q);			
		}
		
		return mIsBackgroundLocationPermissionAvailable.booleanValue();
	}
	
	private static Boolean mIsNotificationPermissionAvailable = null;
	public static boolean isNotificationPermissionAvailable()
	{
		if(mIsNotificationPermissionAvailable == null)
		{
			mIsNotificationPermissionAvailable = (AppUtil.getSdkVersion() >= 33);  //33 == TIRAMISU
		}
		
		return mIsNotificationPermissionAvailable.booleanValue();
	}
}
