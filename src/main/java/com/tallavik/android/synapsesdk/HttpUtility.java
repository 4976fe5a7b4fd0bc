/*
 * Runs HTTP requests through one shared OkHttpClient, held by a lazily created singleton. Every
 * call is synchronous and blocks the caller until it completes or a timeout expires. HttpGetBitmap
 * and HttpGetBytes issue GETs and return null on any error or non-2xx status. getStringResponse
 * lets network errors propagate as IOException, but it turns a non-2xx status into an XML error
 * document built by GetFailResponse. Callers of that method therefore always get text to parse.
 */
package com.tallavik.android.synapsesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tallavik.android.synapsesdk.interceptor.LoggingInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtility {

    OkHttpClient client;

    private static final String TAG = "HttpUtility";

    private static HttpUtility instance = null;

    /**
     * Synchronized so that threads racing on the first call still share a single instance and
     * client.
     */
    public static synchronized HttpUtility getInstance() {
        if (instance == null) {
            instance = new HttpUtility();
        }
        return instance;
    }
    private HttpUtility(){
        client = getHttpClient();
    }

    /**
     * Downloads and decodes an image; any exception, including a network failure, is logged and
     * gives null.
     */
    public Bitmap HttpGetBitmap(String url) {
        Bitmap bitmap = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            InputStream inputStream = getInputStreamResponse(request);
            bitmap = BitmapFactory.decodeStream(inputStream);
            // Closing the body's stream releases the response and its connection.
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (Exception e) {
            Logger.e("Utilities", "HttpGetBitmap failed", e);
        }
        return bitmap;
    }

    /**
     * Returns the whole body in memory, or null on a non-2xx status or any exception.
     */
    public byte[] HttpGetBytes(String url) {
        byte[] bytes = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            bytes = getByteResponse(request);
        }
        catch (Exception e) {
            Logger.e("Utilities", "HttpGetBytes failed", e);
        }
        return bytes;
    }


    /**
     * Builds an XML error document shaped like a server reply, with Errno -1 and the status text
     * in both status blocks. For example, code 401 with "Authorization Failed" gives ErrorCode 401
     * and that message, stamped with the current time in milliseconds.
     */
    public String GetFailResponse(int code, String status) {
        StringBuilder r = new StringBuilder();
        r.append("<COP>\n");
        r.append("  <Status>\n");
        r.append("    <Errno>-1</Errno>\n");
        r.append("    <Message>").append(status).append("</Message>\n");
        r.append("  </Status>\n");
        r.append("  <RequestStatus>\n");
        r.append("    <Errno>-1</Errno>\n");
        r.append("    <Message>").append(status).append("</Message>\n");
        r.append("    <ErrorList>\n");
        r.append("      <Error>\n");
        r.append("        <ErrorCode>").append(code).append("</ErrorCode>\n");
        r.append("      </Error>\n");
        r.append("    </ErrorList>\n");
        r.append("    <Timestamp>").append(System.currentTimeMillis()).append("</Timestamp>\n");
        r.append("    <Server>111.111.111.111</Server>\n");
        r.append("  </RequestStatus>\n");
        r.append("</COP>\n");
        return r.toString();
    }

    /**
     * Connect, read and write timeouts are 60, 180 and 300 seconds, and every request passes
     * through LoggingInterceptor.
     */
    private OkHttpClient getHttpClient(){
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor())
                .build();
    }

    /**
     * Returns null on a non-2xx status, so callers must handle null; otherwise the caller closes
     * the stream.
     */
    private InputStream getInputStreamResponse(Request request) throws IOException {
        Response response = getResponse(request);
        if(response.isSuccessful()) {
            return response.body().byteStream();
        }
        else {
            response.close();
            return null;
        }
    }

    /**
     * body().bytes() reads the full body and closes it, so only the failure branch closes the
     * response explicitly.
     */
    private byte[] getByteResponse(Request request) throws IOException {
        Response response = getResponse(request);
        if(response.isSuccessful()) {
            return response.body().bytes();
        }
        else {
            response.close();
            return null;
        }
    }

    /**
     * Success returns the body text. Status 400 and 401 each get their own status text, and any
     * other failing code gets "Request Failed". The result is also logged at debug level.
     */
    public String getStringResponse(Request request) throws IOException {
        Response response = getResponse(request);
        StringBuilder sb = new StringBuilder();
        int code = response.code();
        if(response.isSuccessful()) {
            sb.append(response.body().string());
        }
        else {
            switch (code) {
                case 400:
                    // The 400 body is logged before the response is closed; reading it with
                    // string() consumes it.
                    Logger.e(TAG, response.body().string());
                    sb.append(getInstance().GetFailResponse(code, "Bad Request"));
                    break;
                case 401:
                    sb.append(getInstance().GetFailResponse(code, "Authorization Failed"));
                    break;
                default:
                    sb.append(getInstance().GetFailResponse(code, "Request Failed"));
            }
            response.close();

        }
        Logger.d(TAG, sb.toString());
        return sb.toString();
    }

    /**
     * Executes on the calling thread; the caller owns the returned response and must close it.
     */
    private Response getResponse(Request request) throws IOException {
        return client.newCall(request).execute();
    }
}
