/*
 * Chooses activity themes so these screens follow the light or dark look of the system Settings
 * app. GetSettingTheme reads and caches the name of the Settings theme, and UseLightTheme
 * classifies it. GetTheme and GetPanelTheme then map the result to android.R.style ids, found by
 * reflection so that platforms lacking the newer styles keep a fallback.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.R;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

public class ThemeControl {
	
	private static final String TAG = "C2DM";
	
	/**
	 * Static per process; once set, it is never recomputed, and that includes "UNKNOWN".
	 */
	private static String m_strSettingTheme = null;
	
	public static synchronized String GetSettingTheme(Context objContext) {
		if (m_strSettingTheme == null) {
			try {
				PackageManager objPackageManager = objContext.getPackageManager();
				String strSettingPackageName = "com.android.settings";
				Resources objResource = objPackageManager.getResourcesForApplication(strSettingPackageName);
				PackageInfo packageInfo = objPackageManager.getPackageInfo(strSettingPackageName, PackageManager.GET_META_DATA);
				// Takes the resource entry name of the theme id declared by the Settings
				// application.
				m_strSettingTheme = objResource.getResourceEntryName(packageInfo.applicationInfo.theme); 
				if (m_strSettingTheme == null)
					m_strSettingTheme = "UNKNOWN";
				
				Log.d(TAG, "GetSettingTheme() - com.android.settings: " + m_strSettingTheme);
			} catch (Exception e) {
				// Any failure, such as a missing package or resource, caches "UNKNOWN", which
				// UseLightTheme classes as dark.
				m_strSettingTheme = "UNKNOWN";
				Log.d(TAG, "GetSettingTheme() - exception: " + e.getMessage());
			}
		}
		
		return m_strSettingTheme;
	}
	
	public static boolean UseLightTheme(String strSettingTheme) {
		boolean blLightTheme = false;
		
		if (null == strSettingTheme || strSettingTheme.equals("")) {
			blLightTheme = false;
		} else {
			String strThemeLower = strSettingTheme.toLowerCase();
			// Case-insensitive prefix match: "Theme.Holo.Light.DarkActionBar" counts as light,
			// while "Theme.Holo" and "UNKNOWN" count as dark.
			if (strThemeLower.startsWith("Theme.DeviceDefault.Light".toLowerCase())
				|| strThemeLower.startsWith("Theme.Holo.Light".toLowerCase()) 
				|| strThemeLower.startsWith("Theme.Light".toLowerCase())
				|| strThemeLower.startsWith("Settings.Theme".toLowerCase())) {
				blLightTheme = true;
			} else {
				blLightTheme = false;
			}
		}
		
		return blLightTheme;
	}
	
	public static int GetTheme(Context objContext) {
		int iTheme = android.R.style.Theme_NoTitleBar;

		// This package name always gets the light theme, whatever the Settings theme is.
		if (objContext.getPackageName().equals("com.melrolia.C2DMProxy_Hunan")
			|| UseLightTheme(GetSettingTheme(objContext))) {
			iTheme = android.R.style.Theme_Light_NoTitleBar;
			try {
				// When the field is absent, the exception is ignored and Theme_Light_NoTitleBar
				// stays in place.
				iTheme = R.style.class.getField("Theme_DeviceDefault_Light_NoActionBar").getInt(null);
			} catch (Exception e) {
			}
		} else {
			iTheme = android.R.style.Theme_NoTitleBar;
			try {
				iTheme = R.style.class.getField("Theme_Holo_NoActionBar").getInt(null);
			} catch (Exception e) {
			}
		}
		
		return iTheme;
	}
	
	public static int GetPanelTheme(Context objContext) {
		// Stays 0 when the reflective lookup fails, so callers get no panel theme id.
		int iTheme = 0;
		
		if (objContext.getPackageName().equals("com.melrolia.C2DMProxy_Hunan")
			|| UseLightTheme(GetSettingTheme(objContext))) {
			try
		    {
		      Class objClass = R.style.class;
		      java.lang.reflect.Field objField = objClass.getField("Theme_DeviceDefault_Light_Panel");
		      iTheme = objField.getInt(null);
		    }
		    catch (Exception e)
		    {
		    }
		} else {
			try
		    {
		      Class objClass = R.style.class;
		      java.lang.reflect.Field objField = objClass.getField("Theme_Holo_Panel");
		      iTheme = objField.getInt(null);
		    }
		    catch (Exception e)
		    {
		    }
		}
		
		return iTheme;
	}
}
