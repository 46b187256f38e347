/*
 * Reads device details from system properties through SystemUtil. It also slices fields out of a
 * serial string that has a fixed layout. Each slicing method checks the length first and returns
 * "" for any other length or for null. getCustomerid() chains the seq_id property into that
 * slicing. getStringFromManifest reads this app's own meta-data.
 */
package com.evvinor.bigdatasdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class BaseParamUtils {

	/**
	 * Only serials of exactly this length are sliced. For example, "ABCDEFGHIJKLMNOPQRSTUV" gives
	 * factory "AB" (0..2), device type id "CDEF" (2..6) and customer id "GHIJK" (6..11).
	 */
	public static final int LEN_SN = 22;
	public static final int INDEX_2 = 2;
	public static final int INDEX_6 = 6;
	public static final int INDEX_11 = 11;

    /**
     * 机顶盒唯一识别id
     * @return
     */
    public static String getDeviceNo(){
        String deviceNo = SystemUtil.getSystemProperties("persist.sys.hwconfig.stb_id");
        return deviceNo;
    }

    public static String getHardVersion(){
        String string_uchiphw_version = SystemUtil.getSystemProperties("persist.sys.hwconfig.hw_ver");
        return string_uchiphw_version;
    }

    public static int getSoftVersion(){
        String string_uchipsw_version = SystemUtil.getSystemProperties("persist.sys.hwconfig.soft_ver");
        // 0 is returned when the property is not an integer. Integer.parseInt also throws
        // NumberFormatException for null, so a null property gives 0 as well.
        int i_uchipsw_version = 0;
        try{
            i_uchipsw_version = Integer.parseInt(string_uchipsw_version);
        }catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return i_uchipsw_version;
    }
    
    public static String getDeviceType(){
    	String deviceType = SystemUtil.getSystemProperties("ro.product.model");
    	return deviceType;
    }
    
    public static String getDeviceTypeId(String sn){
    	String devicetypeid = "";
    	// substring's end index is exclusive, so this takes 4 characters.
    	if (sn != null && sn.length() == LEN_SN) {
    		devicetypeid = sn.substring(INDEX_2, INDEX_6);
		}
    	return devicetypeid;
    }
    
    public static String getFactoryId(String sn){
    	String factoryid = "";
    	if (sn != null && sn.length() == LEN_SN) {
    		factoryid = sn.substring(0,INDEX_2);
		}
    	return factoryid;
    }
    
    
    public static String getVendor(){
    	String vendor = SystemUtil.getSystemProperties("ro.product.manufacturer");
    	return vendor;
    }

    public static String getSnno(){
        String sn_no = SystemUtil.getSystemProperties("persist.sys.hwconfig.seq_id");
        return sn_no;
    }
    
    public static String getCustomerid(String sn){
    	String customerid = "";
    	if (sn != null && sn.length() == LEN_SN) {
    		// Takes 5 characters, indexes 6 to 10.
    		customerid = sn.substring(INDEX_6,INDEX_11);
		}
    	return customerid;
    }
    
    /**
     * Returns "" when the seq_id property is not exactly 22 characters long.
     */
    public static String getCustomerid(){
    	String sn = getSnno();
    	String customerid = getCustomerid(sn);
    	return customerid;
    }

    public static String getStringFromManifest(Context application, String key){
        ApplicationInfo appInfo = null;
        String result = "";
        try {
            // Uses the context's own package name, so only this app's manifest is read.
            appInfo = application.getPackageManager().
                    getApplicationInfo(application.getPackageName(),
                            PackageManager.GET_META_DATA);
            // "" is returned when the package is not found or has no meta-data. A key absent from
            // meta-data gives null from Bundle.getString.
            if (appInfo.metaData != null) {
                result = appInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is logged, and result stays "".
            e.printStackTrace();
        }
        return result;
    }


}
