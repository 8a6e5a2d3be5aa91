package com.aldenor.orpheodroidcontroller.download.tourml;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * TourMLApi gets tours and tour sets from the server. It deserializes them from XML to Java
 */
class TourMLApi {

    /**
     * Timeout in milliseconds, as Volley expects: 50000 ms is 50 s per attempt.
     */
    private static final int READ_XML_TIMEOUT = 50000;

    /**
     * Shared by every TourMLApi instance. The first constructor call builds it with that context's
     * cache directory, and later contexts are ignored.
     */
    private static RequestQueue requestQueue;
    private TourMLApiHandler handler;

    /**
     * Constructor
     *
     * @param context The context
     */
    TourMLApi(Context context) {
        if (requestQueue == null) {
            // 4 * 1024 * 1024 = 4 MiB of on-disk response cache.
            DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 4 * 1024 * 1024);
            BasicNetwork network = new BasicNetwork(new CustomHurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
    }

    /**
     * Download the application given at the entry point ard object
     *
     * @param ardAppEntry The application entry point
     * @param handler     Used to receive callback about success or failure
     */
    void getApplication(final String ardAppEntry, TourMLApiHandler handler) {
        // Only one handler is held per instance. A later call replaces it, so results of earlier
        // requests still in flight reach the newest handler.
        this.handler = handler;

        CustomStringRequest stringRequest = new CustomStringRequest(
                ardAppEntry,
                response -> onApplicationXmlDownloaded(response),
                TourMLApi.this::onRequestFailed);

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Download the tour given at the entry point ard object
     *
     * @param ardEntry The tour entry point
     * @param handler  Used to receive callback about success or failure
     */
    void getTour(final String ardEntry, TourMLApiHandler handler) {
        this.handler = handler;

        CustomStringRequest stringRequest = new CustomStringRequest(
                ardEntry,
                this::onTourDownloaded,
                TourMLApi.this::onRequestFailed);

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Download the tour set given at the entry point ard object
     *
     * @param ardEntry                   The tour set entry point
     * @param handler                    Used to receive callback about success or failure
     */
    void getTourSet(final String ardEntry,
                           TourMLApiHandler handler) {

        this.handler = handler;

        CustomStringRequest stringRequest = new CustomStringRequest(
                ardEntry,
                this::onTourSetDownloaded,
                TourMLApi.this::onRequestFailed);

        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Called when application XML is downloaded
     *
     * @param result The application XML (string)
     */
    private void onApplicationXmlDownloaded(String result) {
        // With no handler the parsed result has nowhere to go, so the response is dropped without
        // parsing.
        if (this.handler == null) {
            return;
        }

        try {
            Serializer serializer = new Persister();
            // Non-strict read: XML elements and attributes with no matching field in Application
            // are ignored instead of failing.
            Application application = serializer.read(Application.class, result, false);

            this.handler.onGetApplication(application);

        } catch (Exception e){
            e.printStackTrace();
            this.handler.onFailure(e);
        }
    }

    /**
     * Called when tour set XML is downloaded
     *
     * @param result The tour set XML (string)
     */
    private void onTourSetDownloaded(String result){
        if (this.handler == null) {
            return;
        }
        try {
            Serializer serializer = new Persister();
            // Non-strict read, as for the application: unmapped XML is ignored.
            TourSet tourSet = serializer.read(TourSet.class, result, false);

            this.handler.onGetTourSet(tourSet);
        } catch (Exception e){
            e.printStackTrace();
            this.handler.onFailure(e);
        }
    }

    /**
     * Called when tour XML is downloaded
     *
     * @param result The tour XML (string)
     */
    private void onTourDownloaded(String result) {
        if (this.handler == null) {
            return;
        }
        try {
            Serializer serializer = new Persister();
            // Non-strict read, as for the application: unmapped XML is ignored.
            Tour tour = serializer.read(Tour.class, result, false);

            this.handler.onGetTour(tour);

        } catch (Exception e){
            e.printStackTrace();
            this.handler.onFailure(e);
        }
    }

    /**
     * Called when the download failed
     *
     * @param error The error
     */
    private void onRequestFailed(VolleyError error) {
        Log.e("TourMLApi", "onRequestFailed: ");
        error.printStackTrace();
        this.handler.onFailure(error);
    }

    /**
     * Allows to change request timeout
     */
    private class CustomHurlStack extends HurlStack {
        /**
         * The retry policy is set here, just before sending, so every request on this queue gets
         * the 50 s timeout and one retry with no backoff growth, whatever policy it was built
         * with.
         */
        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
            request.setRetryPolicy(new DefaultRetryPolicy(READ_XML_TIMEOUT, 1, 1.0f));
            return super.executeRequest(request, additionalHeaders);
        }
    }

    /**
     * Adds the UTF-8 Charset to handle properly all characters
     */
    private class CustomStringRequest extends StringRequest {
        CustomStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(url, listener, errorListener);
        }

        @SuppressLint("NewApi")
        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            // The body is always decoded as UTF-8 and the Content-Type charset is ignored.
            // StringRequest would otherwise fall back to ISO-8859-1 when the header names no
            // charset.
            String result = new String(response.data, StandardCharsets.UTF_8);
            // Cache headers are still parsed so DiskBasedCache can store and reuse the response.
            return Response.success(
                    result,
                    HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
