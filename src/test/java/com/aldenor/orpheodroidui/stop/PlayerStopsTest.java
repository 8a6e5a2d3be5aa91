/*
 * Covers the media stop screens: audio with a timed gallery, ExoPlayer video, NTP-synchronised
 * audio, 360° video and the YouTube fragment. Players run on shadows and time has to be awaited or
 * advanced. Before every test, the shadow media player is set to report the same info for any
 * source. The synchro test starts two loopback servers on free ports: an SNTP responder on its own
 * thread and an HTTP endpoint that serves the video start time. It points the audio stop at both
 * through added properties before opening it.
 */
package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.player.ExpandableTextView;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidui.stop.video360.StopVideo360Activity;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;
import com.aldenor.orpheodroidui.triggering.manager.SyncManager;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.simpleframework.xml.core.Persister;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class PlayerStopsTest extends StopTest {

    @Before
    public void sampleAudio() {
        // The host's player stands in for the device's, with media a minute long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void audioPlaysWithItsGalleryFollowingTheTimeAndOpensItsDescription() {
        StopAudioActivity audio = open("p-audio");
        await(audio::isPlaying);
        ViewPager gallery = audio.findViewById(R.id.stop_audio_viewpager);
        ExpandableTextView caption = audio.findViewById(R.id.stop_audio_description);
        await(() -> caption.getText().equals("Harp\nFront\nDemo museum"));
        assertEquals(2, gallery.getAdapter().getCount());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.stop_audio_indicator).getVisibility());

        // Dragging the time line past the second image's time code shows that image
        SeekBar timeline = audio.findViewById(R.id.mediacontroller_timelineSeekBar);
        // The listener is called directly with fromUser true, which is how a user drag reaches the
        // screen.
        shadowOf(timeline).getOnSeekBarChangeListener().onProgressChanged(timeline, 600, true);
        await(() -> gallery.getCurrentItem() == 1);
        await(() -> caption.getText().equals("Harp, side view"));
        TextView captionText = caption.findViewById(R.id.expandable_textview_text);
        // The expand button lifts the line limit to Integer.MAX_VALUE, which means the whole
        // caption is shown.
        caption.findViewById(R.id.expandable_textview_btn).performClick();
        assertEquals(Integer.MAX_VALUE, captionText.getMaxLines());

        View play = audio.findViewById(R.id.mediacontroller_playButton);
        play.performClick();
        assertFalse(audio.isPlaying());
        play.performClick();
        assertTrue(audio.isPlaying());

        // The description opens over the audio, which goes on
        audio.findViewById(R.id.mediacontroller_descriptionButton).performClick();
        // peek leaves the intent queued, so started can still launch the description screen
        // afterwards; the audio has to keep playing while that screen is in front.
        Intent description = shadowOf(audio).peekNextStartedActivity();
        assertEquals(StopHTMLActivity.class.getName(), description.getComponent().getClassName());
        assertTrue(description.getStringExtra("html").contains("An 18th-century harp."));
        started(audio);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void videoPlaysOnExoPlayerWithItsSubtitles() {
        StopVideoActivity video = open("p-video");
        // The device makes the video surface
        SurfaceView surface = video.findViewById(R.id.stop_video_surface);
        // The callback list is copied first, so a callback that adds or removes callbacks while it
        // runs cannot disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(surface.getHolder());
        TextView subtitles = video.findViewById(R.id.stop_video_subtitles);
        // ExoPlayer plays by the clock: time runs on while awaiting the cue
        awaitOverTime(() -> subtitles.getText().toString().equals("Restoration"));
        assertTrue(video.isPlaying());
        // 1000 ms is the sample video's own length, not the shadow's sixty seconds, because
        // ExoPlayer does not go through MediaPlayer.
        assertEquals(1000, video.getDuration());
        assertEquals(View.VISIBLE, subtitles.getVisibility());
    }

    @Test
    public void synchroAudioStartsWhereTheVideoIsByTheNtpClock() throws Exception {
        // The NTP clock runs one hour ahead. Measured on the device clock alone, the start time
        // served below would lie almost an hour in the future, so only NTP time yields a small
        // position.
        long ntpAhead = 3_600_000;
        // Port 0 lets the system pick a free loopback port, read back with getLocalPort. Closing
        // the socket at the end of the block ends the server thread's blocked receive.
        try (DatagramSocket ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread ntpServer = new Thread(() -> answerNtp(ntp, ntpAhead));
            ntpServer.start();
            // The video started two seconds ago by the NTP clock
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/start", exchange -> {
                // NTP-clock now minus 2000 ms. For example, device time 1,000,000 gives 4,598,000,
                // which is 2 s before the NTP time 4,600,000.
                byte[] body = String.valueOf(System.currentTimeMillis() + ntpAhead - 2000).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            http.start();
            try {
                // The properties are added to the stop before its screen opens, so it finds the
                // NTP server and start URL when it starts.
                List<Property> properties = TourMLManager.getInstance().getStopById(TourMLManager.getInstance().getCurrentTour(), "p-audio")
                        .getPropertySet().getList();
                properties.add(property("audio_synchro_ntp_server", "127.0.0.1:" + ntp.getLocalPort()));
                properties.add(property("audio_synchro_url_start_video", "http://127.0.0.1:" + http.getAddress().getPort() + "/start"));

                StopAudioActivity audio = open("p-audio");
                await(audio::isPlaying);
                // At least the 2 s already elapsed on the NTP clock; the upper bound leaves 5 s
                // for the exchanges and the wait. Synchronised audio also disables the play
                // button.
                assertTrue(audio.getCurrentPosition() >= 2000 && audio.getCurrentPosition() < 7000);
                assertFalse(audio.findViewById(R.id.mediacontroller_playButton).isEnabled());
            } finally {
                // Stopped in finally with no delay, so the HTTP server does not outlive a failing
                // test.
                http.stop(0);
            }
        }
    }

    @Test
    public void video360PlaysOnTheVrViewAndKeepsToTheSyncManagerTime() {
        StopVideo360Activity video = open("p-video360");
        await(video::isPlaying);
        assertEquals(1000, video.getDuration());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, video.getRequestedOrientation());

        // A time code from the triggers moves the player, which the user cannot pause then
        SyncManager.getInstance().put("p-video360", new SyncManager.SyncData(600, System.currentTimeMillis()));
        // After the SyncManager time code of 600 ms, the position has to lie between it and the
        // 1000 ms end; the two clicks that follow must not pause it.
        assertTrue(video.getCurrentPosition() >= 600 && video.getCurrentPosition() < 1000);
        video.findViewById(R.id.video_view).performClick();
        video.findViewById(R.id.mediacontroller_playButton).performClick();
        assertTrue(video.isPlaying());
    }

    @Test
    public void youtubeStopLoadsItsVideoInThePlayer() {
        StopYoutubeActivity youtube = open("p-youtube");
        YouTubePlayerSupportFragment player = (YouTubePlayerSupportFragment) youtube.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
        await(() -> "demo0000000".equals(player.getLoadedVideoId()));
    }

    private static Property property(String name, String value) throws Exception {
        return new Persister().read(Property.class, "<Property name=\"" + name + "\">" + value + "</Property>");
    }

    /** One SNTP answer: the time ahead of this device's, in the receive and transmit stamps. */
    private static void answerNtp(DatagramSocket socket, long ahead) {
        try {
            // 48 bytes is the size of a basic SNTP packet. The request buffer is reused as the
            // reply, so the header fields the client sent come back unchanged except for the
            // stamps written below.
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            socket.receive(request);
            long now = System.currentTimeMillis() + ahead;
            // 2208988800 s separate the NTP era start from the Unix epoch. The fraction scales
            // milliseconds to units of 2^-32 s; for example, 500 ms gives 0x80000000.
            long seconds = now / 1000 + 2208988800L;
            long fraction = (now % 1000) * 0x100000000L / 1000;
            // Offsets 32 and 40 hold the receive and transmit stamps. Each is four seconds bytes
            // then four fraction bytes, high byte first, with shifts of 24, 16, 8 and 0.
            for (int offset : new int[]{32, 40}) {
                for (int i = 0; i < 4; i++) {
                    buffer[offset + i] = (byte) (seconds >>> (24 - 8 * i));
                    buffer[offset + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
                }
            }
            socket.send(new DatagramPacket(buffer, buffer.length, request.getSocketAddress()));
        } catch (Exception ignored) {
            // the socket closed with the test
        }
    }
}
