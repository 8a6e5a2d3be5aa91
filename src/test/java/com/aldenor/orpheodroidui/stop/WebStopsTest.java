/*
 * Checks how each web-based stop of the museum tour reaches its page. An HTML stop loads its text
 * into the in-app web view, and a URL stop loads its address there. A browser stop hands the
 * address to an outside view intent. The krpano and 360 stops load a page unpacked from their zip.
 */
package com.aldenor.orpheodroidui.stop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.krpano.StopKRPANOActivity;
import com.aldenor.orpheodroidui.stop.m360.Stop360Activity;

import org.junit.Test;

import java.io.File;

public class WebStopsTest extends StopTest {
    @Test
    public void htmlAndUrlStopsShowTheirPageInTheAppOrInTheBrowser() {
        StopHTMLActivity html = open("p-html");
        WebView page = html.findViewById(R.id.stop_html_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("The collection began in 1900."));

        StopHTMLActivity url = open("p-url");
        assertEquals("http://127.0.0.1:8765/pages/about.html", shadowOf((WebView) url.findViewById(R.id.stop_html_webview)).getLastLoadedUrl());

        // openStop is called directly here because the browser stop builds no screen of the app;
        // the started intent goes to whatever handles a view action.
        assertTrue(StopLauncher.openStop(from, "p-browser"));
        Intent browser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8765/pages/about.html", browser.getDataString());
    }

    @Test
    public void krpanoAnd360StopsShowThePageOfTheirZip() {
        StopKRPANOActivity krpano = open("p-krpano");
        assertPage(shadowOf((WebView) krpano.findViewById(R.id.stop_krpano_webview)).getLastLoadedUrl(), "pano_krpano");
        Stop360Activity photo360 = open("p-360");
        assertPage(shadowOf((WebView) photo360.findViewById(R.id.stop_360_webview)).getLastLoadedUrl(), "pano_360");
    }

    /**
     * The URL must be a file URL ending in the zip's folder name and 360.html, and the path after
     * the scheme must exist as a file, so the zip has been unpacked on disk.
     */
    private static void assertPage(String url, String zip) {
        assertTrue(url, url.startsWith("file://") && url.endsWith("/" + zip + "/360.html"));
        assertTrue(url, new File(url.substring("file://".length())).isFile());
    }
}
