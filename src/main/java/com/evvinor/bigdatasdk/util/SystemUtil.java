/*
 * Reads Android system properties by reflection on android.os.SystemProperties.get(key, default)
 * with "" as the default, and turns the test-flag property into a boolean.
 */
package com.evvinor.bigdatasdk.util;

public class SystemUtil {

    /**
     * "true" or "1" marks this device's update requests as tests.
     */
    public static final String KEY_TEST_FLAG = "persist.sys.forestdatareport.istest";

    /**
     * Android's system property, "" when it is unset or can't be read.
     */
    public static String getSystemProperties(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            // get is static, hence the null receiver; where the class can't be found, the catch
            // gives "".
            return (String) systemProperties.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            LogUtil.logError("getSystemProperties " + key + " error : " + e.getMessage());
            return "";
        }
    }

    public static boolean obtainTestFlag() {
        String flag = getSystemProperties(KEY_TEST_FLAG);
        // Case is ignored for "true", but "1" must match exactly; anything else, including ""
        // after a failed read, gives false.
        return "true".equalsIgnoreCase(flag) || "1".equals(flag);
    }
}
