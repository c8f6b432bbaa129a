/*
 * Relays JSON requests from page scripts to a remote access server and decides whether protected
 * content may be served. A page calls request(), which checks the body against a per-endpoint key
 * list and POSTs it on one background thread. The outcome comes back to the page as an
 * 'rbu-access-result' event carrying the caller's id, an HTTP status and the body. A check that
 * answers status "active" opens a 90-second window that allowed() reports, and any non-2xx outcome
 * or failure closes it. lock() closes the window and makes requests already in flight answer 403
 * ACCESS_DENIED.
 */
package es.galnobex.exprimidora;

import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class AccessBridge {
    private static final String SERVER = "https://access-server.example";
    private final WebView web;
    /**
     * Deadline on the elapsedRealtime clock, in milliseconds; 0 means no access, because that
     * clock never reads below zero.
     */
    private volatile long expires = 0;
    /**
     * Raised by each lock(); every request compares its captured value with this one to detect a
     * lock that happened mid-flight.
     */
    private volatile int generation = 0;
    /**
     * One worker thread, so requests run and update expires one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AccessBridge( WebView web){this.web = web;}
    /**
     * elapsedRealtime counts from boot and ignores wall-clock changes, so changing the device time
     * cannot stretch the window.
     */
    public boolean allowed(){return SystemClock.elapsedRealtime() < expires;}

    @JavascriptInterface public void lock(){
        expires = 0;
        generation++;
    }

    @JavascriptInterface public void request(String id, String path, String body){
        // Captured on the calling thread before queuing, so a lock() that runs while this request
        // waits or runs is still noticed.
        final int startGeneration = generation;
        executor.execute(() -> {
            JSONObject result = new JSONObject();
            int status = 503;
            HttpsURLConnection connection = null;

            try{
                // The id must be 1 to 9 digits, such as "42", and the body at most 2048
                // characters; otherwise the request answers 400 INVALID_BODY.
                if(id == null || !id.matches("[0-9]{1,9}") || body == null || body.length() > 2048){
                    throw new IllegalArgumentException();
                }

                // Each of the three endpoints permits a fixed key set; any other path gives null
                // and ends as 400.
                final String[] allowedKeys =
                        "/v1/activate".equals(path)
                                ? new String[] {"app", "installationId", "code", "termsVersion", "accepted"}
                                : "/v1/accept".equals(path)
                                ? new String[] {"app", "installationId", "installationToken", "termsVersion", "accepted"}
                                : "/v1/check".equals(path)
                                ? new String[] {"app", "installationId", "installationToken"}
                                : null;
                if(allowedKeys == null){
                    throw new IllegalArgumentException();
                }

                // A malformed body throws JSONException, which is not an IllegalArgumentException,
                // so it falls to the second catch and reports 503.
                final JSONObject source = new JSONObject(body);
                final Set<String> allowed = new HashSet<>(Arrays.asList(allowedKeys));

                // optString returns an empty string for a missing key, so this also rejects bodies
                // without app.
                if(!"exprimidora".equals(source.optString("app"))){
                    throw new IllegalArgumentException();
                }

                Iterator<String> fields = source.keys();
                while(fields.hasNext()){
                    final String field = fields.next();
                    final Object value = source.get(field);
                    // Each key must belong to the endpoint's set, and each value must be a string
                    // or boolean; numbers, nulls and nested objects are rejected. Permitted keys
                    // may still be absent.
                    if(!allowed.contains(field) || (!(value instanceof String) && !(value instanceof Boolean))){
                        throw new IllegalArgumentException();
                    }
                }

                connection = (HttpsURLConnection) new URL(SERVER + path).openConnection();
                // A 3xx is not followed; it is read as the final status and, being outside 2xx,
                // clears access.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(7000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Origin", SERVER);
                connection.setRequestProperty("Cache-Control", "no-store");

                // Closing the stream completes the request body before getResponseCode sends and
                // reads the reply.
                try(OutputStream output = connection.getOutputStream()){
                    output.write(source.toString().getBytes("UTF-8"));
                }

                final int responseStatus = connection.getResponseCode();
                // getInputStream throws for error codes, so responses with status 400 or above are
                // read through the error stream.
                final InputStream stream =
                        responseStatus >= 400 ? connection.getErrorStream() : connection.getInputStream();

                // A reply with no body gives no stream and is handled as a connection failure,
                // 503.
                if(stream == null){
                    throw new IOException();
                }

                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                try(InputStream input = stream){
                    final byte[] block = new byte[1024];
                    int read;
                    while((read = input.read(block)) != -1){
                        output.write(block, 0, read);
                        // Checked after each 1024-byte block, so at most 16384 + 1024 bytes are
                        // buffered; a 16th full block reaching exactly 16384 still passes.
                        if(output.size() > 16384){
                            throw new IOException();
                        }
                    }
                }

                // A reply that is not a JSON object throws here and reports 503.
                result = new JSONObject(output.toString("UTF-8"));
                status = responseStatus;

                // A lock() during the exchange discards the server's answer; the 403 then clears
                // expires in the branch below.
                if(startGeneration != generation){
                    result = new JSONObject().put("error", "ACCESS_DENIED");
                    status = 403;
                }

                // Only a check extends access; a 2xx from activate or accept leaves expires as it
                // was.
                if("/v1/check".equals(path)
                        && status == 200
                        && "active".equals(result.optString("status"))){

                    expires = SystemClock.elapsedRealtime() + 90000;
                } else if(status < 200 || status >= 300){
                    expires = 0;
                }

            } catch(IllegalArgumentException error){
                // result is still the empty object from the start unless the failure came after
                // the reply was parsed.
                status = 400;
                try{
                    result.put("error", "INVALID_BODY");
                } catch(Exception ignored){}

                expires = 0;
            } catch(Exception error){
                status = 503;
                try{
                    result.put("error", "CONNECTION_REQUIRED");
                } catch(Exception ignored){}

                expires = 0;
            } finally {
                // Runs on success and failure alike, releasing the connection once the reply is
                // read or abandoned.
                if(connection != null){
                    connection.disconnect();
                }
            }

            try{
                // Building the detail with JSONObject escapes id and body, and the JSON text is
                // inserted as a JavaScript object literal.
                final String script =
                        "window.dispatchEvent(new CustomEvent('rbu-access-result',{detail:"
                                + new JSONObject()
                                .put("id", id)
                                .put("status", status)
                                .put("body", result)
                                .toString()
                                + "}))";

                // The WebView must be called on its own thread, so the script is posted there
                // instead of run from the worker.
                web.post(() -> web.evaluateJavascript(script, null));
            } catch(Exception ignored){}
        });
    }
}
