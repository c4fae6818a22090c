/*
 * Records load completion and errors in public fields that ZenmetraWebView resets and
 * ZenmetraWebBitmap reads. Errors for the page itself go to webpageError, which CopyWebpage treats
 * as fatal. Errors for other resources go to minorError, where only the latest is kept.
 */
package com.zenmetra.webview;

import android.annotation.TargetApi;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressWarnings("WeakerAccess")
public class ZenmetraWebViewClient extends WebViewClient
{

    public boolean pageHasLoaded = false;
    public String webpageError = "";
    public String minorError = "";

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        pageHasLoaded=true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        super.onReceivedError(view, request, error);
        // A null request is treated as the main frame, so an error with no request counts as a
        // page failure.
        if (request == null || request.isForMainFrame())
            webpageError ="Error " + error.getErrorCode() + " " + error.getDescription();
        else
            minorError ="Error " + error.getErrorCode() + " " + error.getDescription();
    }

    @TargetApi(23)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only a response whose URL string exactly matches the view's current URL counts as the
        // page failing; a 404 for an image on the page becomes minorError 'HttpError 404 ...' and
        // leaves the page usable.
        if (request != null && request.getUrl() != null && view.getUrl() != null && request.getUrl().toString().equals(view.getUrl()))
            webpageError = "HttpError "+errorResponse.getStatusCode()+" "+ errorResponse.getReasonPhrase();
        else
        {
            //errors for resources other than the page itself, e.g. a missing file the page refers to
            minorError = "HttpError "+errorResponse.getStatusCode()+" "+ errorResponse.getReasonPhrase();
        }
    }
}
