package org.bravinor.http;

import org.bravinor.HttpManager;
import org.bravinor.common.Callback;
import org.bravinor.x;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * HttpManager on HttpURLConnection. A result of type File is the body saved to the save path;
 * any other type is the body as a String.
 */
public final class HttpManagerImpl implements HttpManager {

    private static final HttpManagerImpl INSTANCE = new HttpManagerImpl();

    private HttpManagerImpl() {
    }

    public static HttpManager getInstance() {
        return INSTANCE;
    }

    @Override
    public <T> T getSync(RequestParams entity, Class<T> resultType) throws Throwable {
        return requestSync(HttpMethod.GET, entity, resultType);
    }

    @Override
    public <T> Callback.Cancelable get(RequestParams entity, Callback.CommonCallback<T> callback) {
        return request(HttpMethod.GET, entity, callback);
    }

    @Override
    public <T> T postSync(RequestParams entity, Class<T> resultType) throws Throwable {
        return requestSync(HttpMethod.POST, entity, resultType);
    }

    @Override
    public <T> Callback.Cancelable post(RequestParams entity, Callback.CommonCallback<T> callback) {
        return request(HttpMethod.POST, entity, callback);
    }

    @Override
    public <T> Callback.Cancelable request(HttpMethod method, RequestParams entity, Callback.CommonCallback<T> callback) {
        return x.task().start(new HttpTask<T>(method, entity, loadType(callback), callback));
    }

    @Override
    public <T> T requestSync(HttpMethod method, RequestParams entity, Callback.TypedCallback<T> callback) throws Throwable {
        return x.task().startSync(new HttpTask<T>(method, entity, callback.getLoadType(), callback));
    }

    @Override
    public <T> T requestSync(HttpMethod method, RequestParams entity, Class<T> resultType) throws Throwable {
        return x.task().startSync(new HttpTask<T>(method, entity, resultType, null));
    }

    /**
     * The type that a TypedCallback names, else the type argument of the callback's class.
     */
    private static Type loadType(Callback.CommonCallback<?> callback) {
        if (callback instanceof Callback.TypedCallback) {
            return ((Callback.TypedCallback<?>) callback).getLoadType();
        }
        for (Type type : callback.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType) {
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        return String.class;
    }
}
