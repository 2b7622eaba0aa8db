package com.zaltefen;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * The app's HTTP client: android-async-http with a post that sends a text body.
 */
public class HttpSend extends AsyncHttpClient {

    public RequestHandle post(Context context, String url, String body, String contentType, ResponseHandlerInterface handler) throws UnsupportedEncodingException {
        return post(context, url, new StringEntity(body, "UTF-8"), contentType, handler);
    }
}
