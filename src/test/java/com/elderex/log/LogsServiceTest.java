/*
 * Runs the log job end to end against a local HTTP server that records each posted body and
 * answers with a status the test can change. An item tagged as a remote position log is added
 * through LogsManager, the start intent it leaves is handed to a Robolectric-built LogsService,
 * and the vault directory is watched until it empties. Status 200 checks the body arrives
 * unchanged; status 500 checks the item is still removed and a new add-log intent with the same
 * content appears once the looper clock passes the post interval.
 */
package com.elderex.log;

import static com.aldenor.orpheodroidui.AppTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.elderex.indoorlocation.implementation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.obfuscated.RemotePositionLogger;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The log job: LogsManager -> LogsService -> LogsVault -> Postman -> ProblematicLogBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK needs none of the app's start-up
public class LogsServiceTest {
    private HttpServer server;
    /**
     * The server's handler thread writes this while the test thread reads it, hence a thread-safe
     * list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the handler thread reads it; setting 500 makes the next post fail.
     */
    private volatile int status = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/il_log_multi", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            // Replies with whatever status is current and the two-byte body.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void logIsPostedAndRemoved_refusedPositionLogIsQueuedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/il_log_multi";
        ElderexIndoorLocationSDK.getInstance(app).preferences.edit().putString("log_url", url).commit();
        String content = "{\"app_namespace\":\"museum\",\"position_history\":[{\"lat\":48.86,\"lng\":2.33}]}";
        LogItem item = new LogItem(content, url);
        item.setTags(Collections.singletonList(RemotePositionLogger.REMOTE_TAG));
        File vault = app.getDir("elderex_logs", Context.MODE_PRIVATE);

        // accepted: posted as it is, then removed from the vault
        LogsManager.addLog(app, item);
        // Robolectric does not run started services by itself, so the intent addLog issued is
        // taken from the shadow and passed to a built service as start id 1.
        ServiceController<LogsService> service = Robolectric.buildService(LogsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> received.size() == 1 && vault.list().length == 0);
        assertEquals(content, received.get(0));

        // refused: removed, reported as problematic and, being a position batch, queued again at the next pass
        status = 500;
        LogsManager.addLog(app, item);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Moves the main looper's clock forward by the post interval so that work delayed on it by
        // up to that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(LogsService.DEFAULT_POST_INTERVAL_MINUTES));
        // Waits for the second body, an empty vault and a new start intent, the requeue checked
        // below.
        await(() -> received.size() == 2 && vault.list().length == 0 && shadowOf(app).peekNextStartedService() != null);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(LogsService.ACTION_ADD_LOG, again.getAction());
        assertEquals(content, again.<LogItem>getParcelableExtra("logItem").getContent());
    }
}
