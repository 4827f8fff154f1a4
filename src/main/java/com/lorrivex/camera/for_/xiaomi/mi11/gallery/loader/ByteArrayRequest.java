/*
 * A Volley request that returns the raw response body as bytes, sends optional form parameters and
 * never uses the cache. parseNetworkResponse runs on a Volley worker thread and keeps the headers.
 * deliverResponse then hands the bytes to the listener through deliverBytes.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private Map<String, String> params;
    Map<String, String> responseHeaders;

    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener,
                            HashMap<String, String> params) {
        super(method, url, errorListener);
        // Caching is turned off so each request goes to the network.
        setShouldCache(false);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes these as the body for POST or PUT; a null map means no body.
        return params;
    }

    @Override
    public void deliverResponse(byte[] response) {
        deliverBytes(response);
    }

    public void deliverBytes(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    public Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Headers of the latest response are kept in a package-visible field.
        responseHeaders = response.headers;
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

}
