/*
 * Checks ExoPlayer under Robolectric from inside its own package. One test checks that
 * ExoPlayerFactory builds a player on the given track selector, idle until prepared. The other
 * writes a silent WAV to the cache directory and plays it through ExtractorMediaSource to ready,
 * with the duration read from the file, and then to ended.
 */
package com.google.android.exoplayer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.aldenor.orpheodroidui.AppTest;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExoPlayerShimsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void factoryBuildsPlayerOnTheGivenTrackSelector() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);

        assertSame(trackSelector, player.getTrackSelector());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        player.release();
    }

    @Test
    public void extractorMediaSourcePlaysALocalFileToItsEnd() throws Exception {
        File wav = writeSilentWav(new File(context.getCacheDir(), "silence.wav"), 500);
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context, new DefaultTrackSelector());

        // The flags reset the position but keep the state; nothing plays until setPlayWhenReady
        // below.
        player.prepare(new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(context, "test"))
                .createMediaSource(Uri.fromFile(wav)), true, false);
        waitForState(player, Player.STATE_READY);
        // 500 follows from the header: 8000 data bytes at a byte rate of 16000 a second.
        assertEquals(500, player.getDuration());

        player.setPlayWhenReady(true);
        waitForState(player, Player.STATE_ENDED);
        player.release();
    }

    /** Robolectric's clock only moves when told to: the player's own thread waits on it. */
    private static void waitForState(Player player, int state) {
        AppTest.awaitOverTime(() -> player.getPlaybackState() == state);
    }

    /** 8 kHz mono 16-bit PCM of the given length. */
    private static File writeSilentWav(File file, int millis) throws IOException {
        // 16-bit mono at 8000 Hz is 16000 bytes a second; for 500 ms, 8000 * 2 * 500 / 1000 = 8000
        // bytes. Multiplying first keeps the division exact, and the product stays in int range up
        // to about 134000 ms.
        int dataSize = 8000 * 2 * millis / 1000;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts all bytes after its own 8, so 36 + 8000 = 8036 here; a 16-byte fmt
        // chunk follows: format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes/s, block align 2, 16
        // bits.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            // All-zero samples are silence in signed 16-bit PCM.
            out.write(new byte[dataSize]);
        }
        return file;
    }
}
