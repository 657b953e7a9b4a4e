/*
 * Wraps one Volley RequestQueue as a singleton and builds GET and POST string requests on it,
 * passing each response to an IHttpListener's onSuccess and each failure to its onError. init must
 * run before any request, since the request builders add straight to the queue. Both request
 * builders share the same retry policy and turn off Volley's response cache unless asked. Only
 * POST failures of the network or timeout kind also hand the URL to HostUtil.resetHost. A
 * BitmapCache inner class offers an LRU image cache for Volley's ImageLoader.
 */
package com.lanlalix.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanlalix.sdk.i.IHttpListener;
import com.orhanobut.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class VolleyUtil {
    /**
     * With DefaultRetryPolicy these give a 5000 ms first attempt and one retry; multiplier 1
     * doubles the timeout, so the retry waits up to 10000 ms.
     */
    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final int DEFAULT_MAX_RETRIES = 1;
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    public class BitmapCache implements ImageLoader.ImageCache {



        /**
         * Measured in bytes because sizeOf returns bytes: 10 * 1024 * 1024 = 10485760.
         */
        int maxMemory = 10 * 1024 * 1024;

        public LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Pixel bytes of the bitmap, e.g. a 100x100 ARGB_8888 image is 400 * 100 = 40000
                // bytes.
                return value.getRowBytes() * value.getHeight();
            }
        };

        @Override
        public Bitmap getBitmap(String url) {
            return lruCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            lruCache.put(url, bitmap);
        }
    }

    private volatile static VolleyUtil m_instance = null;

    /**
     * Lazily creates the instance; the method is synchronized and also rechecks under the class
     * lock.
     */
    public static synchronized VolleyUtil getInstance() {
        if (m_instance == null) {
            synchronized (VolleyUtil.class) {
                if (m_instance == null) {
                    m_instance = new VolleyUtil();
                }
            }
        }
        return m_instance;
    }

    private VolleyUtil() {
    }


    private RequestQueue m_queue = null;

    /**
     * Uses the application context so the queue does not keep the caller's context; calls after
     * the first leave the existing queue.
     */
    public void init(Context context) {
        if (m_queue == null)
            m_queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Null until init has run.
     */
    public RequestQueue defaultQueue() {
        return m_queue;
    }

    /**
     * Non-cached request with no extra headers.
     */
    public StringRequest commonGetReq(final String url, final IHttpListener listener) {
        return commonGetReq(url, listener, false, false);
    }

    public StringRequest commonGetReq(final String url, final IHttpListener<String> callBack, boolean useCache, final boolean usePCUA) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.d(response);
                        callBack.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(error.getMessage());
                        callBack.onError();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Without usePCUA the request sends no extra headers; with it, a desktop browser
                // User-agent.
                if (usePCUA) {
                    headers.put("User-agent", "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36");
                }
                return headers;
            }
        };

        // Volley caches requests by default, so caching is only turned off here, never on.
        if (useCache == false)
            stringRequest.setShouldCache(false);

        setRetryPolicy(stringRequest);
        Logger.d("get req:%s", url);
        // The request is queued at once; the returned object lets the caller cancel it.
        m_queue.add(stringRequest);
        return stringRequest;
    }

    public StringRequest commonPostReq(final String url, final IHttpListener listener, final Map<String, String> params) {
        return commonPostReq(url, listener, params, false);
    }


    public StringRequest commonPostReq(final String url, final IHttpListener callBack, final Map<String, String> params, boolean useCache) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.d(response);
                        callBack.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(error.getMessage());
                        // Runs before onError, so whatever HostUtil.resetHost does has happened by
                        // the time the listener is told.
                        VolleyUtil.this.afterError(error, url);
                        callBack.onError();
                    }
                }) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                // Volley form-encodes this map into the POST body; null or empty sends no body.
                return params;
            }

        };

        if (useCache == false) {
            stringRequest.setShouldCache(false);
        }

        setRetryPolicy(stringRequest);
        Logger.d("post req:%s", url);
        m_queue.add(stringRequest);
        return stringRequest;
    }

    private void afterError(VolleyError error, String url) {
        // Only network and timeout errors trigger the reset; server and parse errors do not.
        boolean errorTooMany = error instanceof NetworkError || error instanceof TimeoutError;
        if (errorTooMany) {
            HostUtil.resetHost(url);
        }
    }

    private void setRetryPolicy(StringRequest stringRequest) {
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
                DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
    }
}
