package com.aldenor.orpheodroidui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import contentserver.ContentServer;

/**
 * The app's start on its host here, Robolectric (not a test: it asserts nothing). Robolectric has created the
 * manifest's Application; this starts the content server stand-in on the port the app's settings name, opens the
 * LAUNCHER activity, follows the screens the app opens until one stays, and prints it (and target/start-screen.png).
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // This is the fixed port the app's settings name, not a free one as in AppTest.
        ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = null;
            // Each screen that starts another is followed, until a screen starts nothing.
            while (intent != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                intent = null;
                // Each screen gets at most 15 s to start the next one.
                long end = System.currentTimeMillis() + 15000;
                while (intent == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    intent = shadowOf(activity).getNextStartedActivity();
                    // Finishing screens are polled often because their successor is due soon.
                    Thread.sleep(activity.isFinishing() ? 10 : 200);
                    // A screen still not finishing 2 s after it opened (end - 13000) is taken as
                    // the one that stays.
                    if (!activity.isFinishing() && System.currentTimeMillis() > end - 13000) break;
                }
            }
            System.out.println("Screen: " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            print(root, "  ");
            // Bitmap.createBitmap rejects a zero size, so an unmeasured root still gets a 1×1
            // picture.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // The server is stopped even when a screen fails to start.
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) return;

        // Only ids in the app's own resource package (0x7f) are named. Framework and generated ids
        // are left unnamed.
        String id = view.getId() != View.NO_ID && view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // Views with neither an id nor text are not printed, but their children still are.
        if (id != null || (text != null && text.length() > 0)) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "") + (text != null ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setLayoutAnimation(null); // a single still frame: the picture shows the screen as it ends
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
