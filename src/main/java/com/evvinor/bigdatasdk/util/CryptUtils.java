/*
 * Signs data with HMAC-SHA1, using the UTF-8 bytes of the key as the secret, and turns the result
 * into text with xUtils' MD5.toHexString. A null data or key throws inside the try, so it also
 * ends in the logged empty result.
 */
package com.evvinor.bigdatasdk.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.xutils.common.util.MD5;

public class CryptUtils {

    /**
     * The HMAC-SHA1 of data under key, in lower-case hex; "" when it can't be made.
     */
    public static String hmacSHA1Encrypt(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return MD5.toHexString(mac.doFinal(data.getBytes("UTF-8")));
        } catch (Exception e) {
            LogUtil.logError("hmacSHA1Encrypt error : " + e.getMessage());
            return "";
        }
    }
}
