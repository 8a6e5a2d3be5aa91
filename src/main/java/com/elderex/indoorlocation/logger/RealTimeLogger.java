/*
 * Streams position logs as JSON text over a WebSocket to the configured URL. The first log call
 * creates the OkHttp client and listener and opens the socket. That call's position is sent from
 * the open callback, right after a greeting message, while later calls send straight on the
 * existing socket. A closing or failed connection clears the client, so the next log call builds a
 * new one and reconnects.
 */
package com.elderex.indoorlocation.logger;

import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class RealTimeLogger extends Logger {
    public static final String TAG = RealTimeLogger.class.getCanonicalName();

    private OkHttpClient client;
    private EchoWebSocketListener listener;
    private WebSocket socket;
    private String url;

    public RealTimeLogger(String url) {
        this.url = url;
    }

    @Override
    public void log(final PositionLog position) {
        // A null or empty URL turns logging into a no-op.
        if(this.url == null || this.url.equals("")) return;

        if(client == null){
            client = new OkHttpClient();

            // The callbacks capture this call's position, so only it is sent when the socket
            // opens.
            listener = new EchoWebSocketListener(new ConnectionCallbacks() {
                @Override
                public void onOpen() {
                    try {
                        socket.send(LoganSquare.serialize(position));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClosing() {
                    // Dropping the client makes the next log call reconnect rather than write to a
                    // closing socket.
                    client = null;
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG,"Error : " + t.getMessage());
                    client = null;
                }
            });
            start();
        }else{
            try {
                // The socket stays null when start threw before assigning it; the position is then
                // dropped.
                if(socket != null) {
                    socket.send(LoganSquare.serialize(position));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void start() {
        try {
            Request request = new Request.Builder().url(this.url).build();
            this.socket = client.newWebSocket(request, listener);
            client.dispatcher().executorService().shutdown();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void stop() {
        if(this.socket != null)
            this.socket.close(1000, TAG + " has been stopped");
    }

    /**
     * Lets the listener report connection events back to the logic inside log.
     */
    interface ConnectionCallbacks {
        void onOpen();
        void onFailure(Throwable t);
        void onClosing();
    }

    private final class EchoWebSocketListener extends WebSocketListener {

        private RealTimeLogger owner;
        private ConnectionCallbacks callbacks;

        EchoWebSocketListener(ConnectionCallbacks callbacks) {
            this.owner = RealTimeLogger.this;
            this.callbacks = callbacks;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            webSocket.send("Hello, this is Acme Indoor Location SDK Real-Time Logger!\n SDK version: " + ElderexIndoorLocationSDK.getVersion() + " (" + ElderexIndoorLocationSDK.getVersionCode() + ")");
            this.callbacks.onOpen();
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            this.callbacks.onClosing();
            // Answers the server's close with a normal close of its own after the logger has
            // cleared its client.
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            this.callbacks.onFailure(t);
        }
    }
}
