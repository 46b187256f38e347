package org.bravinor.http;

import org.bravinor.common.Callback;
import org.bravinor.common.task.AbsTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP request, reported to its callback, if any.
 */
final class HttpTask<ResultType> extends AbsTask<ResultType> {

    private final HttpMethod method;
    private final RequestParams params;
    private final Type loadType;
    private final Callback.CommonCallback<ResultType> callback;

    HttpTask(HttpMethod method, RequestParams params, Type loadType, Callback.CommonCallback<ResultType> callback) {
        this.method = method;
        this.params = params;
        this.loadType = loadType;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ResultType doBackground() throws Throwable {
        String uri = params.getUri();
        String query = params.getQuery();
        if (method == HttpMethod.GET && query.length() > 0) {
            uri += (uri.indexOf('?') < 0 ? "?" : uri.endsWith("?") || uri.endsWith("&") ? "" : "&") + query;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(params.getConnectTimeout());
            connection.setReadTimeout(params.getReadTimeout());
            connection.setRequestMethod(method.name());

            File file = loadType == File.class ? new File(params.getSaveFilePath()) : null;
            if (file != null && params.isAutoResume() && file.exists()) {
                connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
            }
            if (method == HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(query.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " : " + uri);
            }

            InputStream in = connection.getInputStream();
            try {
                if (file == null) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    copy(in, body);
                    return (ResultType) body.toString("UTF-8");
                }
                return (ResultType) saveFile(in, file, code == HttpURLConnection.HTTP_PARTIAL,
                        connection.getHeaderField("Content-Disposition"));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private File saveFile(InputStream in, File file, boolean append, String disposition) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        folder.mkdirs();
        OutputStream out = new FileOutputStream(file, append);
        try {
            copy(in, out);
        } finally {
            out.close();
        }

        int index = disposition == null ? -1 : disposition.indexOf("filename=");
        if (params.isAutoRename() && index >= 0) {
            String name = disposition.substring(index + "filename=".length()).split(";")[0].replace("\"", "").trim();
            File renamed = new File(folder, new File(name).getName());
            if (file.renameTo(renamed)) {
                return renamed;
            }
        }
        return file;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    @Override
    protected void onSuccess(ResultType result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    @Override
    protected void onError(Throwable ex) {
        if (callback != null) {
            callback.onError(ex);
        }
    }

    @Override
    protected void onCancelled() {
        if (callback != null) {
            callback.onCancelled();
        }
    }

    @Override
    protected void onFinished() {
        if (callback != null) {
            callback.onFinished();
        }
    }
}
