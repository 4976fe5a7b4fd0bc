package com.tallavik.android.synapsesdk.interceptor;

import com.tallavik.android.synapsesdk.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its reply through Logger. The reply body is peeked, so the caller can
 * still read it.
 */
public class LoggingInterceptor implements Interceptor {

    private static final String TAG = "HttpUtility";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Logger.d(TAG, request.method() + " " + request.url());
        Response response = chain.proceed(request);
        Logger.d(TAG, response.code() + " " + request.url() + "\n" + response.peekBody(64 * 1024).string());
        return response;
    }
}
