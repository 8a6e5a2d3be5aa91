package com.aldenor.orpheodroidui.stop.player.synchro;

import android.content.Context;
import android.os.AsyncTask;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Plays a stop's audio in time with a video shown elsewhere: takes the time from the NTP server
 * ("host" or "host:port"), fetches the video's start time from the HTTP URL, then seeks the audio
 * (the controller comes with its source set) to the time passed since that start and plays it.
 * The URL answers the start time as text, in milliseconds since 1970-01-01 UTC by the NTP clock;
 * until it answers a start that has passed, the task asks again every second.
 */
public class RequestSynchroTaskThenPlay extends AsyncTask<Void, Void, Long> {

    private static final Logger LOG = LoggerFactory.getLogger(RequestSynchroTaskThenPlay.class);

    private static final int NTP_PORT = 123;
    /**
     * Applies to the NTP receive and to both the HTTP connect and read.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final long RETRY_DELAY_MS = 1000;
    // Seconds from 1900-01-01, where NTP time starts, to 1970-01-01.
    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;

    private final String ntpServer;
    private final String urlStartVideo;
    private final IMediaPlayerController controller;
    /**
     * volatile so the background loop sees stopProcessing called from another thread.
     */
    private volatile boolean processing = true;
    // NTP time minus this device's clock, in ms.
    private long clockOffset;

    public RequestSynchroTaskThenPlay(Context context, IDataPersistence dataPersistence, Tour tour,
                                      String ntpServer, String urlStartVideo, IMediaPlayerController controller) {
        this.ntpServer = ntpServer;
        this.urlStartVideo = urlStartVideo;
        this.controller = controller;
    }

    public void stopProcessing() {
        processing = false;
    }

    @Override
    protected Long doInBackground(Void... params) {
        boolean hasClockOffset = false;
        while (processing && !isCancelled()) {
            try {
                // The offset is taken once; a failed NTP exchange is tried again on the next pass,
                // before the URL is asked.
                if (!hasClockOffset) {
                    clockOffset = requestClockOffset();
                    hasClockOffset = true;
                }
                Long startTime = requestStartTime();
                // A start still in the future keeps polling, so playback waits until the video has
                // begun.
                if (startTime != null && startTime <= now())
                    return startTime;
            } catch (IOException | NumberFormatException e) {
                LOG.warn("Synchro request failed", e);
            }
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                // An interruption, as from cancel(true), ends the task with no playback.
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Long startTime) {
        // Stopped after the start was found: nothing is prepared.
        if (startTime == null || !processing)
            return;
        controller.prepare(() -> {
            if (!processing)
                return;
            // Taken once the audio is ready, so the preparation time is caught up too.
            long position = now() - startTime;
            // Started 12000 ms ago with 60000 ms of audio: seek to 12000 and play. At 60000 or
            // more, nothing plays.
            if (position < controller.getDuration()) {
                controller.seekTo(position);
                controller.start();
            } else {
                LOG.debug("The video has ended: the audio is not played");
            }
        });
    }

    private long now() {
        // Device time moved onto the server's clock, the clock the URL's start time is in.
        return System.currentTimeMillis() + clockOffset;
    }

    /**
     * One SNTP exchange: the server's clock minus this device's, the network delay halved out.
     */
    private long requestClockOffset() throws IOException {
        String host = ntpServer;
        int port = NTP_PORT;
        int colon = ntpServer.lastIndexOf(':');
        // Split only on a single colon, so a bare IPv6 address stays the host, with the default
        // port.
        if (colon > 0 && colon == ntpServer.indexOf(':')) {
            host = ntpServer.substring(0, colon);
            port = Integer.parseInt(ntpServer.substring(colon + 1));
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            // 48 bytes, the whole NTP header; the reply overwrites the request in the same buffer.
            byte[] buffer = new byte[48];
            // Version 3, client mode.
            buffer[0] = 0x1B;
            long requestTime = System.currentTimeMillis();
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), port));
            socket.receive(new DatagramPacket(buffer, buffer.length));
            long responseTime = System.currentTimeMillis();
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // Sent at 1000, server receive 1600, server transmit 1610, reply at 1210: (600 + 400)
            // / 2 = 500 ms ahead.
            return ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // The fraction counts 1/2^32 s: 0x80000000 gives 500 ms.
        return (seconds - NTP_TO_UNIX_SECONDS) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // & 0xFFL undoes the sign extension of Java bytes: 0x80 reads 128, not -128.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    /**
     * The start time the URL answers, or null while it answers nothing.
     */
    private Long requestStartTime() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlStartVideo).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            // Only the first line is read.
            String body = reader.readLine();
            if (body == null || body.trim().isEmpty())
                return null;
            // Non-numeric text throws NumberFormatException, which the loop catches.
            return Long.parseLong(body.trim());
        } finally {
            // Disconnected whether the read succeeded or threw.
            connection.disconnect();
        }
    }
}
