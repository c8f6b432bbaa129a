/*
 * Hosts one full-screen WebView that serves the bundled assets under the
 * appassets.androidplatform.net origin, padded away from system bars, cutouts and the keyboard.
 * Requests to other hosts get an empty body. Paths that are not html, css, png or font files or
 * one of four named modules are served only while AccessBridge.allowed() is true. Page scripts
 * reach AndroidAccess and AndroidExport. An export keeps its text in pending, opens a save picker,
 * and onActivityResult writes the file and raises 'rbu-export-finished'. onPause locks access and
 * tells the page.
 */
package es.galnobex.exprimidora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MainActivity extends Activity {
    final String origin = "https://appassets.androidplatform.net/";
    WebView web;
    /**
     * File-chooser callback awaiting a result; it is answered and cleared in onActivityResult for
     * request code 1.
     */
    ValueCallback<Uri[]> chooser;
    /**
     * Export text waiting for a destination; while non-null, further exports are ignored.
     */
    String pending;
    AccessBridge access;

    @SuppressWarnings("deprecation")
    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xfff4f8f6);
        root.addView(web);
        setContentView(root);
        // On API 30 and later the typed insets include the keyboard, so content is padded above
        // it; older releases use the system window insets. Consuming them stops children from
        // padding a second time.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int l,t,r,bo;
            if(Build.VERSION.SDK_INT >= 30){
                Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                l=i.left; t=i.top; r=i.right; bo=i.bottom;
            } else {
                l=insets.getSystemWindowInsetLeft(); t=insets.getSystemWindowInsetTop();
                r=insets.getSystemWindowInsetRight(); bo=insets.getSystemWindowInsetBottom();
            }
            v.setPadding(l,t,r,bo);
            return insets.consumeSystemWindowInsets();
        });
        // Asks for insets now so the listener runs and pads the root on first layout.
        root.requestApplyInsets();
        web.setBackgroundColor(0xfff4f8f6);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(true);
        access = new AccessBridge(web);
        web.addJavascriptInterface(access, "AndroidAccess");

        web.addJavascriptInterface(new Object(){
            @JavascriptInterface public void exportJson(String content, String name){
            // Content over 10,000,000 characters is dropped without any finished event.
            if(content.length()>10000000) return;
            // Interface methods run off the main thread, so pending and the picker launch are
            // handled on the UI thread.
            runOnUiThread(() -> {
                if(pending!=null) return;
                pending=content;
                // Characters other than letters, digits, dot, underscore and dash become
                // underscores, so "mi archivo.json" is offered as "mi_archivo.json".
                Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,name.replaceAll("[^a-zA-Z0-9._-]","_"));
                startActivityForResult(i,2);
            });
        }}, "AndroidExport");

        web.setWebViewClient(new WebViewClient(){
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r){
                Uri u=r.getUrl();
                if(!"appassets.androidplatform.net".equals(u.getHost())) return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
                // Strips the leading slash, so "/" becomes "" and then index.html; a path with
                // ".." returns null, leaving the request to the WebView's default handling.
                String p=u.getPath().substring(1); if(p.isEmpty()) p="index.html"; if(p.contains("..")) return null;
                boolean free = p.endsWith(".html") || p.endsWith(".css") || p.endsWith(".png") || p.endsWith(".woff2") || p.endsWith(".ttf") || p.equals("access-gate.mjs") || p.equals("access-client.mjs") || p.equals("native-access.mjs") || p.equals("export-local.mjs");
                // For example "app.mjs" after the 90-second window has passed gets 403, while
                // index.html is still served.
                if(!free && !access.allowed()){ return new WebResourceResponse("text/plain","UTF-8",403,"Activation required",null,new ByteArrayInputStream(new byte[0])); }
                // Chosen by extension; anything else, including .ttf, is labeled text/html.
                String m=p.endsWith(".mjs")?"text/javascript":p.endsWith(".css")?"text/css":p.endsWith(".png")?"image/png":p.endsWith(".json")?"application/json":p.endsWith(".woff2")?"font/woff2":"text/html";
                try{return new WebResourceResponse(m,"UTF-8",getAssets().open(p));}catch(IOException e){return new WebResourceResponse("text/plain","UTF-8",404,"Not found",null,new ByteArrayInputStream(new byte[0]));}
            }
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){
                Uri u=r.getUrl();
                if("https".equals(u.getScheme()) && "appassets.androidplatform.net".equals(u.getHost())) return false;
                // Other https and mailto links open in an external app and a missing app is
                // ignored; returning true keeps every non-local URL out of this WebView.
                if("https".equals(u.getScheme()) || "mailto".equals(u.getScheme())) try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception x){}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            public boolean onJsConfirm(WebView v, String url, String message, JsResult result){
                // Dismissing the dialog counts as cancel, so the page's confirm() always gets an
                // answer.
                new AlertDialog.Builder(MainActivity.this).setMessage(message).setPositiveButton("Aceptar",(d,w)->result.confirm()).setNegativeButton("Cancelar",(d,w)->result.cancel()).setOnCancelListener(d->result.cancel()).show();
                return true;
            }
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams p){
                // An earlier unanswered callback gets null before it is replaced, so no file input
                // waits forever.
                if(chooser!=null) chooser.onReceiveValue(null); chooser=callback;
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),1); return true;
            }
        });
        web.loadUrl(origin+"index.html");
    }
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // A cancelled pick or missing data returns null, telling the page nothing was chosen.
        if(requestCode==1&&chooser!=null){chooser.onReceiveValue(resultCode==RESULT_OK&&data!=null?new Uri[]{data.getData()}:null);chooser=null;}
        // Writes pending as UTF-8 bytes; err ends as "" on success, "write" on any failure, and
        // "cancelled" when nothing was picked.
        if(requestCode==2){boolean ok=false;String err="cancelled";if(resultCode==RESULT_OK&&data!=null&&pending!=null){try(OutputStream o=getContentResolver().openOutputStream(data.getData())){if(o==null) throw new IOException("No output");o.write(pending.getBytes("UTF-8"));o.flush();ok=true;err="";}catch(Exception e){err="write";}}
            // pending is cleared whatever the outcome, so the next export can start, and the page
            // always gets one finished event per picker result.
            pending=null;web.evaluateJavascript("window.dispatchEvent(new CustomEvent('rbu-export-finished',{detail:{ok:"+ok+",error:'"+err+"'}}))",null);
        }
    }

    @Override protected void onPause(){
        super.onPause();
        // Leaving the foreground ends access at once, and requests in flight then answer 403.
        if(access!=null) access.lock();
        if(web!=null) web.evaluateJavascript("window.dispatchEvent(new Event('rbu-native-lock'))",null);
    }
    /**
     * Back first walks the WebView history and closes the activity only when none is left.
     */
    @Override public void onBackPressed(){if(web.canGoBack())web.goBack();else super.onBackPressed();}
}
