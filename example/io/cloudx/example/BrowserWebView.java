package io.cloudx.example;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the browser's part that Robolectric's WebView leaves out: the WebView measures and lays
 * out like any view, and a page given to it finishes loading (the client's onPageCommitVisible
 * and onPageFinished run on the main looper).
 * Registered for the example and every test in robolectric.properties.
 */
@Implements(WebView.class)
public class BrowserWebView extends ShadowWebView {

    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // A null base URL is reported as about:blank, the URL a data load without a base gets.
        finishLoading(baseUrl == null ? "about:blank" : baseUrl);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        finishLoading(url);
    }

    /** Measures as a view does on a device: to the size its parent's measure spec gives. */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize gives the minimum size for an UNSPECIFIED spec and the spec's size for
        // AT_MOST or EXACTLY. For example, EXACTLY 960 measures 960.
        view.new PrivateAccess().setMeasuredDimension(
                View.getDefaultSize(view.getMinimumWidth(), widthMeasureSpec),
                View.getDefaultSize(view.getMinimumHeight(), heightMeasureSpec));
    }

    /** Takes the frame its parent lays it out in, as a device's WebView does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return view.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    private void finishLoading(String url) {
        // Posted rather than called, so the callbacks come after the load call returns. The client
        // is read when the task runs, so one set just after the load still hears of it.
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client == null) return;
            // Commit-visible comes before finished, the order a device reports them in.
            client.onPageCommitVisible(view, url);
            client.onPageFinished(view, url);
        });
    }
}
