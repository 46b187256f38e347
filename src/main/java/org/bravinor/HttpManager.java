package org.bravinor;

import org.bravinor.common.Callback;
import org.bravinor.http.HttpMethod;
import org.bravinor.http.RequestParams;

public interface HttpManager {

    //////////// jsonData 后台传过来的数据类型
    public <T> T getSync(RequestParams entity, Class<T> jsonData) throws Throwable;

    /**
     * Asynchronous variants report through the callback and return a handle for cancelling.
     */
    public <T> Callback.Cancelable get(RequestParams entity, Callback.CommonCallback<T> callback);

    public <T> T postSync(RequestParams entity, Class<T> jsonData) throws Throwable;

    public <T> Callback.Cancelable post(RequestParams entity, Callback.CommonCallback<T> callback);

    ///////// request 方法调用

    public <T> Callback.Cancelable request(HttpMethod method, RequestParams entity, Callback.CommonCallback<T> callback);

    public <T> T requestSync(HttpMethod method, RequestParams entity, Callback.TypedCallback<T> callback) throws Throwable;

    public <T> T requestSync(HttpMethod method, RequestParams entity, Class<T> jsonData) throws Throwable;
}
