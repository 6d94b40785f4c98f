/*
 * Hosts the app's Cordova activity and plays the JavaScript side of the bridge. The constructor
 * runs the page start, the page finish and the gap_init: prompt before any exec, because the
 * prompt's answer is the secret that every bridge call passes. exec numbers a callback id, sends
 * the call, then drains Cordova's message queue. Only messages for that id are kept, decoded into
 * Result objects.
 */
package gmobile.ekgis.quangnam.chiso;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's web page, and no more of it than its cordova.exec calls: MainActivity is started in
 * its Cordova host under Robolectric, the page's load is reported to Cordova, the page asks for
 * the bridge secret with the gap_init: prompt, and each action goes through the WebView's
 * _cordovaNative interface to the service "BluetoothPrinter". Results come back in exec's return
 * value and from retrieveJsMessages, in Cordova's encoding.
 */
public class WebPage {
    public static final String SERVICE = "BluetoothPrinter";

    /** One callback: Cordova's status name (OK, ERROR, INVALID_ACTION, ...) and its message. */
    public static final class Result {
        public final String status;
        public final String message;

        Result(String status, String message) {
            this.status = status;
            this.message = message;
        }

        @Override
        public String toString() {
            return status + ": " + message;
        }
    }

    public final MainActivity activity;
    private final ExposedJsApi bridge;
    /**
     * The bridge secret, read from the prompt's answer as a decimal int.
     */
    private final int secret;
    /**
     * Counts exec calls so each gets its own callback id: BluetoothPrinter1, BluetoothPrinter2,
     * and so on.
     */
    private int callbacks;

    public WebPage() {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // called loadUrl.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebViewClient().onPageFinished(webView, url);
        // The answer's receiver does nothing; only the string set on the answer is read back.
        JsPromptResult answer = new JsPromptResult(result -> { });
        shadow.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", answer);
        secret = Integer.parseInt(answer.getStringResult());
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** Sends action with args to the plugin and returns the callbacks that it answered with. */
    public List<Result> exec(String action, JSONArray args) throws Exception {
        String callbackId = SERVICE + (++callbacks);
        List<Result> results = new ArrayList<>();
        // Messages queued during the call come back here. retrieveJsMessages then returns later
        // ones, and the loop stops the first time nothing is waiting (null).
        String messages = bridge.exec(secret, SERVICE, action, callbackId, args.toString());
        while (messages != null) {
            decode(messages, callbackId, results);
            messages = bridge.retrieveJsMessages(secret, false);
        }
        return results;
    }

    public List<Result> exec(String action, Object... args) throws Exception {
        // The varargs become a JSON array: exec("connect", "66:12:AB:34:CD:56") sends
        // ["66:12:AB:34:CD:56"], and exec("list") sends [].
        return exec(action, new JSONArray(args));
    }

    /** The plugin that Cordova created for SERVICE, for calls that the page does not make. */
    public CordovaPlugin plugin() {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin(SERVICE);
    }

    /** Messages are "<length> <message>" one after another; a callback's message is
     *  "S|F, keepCallback, status, ' ', callbackId, ' ', payload". */
    private static void decode(String messages, String callbackId, List<Result> results) {
        int at = 0;
        while (at < messages.length()) {
            int space = messages.indexOf(' ', at);
            int length = Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            // Messages not starting with S or F are not callbacks and are skipped.
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                continue;
            }
            int idStart = message.indexOf(' ') + 1;
            int idEnd = message.indexOf(' ', idStart);
            if (!message.substring(idStart, idEnd).equals(callbackId)) {
                continue;
            }
            // Take "S01 BluetoothPrinter1 sData Sent", sent as "32 S01 ...": idStart is 4 and
            // idEnd is 21. The status is the text from index 2 to the first space, here 1, which
            // is OK in Cordova's status order. The s-prefixed payload becomes "Data Sent".
            int status = Integer.parseInt(message.substring(2, idStart - 1));
            String payload = message.substring(idEnd + 1);
            results.add(new Result(PluginResult.Status.values()[status].name(),
                    payload.startsWith("s") ? payload.substring(1) : payload));
        }
    }
}
