package com.pelvedex.tracking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * DeviceInfo helps getting device-related information.
 */
public class DeviceInfo {

    /**
     * Obtain the current application version.
     * 
     * @param context
     *            context for package manager
     * @return application version, "1.0" when not found or "" without context
     */
    public static String getAppVersion(Context context) {
    	if (context == null) {
    		return "";
    	}
    	
        // "1.0" is returned only when the package lookup fails. versionName itself may be null.
        String result = "1.0";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Obtain the current carrier name.
     * 
     * @param context
     *            context for carrier name
     * @return operator name or "" without context
     */
    public static String getCarrier(Context context) {
    	if (context == null) {
    		return "";
    	}
    	
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephonyManager.getNetworkOperatorName();
        return carrierName;
    }

    /**
     * Obtain the current device model.
     * 
     * @return device model
     */
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Obtain the current device UDID.
     * 
     * @param context
     *            context of the caller
     * @param id
     *            advertising id the UDID is derived from
     * @return UDID or "" when failed
     */
    public static String getDeviceUDID(Context context, String id) {
    	if (context == null) {
    		return "";
    	}
    	
        String result = "";
        if (id != null && id.length() > 0) {
			// Only the text after the last "_" is hashed. For example, "a_b" gives "g_" plus
			// md5("b"), and an id without "_" is hashed whole.
			String[] parts = id.split("_");
			String udid = parts[parts.length-1];
			udid = CommonUtils.md5(udid);
			result += udid;
 			if (result != "") {
				result = "g_" + result;
			} 
        }
        
        return result;
    }

    /**
     * Obtain the current user system language and country as a combined string.
     * 
     * @param context
     *            context for getting configuration
     * @return language_country or "" when failed
     */
    public static String getLocale(Context context) {
    	if (context == null) {
    		return "";
    	}
    	
        Locale locale = Locale.getDefault();
        String result = locale.getLanguage() + "_" + locale.getCountry();
        return result;
    }

    /**
     * Obtain the current OS name.
     * 
     * @return OS name
     */
    public static String getOS() {
        return "Android";
    }

    /**
     * Obtain the current OS version.
     * 
     * @return OS version
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Obtain the current orientation of a display.
     * 
     * @param context
     *            context for window manager
     * @return "0" for 0 or 180 degrees, "1" for 90 or 270 degrees, or "" when failed
     */
    public static String getOrientation(Context context) {
    	if (context == null) {
    		return "";
    	}
    	
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Both calls return Surface.ROTATION_* values. Anything else yields "".
        int orientation = (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) ? display.getOrientation() : display
                .getRotation();

        switch (orientation) {
            case Surface.ROTATION_0:
                return "0";
            case Surface.ROTATION_90:
                return "1";
            case Surface.ROTATION_180:
                return "0";
            case Surface.ROTATION_270:
                return "1";
            default:
                break;
        }

        return "";
    }

    /**
     * Obtain the pixels dimension of the display.
     * 
     * @param context
     *            context for window manager
     * @return pixels dimension or "" when failed
     */
    public static String getResolution(Context context) {
    	if (context == null) {
    		return "";
    	}
    	
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        String result = "";
        if (display != null) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            result = String.valueOf(dm.widthPixels) + "x" + String.valueOf(dm.heightPixels);
        }
        return result;
    }

    /**
     * Gather all information about device and return it as URL-encoded JSON-like string.
     * 
     * @param context
     *            context for information collecting
     * @return device information
     */
    public static String getUserDeviceToJson(Context context) {
    	if (context == null) {
    		return "";
    	}
    	
        // The whole string is URL-encoded at the end, so single fields are inserted raw. For
        // example, "{" becomes "%7B".
        String data = "{";
        data += "\"dm\":\"" + getDeviceModel() + "\"";
        data += ",\"os\":\"" + getOS() + "\"";
        data += ",\"ov\":\"" + getOSVersion() + "\"";
        data += ",\"cr\":\"" + getCarrier(context) + "\"";
        data += ",\"rs\":\"" + getResolution(context) + "\"";
        data += ",\"lo\":\"" + getLocale(context) + "\"";
        data += ",\"av\":\"" + getAppVersion(context) + "\"";
        data += ",\"or\":\"" + getOrientation(context) + "\"";
        
        // The "em" key is present only on an emulator. It is never sent as "0".
        if (isEmulator()) {
            data += ",\"em\":\"1\"";
        }
        
        data += "}";
        
        try {
        	data = URLEncoder.encode(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return data;
    }

    /**
     * Gather all information about device and return it as part of URI.
     * 
     * @param context
     *            context for information collecting
     * @return device information
     */
    public static String getUserDeviceToUri(Context context) {
    	if (context == null) {
    		return "";
    	}
    	
        String data = "";
        // Each value is encoded separately so that "&" or "=" inside a value cannot split fields.
        // encodeUrl turns null into "".
        data += "dm=" + CommonUtils.encodeUrl(getDeviceModel());
        data += "&os=" + CommonUtils.encodeUrl(getOS());
        data += "&ov=" + CommonUtils.encodeUrl(getOSVersion());
        data += "&cr=" + CommonUtils.encodeUrl(getCarrier(context));
        data += "&rs=" + CommonUtils.encodeUrl(getResolution(context));
        data += "&lo=" + CommonUtils.encodeUrl(getLocale(context));
        data += "&av=" + CommonUtils.encodeUrl(getAppVersion(context));
        data += "&or=" + CommonUtils.encodeUrl(getOrientation(context));
        
        if (isEmulator()) {
            data += "&em=1";
        }
        
        return data;
    }

    /**
     * Check whether app is running on real device or emulator.
     * 
     * @return true when application is running on emulator
     */
    public static boolean isEmulator() {
        // All three build fields must match. A device that matches only some of them counts as
        // real.
        return Build.BOARD.equals("unknown") && Build.DEVICE.equals("generic") && Build.BRAND.equals("generic");
    }
}
