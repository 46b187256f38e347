package org.bravinor.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A request: its URI, its parameters (the query of a GET, the form body of a POST), its timeouts
 * and, for a file result, where the file is saved.
 */
public class RequestParams {

    private final String uri;
    private final List<String[]> parameters = new ArrayList<String[]>();
    private int connectTimeout = 15 * 1000;
    private int readTimeout = 15 * 1000;
    private String saveFilePath;
    private boolean autoResume = false;
    private boolean autoRename = false;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
    }

    /**
     * The parameters URL-encoded, as "name=value&name=value".
     */
    public String getQuery() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (String[] parameter : parameters) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(parameter[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(parameter[1] == null ? "" : parameter[1], "UTF-8"));
        }
        return query.toString();
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    /**
     * When the file exists, asks only for its rest and appends what a 206 answer brings.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    /**
     * Renames the saved file to the name in the answer's Content-Disposition, when it has one.
     */
    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    @Override
    public String toString() {
        return uri;
    }
}
