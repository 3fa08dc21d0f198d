/*
 * Finds where an expansion file is packed inside the installed APK and keeps the APK path and the
 * asset's byte offset in static fields for the two getters. CalculateOBBFilenameAndOffset must run
 * first. If the package lookup fails the path stays null, and if the asset can't be opened the
 * offset stays 0.
 */
package com.ea.ironmonkey;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class OBBUtilities {
	
	public static final String TAG = "osiris-android";
	
	private static long obbOffset = 0;
	private static String apkFilePath = null;
	
	public static void CalculateOBBFilenameAndOffset()
	{
		GameActivity activity = GameActivity.GetInstance();
		// Get package manager.
		PackageManager packMgmr = activity.getPackageManager();
		
		// Get the APK path from the application info
		try
		{
			ApplicationInfo appInfo = packMgmr.getApplicationInfo( activity.getPackageName(), 0 );
			apkFilePath = appInfo.sourceDir;
		}
		catch ( PackageManager.NameNotFoundException error )
		{
			return;
		}
		int versionCode = -1;
		try
		{
			PackageInfo packageInfo = packMgmr.getPackageInfo( activity.getPackageName(), 0 );
			versionCode = packageInfo.versionCode;
		}
		catch  ( PackageManager.NameNotFoundException error )
		{
			Log.e(TAG, "OBBUtilities: Unexpected error retrieving package info");
			return;
		}
		// The expansion name depends on versionCode, so the asset that is looked up changes with
		// the build version.
		String expansionFilename = activity.getExpansionAPKFileName(activity, true, versionCode);
		AssetManager assets = activity.getAssets();
		try
		{
			// openFd throws IOException for assets stored compressed; that case is ignored and
			// leaves the offset at 0.
			AssetFileDescriptor afd = assets.openFd("obb" + File.separator + expansionFilename + ".png" );
			if ( afd != null )
			{
				obbOffset = afd.getStartOffset();
				afd.close();
			}
		}
		catch (IOException e)
		{	
		}
	}
	public static long GetOBBOffsetInAPK()
	{
		return obbOffset;
	}
	public static String GetOBBFilenameFromWithinAPK()
	{
		return apkFilePath;
	}
}
