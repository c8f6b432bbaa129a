/*
 * Prints the first page the app shows: it takes MainActivity through create, start and resume
 * (without setup()'s extra steps), then passes the URL its WebView last loaded through the
 * WebViewClient's interception, just as MainActivityTest's serve does.
 */
package es.galnobex.exprimidora;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way Android would, with Robolectric as its host, and prints what it shows: the
 * URL its WebView loads and the page its WebViewClient serves for it. Not part of the test run:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        String url = shadowOf(activity.web).getLastLoadedUrl();
        WebResourceResponse page = shadowOf(activity.web).getWebViewClient()
                .shouldInterceptRequest(activity.web, MainActivityTest.request(url));
        // A status of 0 is left by the constructor without one; the WebView serves that as 200.
        System.out.println(url + "\n" + (page.getStatusCode() == 0 ? 200 : page.getStatusCode()) + " " + page.getMimeType());
        // Prints the whole body as UTF-8. A null response would already have failed at
        // getStatusCode above.
        System.out.println(MainActivityTest.text(page));
    }
}
