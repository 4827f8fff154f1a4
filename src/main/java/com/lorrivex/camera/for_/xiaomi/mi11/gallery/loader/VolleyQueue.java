/*
 * Lazily builds one shared Volley RequestQueue. On Android 4.1 to 4.4 it first asks Play services
 * to update the security provider and builds the HTTP stack on TlsSocketFactory, falling back to a
 * plain HurlStack if that factory cannot be created. Other versions use Volley's default stack.
 * Every getRequestQueue call clears the queue's cache. cancelAll stops and drops the queue, so the
 * next call builds a new one.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery.loader;

import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.BaseHttpStack;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.elvaren.base.util.log.Logger;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class VolleyQueue {

    private static VolleyQueue instance;
    private RequestQueue requestQueue;

    //singleton
    public static VolleyQueue getInstance() {
        if (instance == null) {
            instance = new VolleyQueue();
        }
        return instance;
    }

    public RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // This covers JELLY_BEAN to KITKAT, API 16 to 19.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    // On a Play services error, a notification is shown and setup goes on with the
                    // provider already on the device.
                    ProviderInstaller.installIfNeeded(context);
                } catch (GooglePlayServicesRepairableException e) {
                    // Prompt the user to install/update/enable Google Play services.
                    GooglePlayServicesUtil.showErrorNotification(e.getConnectionStatusCode(), context);
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Indicates a non-recoverable error; the ProviderInstaller is not able
                    // to install an up-to-date Provider.
                    GooglePlayServicesUtil.showErrorNotification(e.errorCode, context);
                }
                HurlStack httpStack = null;
                try {
                    // The null argument means no URL rewriting, and TlsSocketFactory supplies the
                    // sockets.
                    httpStack = new HurlStack(null, new TlsSocketFactory());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                    Logger.log("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                    httpStack = new HurlStack();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Logger.log("Your Wrapper Class", "Could not create new stack for TLS v1.2");
                    httpStack = new HurlStack();
                }
                // The cast picks the BaseHttpStack overload of newRequestQueue.
                requestQueue = Volley.newRequestQueue(context, (BaseHttpStack) httpStack);
            } else {
                requestQueue = Volley.newRequestQueue(context);
            }
        }
        // The cache is cleared on every call, even when the queue already existed.
        if(requestQueue.getCache() != null){
            requestQueue.getCache().clear();
        }
        return requestQueue;
    }

    public <T> RequestQueue addToRequestQueue(Context context, Request<T> req) {
        if (context == null) return null;
        // The request is queued and the same queue is returned; the second call clears the cache
        // again. With a null context, nothing is queued and null is returned.
        getRequestQueue(context).add(req);
        return getRequestQueue(context);
    }

    public void cancelAll() {
        if (requestQueue != null) {
            // A filter that matches every request cancels them all, and stop halts the dispatcher
            // threads. Nulling the field makes the next call build a new queue.
            requestQueue.cancelAll(request -> true);
            requestQueue.stop();
            requestQueue = null;
        }
    }

    public void cancelRequests(String url) {
        try {
            if (requestQueue != null) {
                // Volley cancels requests whose tag is this same object, so it matches the tag set
                // on each request, not the request URL. Any exception here is ignored.
                requestQueue.cancelAll(url);
            }
        } catch (Exception e) {

        }
    }
}
