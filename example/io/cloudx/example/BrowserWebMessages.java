package io.cloudx.example;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptExecutionException;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.WebViewOutcomeReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The page's side of androidx.webkit's web message channel and document-start scripts, which
 * Robolectric's WebView lacks: records the listeners the SDK registers so the example or a test
 * can post the message that a page's script would.
 */
@Implements(WebViewCompat.class)
public class BrowserWebMessages {

    /**
     * Keyed by jsObjectName alone, so a second registration under the same name replaces the
     * first, whatever WebView it came from. The maps are static, so entries outlive their WebView
     * and carry over into later runs in the same JVM unless removed.
     */
    private static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
    private static final Map<String, WebView> views = new HashMap<>();

    @Implementation
    public static void addWebMessageListener(WebView webView, String jsObjectName,
                                             Set<String> allowedOriginRules,
                                             WebViewCompat.WebMessageListener listener) {
        listeners.put(jsObjectName, listener);
        views.put(jsObjectName, webView);
    }

    @Implementation
    public static void removeWebMessageListener(WebView webView, String jsObjectName) {
        // Reference comparison: only the WebView that holds the name can remove it, so a late
        // remove from an older view leaves a newer registration in place.
        if (views.get(jsObjectName) == webView) {
            listeners.remove(jsObjectName);
            views.remove(jsObjectName);
        }
    }

    /** Takes the document-start scripts that the SDK injects; this WebView runs no script. */
    @Implementation
    public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> allowedOriginRules) {
        // The returned handler's remove does nothing, since no script was ever injected.
        return () -> { };
    }

    /** Posts [message] as the page's script would through window[jsObjectName].postMessage. */
    public static void post(String jsObjectName, String message) {
        WebViewCompat.WebMessageListener listener = listeners.get(jsObjectName);
        // Throws rather than dropping the message, so a post made before the SDK has registered
        // its bridge shows up at once.
        if (listener == null) throw new IllegalStateException("no listener for " + jsObjectName);
        listener.onPostMessage(views.get(jsObjectName), new WebMessageCompat(message),
                Uri.parse("https://appassets.androidplatform.net"), true, new JavaScriptReplyProxy() {
                    @Override public void postMessage(String reply) { }
                    @Override public void postMessage(byte[] reply) { }
                    @Override public void executeJavaScript(String script,
                            WebViewOutcomeReceiver<String, JavaScriptExecutionException> receiver) { }
                });
    }

    /** Makes WebViewFeature report the web message listener that this shadow provides. */
    @Implements(WebViewFeature.class)
    public static class Features {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Every other feature reports unsupported, so SDK code gated on it takes its fallback
            // path.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                    || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }
}
