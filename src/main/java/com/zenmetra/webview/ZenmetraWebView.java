/*
 * Web view subclass sized and configured for offscreen rendering, whose client tracks the load and
 * error state that ZenmetraWebBitmap polls. Initialize must run before any load, because it
 * creates that client. Both load paths clear the client's flags before starting, so results from
 * the previous page are not seen.
 */
package com.zenmetra.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class ZenmetraWebView extends WebView
{
    ZenmetraWebViewClient webViewClient;

    /**
     * Uses the current Unity activity as the context.
     */
    public ZenmetraWebView(){
        this(UnityPlayer.currentActivity);
    }

    public ZenmetraWebView(Context context){
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void Initialize(int width, int height)
    {
        // Fixes the view's bounds so getWidth and getHeight return the requested size and draw has
        // an area to render into.
        layout(0, 0, width, height);
        setDrawingCacheEnabled(true);
        clearCache(true);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            //Do not block mixed content
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW  );
        }

        webViewClient = new ZenmetraWebViewClient();
        setWebViewClient(webViewClient);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        setWebContentsDebuggingEnabled(false);

        //Prevent webview from logging errors
        setWebChromeClient(new WebChromeClient()
        {
            // Returning true marks every console message as handled, so page console output is not
            // logged.
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }
        });
    }

    public String getWebpageError()
    {
        return webViewClient.webpageError;
    }

    public boolean isPageLoaded()
    {
        return webViewClient.pageHasLoaded;
    }

    /**
     * On API 23 and later the page counts as loaded only when the visual state callback fires,
     * once the loaded content is ready to draw; earlier versions mark it loaded immediately. The
     * html bytes come from the platform default charset and are passed as Base64 data.
     */
    public void loadHtml(String html)
    {
        webViewClient.pageHasLoaded = false;
        webViewClient.webpageError = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            postVisualStateCallback(1, new VisualStateCallback() {
                @Override
                public void onComplete(long requestId) {
                    webViewClient.pageHasLoaded = true;
                }
            });
        }
        else
        {
            webViewClient.pageHasLoaded = true;
        }

        loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64");
    }

    @Override
    public void loadUrl(String url)
    {
        // pageHasLoaded is set again by the client's onPageFinished.
        webViewClient.pageHasLoaded=false;
        webViewClient.webpageError="";

        super.loadUrl(url);
    }
}
