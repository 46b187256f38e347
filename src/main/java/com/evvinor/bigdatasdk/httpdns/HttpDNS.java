/*
 * Singleton that swaps a URL's host for the address InetAddress resolves it to, keeping the
 * protocol, port and path with its query. A malformed URL or a failed lookup is logged, and the
 * input is returned unchanged.
 */
package com.evvinor.bigdatasdk.httpdns;

import com.evvinor.bigdatasdk.util.LogUtil;

import java.net.InetAddress;
import java.net.URL;

public class HttpDNS {

    private static final HttpDNS INSTANCE = new HttpDNS();

    public static HttpDNS getInstance() {
        return INSTANCE;
    }

    /**
     * The URL with its host replaced by the host's address; the URL unchanged when the host
     * can't be resolved.
     */
    public String replaceHost(String url) {
        try {
            URL source = new URL(url);
            String address = InetAddress.getByName(source.getHost()).getHostAddress();
            // getPort is -1 when the URL names no port, and this constructor then writes none, so
            // no default port is added.
            return new URL(source.getProtocol(), address, source.getPort(), source.getFile()).toString();
        } catch (Exception e) {
            LogUtil.log("replaceHost " + url + " error : " + e.getMessage());
            return url;
        }
    }
}
