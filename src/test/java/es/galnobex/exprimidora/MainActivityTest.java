/*
 * Tests MainActivity under Robolectric by calling its WebView's client, chrome client and
 * JavaScript interfaces directly through the ShadowWebView, with no page running. Every test
 * begins with a freshly set-up activity from start(). serve and request build a plain GET
 * main-frame request for shouldInterceptRequest, and text reads a response body as UTF-8. Answers
 * the activity sends to the page are read back as the last JavaScript the shadow saw evaluated, so
 * each check comes after the main looper has been idled. accessResult polls in that way for the
 * reply to a request sent to a local HTTPS server process.
 */
package es.galnobex.exprimidora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reassigned before every test by start(). The controller is kept so that a test can move the
     * activity on through its lifecycle, as pauseFiresNativeLock does.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView web;

    /**
     * setup() takes the activity through creation to a resumed, visible state, so the first page
     * load has already happened when each test begins.
     */
    @Before public void start(){
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.web);
    }

    /**
     * Calls the client installed on the WebView directly, so the result is exactly what the
     * activity returns for the URL, including null.
     */
    WebResourceResponse serve(String url){
        return web.getWebViewClient().shouldInterceptRequest(activity.web, request(url));
    }

    /**
     * Every answer is fixed except the URL: GET, main frame, no headers, not a redirect. It is
     * static so that Start can reuse it.
     */
    static WebResourceRequest request(String url){
        return new WebResourceRequest(){
            public Uri getUrl(){return Uri.parse(url);}
            public boolean isForMainFrame(){return true;}
            public boolean isRedirect(){return false;}
            public boolean hasGesture(){return true;}
            public String getMethod(){return "GET";}
            public Map<String, String> getRequestHeaders(){return Map.of();}
        };
    }

    /**
     * Reads the whole body. A null response would throw here, which is why the test that expects
     * null never passes its result to this method.
     */
    static String text(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), "UTF-8");
    }

    /** Runs the main looper until the page gets the access result for id. */
    JSONObject accessResult(String id) throws Exception {
        // 300 tries with a 50 ms sleep give the reply roughly 15 seconds. Idling runs the tasks
        // queued for the main thread first, so any script they evaluate is recorded before the
        // check.
        for(int i = 0; i < 300; i++){
            shadowOf(Looper.getMainLooper()).idle();
            String script = web.getLastEvaluatedJavascript();
            // Matching on the quoted id skips any earlier result that belongs to another request.
            if(script != null && script.contains("\"id\":\"" + id + "\"")){
                // Keeps the text after "{detail:" (8 characters) and drops the last 3. For a
                // script ending in {detail:{"id":"1",...}})), this leaves {"id":"1",...}, which
                // must be valid JSON.
                return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.length() - 3));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no rbu-access-result for " + id);
    }

    @Test public void startsFullWindowOnIndexWithInsetsAsPadding(){
        assertEquals("https://appassets.androidplatform.net/index.html", web.getLastLoadedUrl());
        View root = (View) activity.web.getParent();
        // Insets.of takes left, top, right and bottom, so 2 and 4 are the top and bottom values.
        // The assertions show that these become the root's padding.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertEquals(2, root.getPaddingTop());
        assertEquals(4, root.getPaddingBottom());
        int bars = activity.getWindow().getDecorView().getSystemUiVisibility();
        // An exact match, so no flag other than the two light-bar flags may be set.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, bars);
    }

    @Test public void servesPageFilesFromAssets() throws Exception {
        WebResourceResponse page = serve("https://appassets.androidplatform.net/");
        assertEquals("text/html", page.getMimeType());
        assertTrue(text(page).contains("<h1>Exprimidora</h1>"));
        // A missing free file, an activation module among them, is 404 rather than gated.
        assertEquals(404, serve("https://appassets.androidplatform.net/access-gate.mjs").getStatusCode());
        // Another host gets a response with an empty body rather than null.
        assertEquals("", text(serve("https://example.com/index.html")));
        // A path containing ".." gets null instead of a served file.
        assertNull(serve("https://appassets.androidplatform.net/a/../index.html"));
    }

    /**
     * The activity starts with access closed, so files outside the free set get 403 with this
     * reason phrase.
     */
    @Test public void gatesOtherFilesWhileAccessIsClosed(){
        for(String file : new String[] {"app.mjs", "data.json"}){
            WebResourceResponse response = serve("https://appassets.androidplatform.net/" + file);
            assertEquals(403, response.getStatusCode());
            assertEquals("Activation required", response.getReasonPhrase());
        }
    }

    @Test public void keepsAppLinksAndOpensOnlyHttpsAndMailtoOutside(){
        ShadowActivity shadow = shadowOf(activity);
        // Returning false keeps a link on the app's own host inside the WebView, and no activity
        // is started.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(activity.web, request("https://appassets.androidplatform.net/b.html")));
        assertNull(shadow.getNextStartedActivity());
        for(String url : new String[] {"https://example.com/", "mailto:a@example.com"}){
            // getNextStartedActivity removes the intent it returns, so each pass of the loop
            // checks only the intent started for its own URL.
            assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.web, request(url)));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // An intent URL is consumed (true), but nothing is started for it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.web, request("intent://x#Intent;end")));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test public void confirmShowsAceptarCancelarAndCancelsOnBack(){
        JsResult result = Shadow.newInstanceOf(JsResult.class);
        // Returning true means the activity shows its own dialog instead of the WebView's default
        // one.
        assertTrue(web.getWebChromeClient().onJsConfirm(activity.web, "", "¿Borrar?", result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aceptar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancelar", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.cancel();
        // The dialog's cancel is delivered through a message posted to the main looper, so the
        // JsResult only shows as cancelled after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test public void fileChooserOpensDocumentAndHandsBackTheUri(){
        // Arrays let the lambdas record their answer. answered tells an explicit null answer apart
        // from no answer at all.
        Uri[][] got = new Uri[2][];
        boolean[] answered = new boolean[2];
        web.getWebChromeClient().onShowFileChooser(activity.web, v -> {got[0] = v; answered[0] = true;}, null);
        // A second chooser answers the first with null.
        web.getWebChromeClient().onShowFileChooser(activity.web, v -> {got[1] = v; answered[1] = true;}, null);
        assertTrue(answered[0]);
        assertNull(got[0]);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        Uri file = Uri.parse("content://docs/1");
        // The chosen document reaches the callback of the latest chooser, as a one-element array.
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, got[1][0]);
    }

    @Test public void exportsJsonToTheChosenFile() throws Exception {
        Object export = web.getJavascriptInterface("AndroidExport");
        Method exportJson = export.getClass().getMethod("exportJson", String.class, String.class);
        // setAccessible lets invoke work even when the interface object's class is not public.
        exportJson.setAccessible(true);

        exportJson.invoke(export, "{}", "x.json");
        // Idling lets the export start its document request before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.dispatchEvent(new CustomEvent('rbu-export-finished',{detail:{ok:false,error:'cancelled'}}))",
                web.getLastEvaluatedJavascript());

        exportJson.invoke(export, "{\"a\":1}", "informe 1/2.json");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The space and the slash in the suggested name both become underscores.
        assertEquals("informe_1_2.json", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        File out = File.createTempFile("export", ".json");
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // The exact JSON string passed in is written to the chosen URI.
        assertEquals("{\"a\":1}", Files.readString(out.toPath()));
        assertTrue(web.getLastEvaluatedJavascript().contains("{ok:true,error:''}"));
    }

    @Test public void accessRequestsReachTheServerAndBadBodiesAreRefused() throws Exception {
        // Runs the single-file server with the test JVM's trust store path and password as its key
        // store and password, so the test's TLS trust accepts the server's certificate.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AccessServer.java",
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"))
                .redirectErrorStream(true).start();
        try{
            // The first line says it listens, or why not (a stand-in already started by hand).
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            AccessBridge access = (AccessBridge) web.getJavascriptInterface("AndroidAccess");
            access.request("1", "/v1/check", "{\"app\":\"exprimidora\",\"installationId\":\"i\",\"installationToken\":\"t\"}");
            JSONObject checked = accessResult("1");
            assertEquals(403, checked.getInt("status"));
            assertEquals("ACCESS_DENIED", checked.getJSONObject("body").getString("error"));
            // A denied check leaves access closed.
            assertFalse(access.allowed());

            // A path outside the three, a field outside the endpoint's set, a number value.
            String[][] bad = {{"2", "/v1/other", "{\"app\":\"exprimidora\"}"},
                    {"3", "/v1/check", "{\"app\":\"exprimidora\",\"code\":\"c\"}"},
                    {"4", "/v1/activate", "{\"app\":\"exprimidora\",\"accepted\":1}"}};
            // The server run here has no context for /v1/other, so a 400 for that path shows that
            // the bridge itself refuses the body.
            for(String[] call : bad){
                access.request(call[0], call[1], call[2]);
                JSONObject refused = accessResult(call[0]);
                assertEquals(400, refused.getInt("status"));
                assertEquals("INVALID_BODY", refused.getJSONObject("body").getString("error"));
            }
        } finally {
            // Runs even when an assertion fails, so the process holding port 443 does not outlive
            // the test.
            server.destroy();
        }
    }

    @Test public void pauseFiresNativeLock(){
        controller.pause();
        // Pausing the activity makes it send the page a lock event.
        assertEquals("window.dispatchEvent(new Event('rbu-native-lock'))", web.getLastEvaluatedJavascript());
    }

    @Test public void backGoesBackInHistoryThenLeaves(){
        web.pushEntryToHistory("https://appassets.androidplatform.net/index.html");
        web.pushEntryToHistory("https://appassets.androidplatform.net/b.html");
        // With two history entries, the first back step returns to index without finishing. The
        // second, with no history left, finishes the activity.
        activity.onBackPressed();
        assertEquals("https://appassets.androidplatform.net/index.html", activity.web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
