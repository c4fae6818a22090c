/*
 * Static helpers called from Unity: one reports the platform web view's default user agent to a
 * named callback, and the other keeps square bitmaps in a static list.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Vector;

public class ZenmetraWebUtils
{
    /**
     * Builds a throwaway view on the UI thread only to read its settings; the string arrives later
     * through UnitySendMessage, and failures go only to the log.
     */
    public static void RequestUserAgent(String gameObjectName, String callbackMethod)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ZenmetraWebView webView = new ZenmetraWebView(UnityPlayer.currentActivity);
                    UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, webView.getSettings().getUserAgentString());
                }
                catch(Exception e)
                {
                    Log.e("Unity" , "error requesting user agent : "+e.getMessage());
                }
            }
        });
    }

    /**
     * Each call adds a size by size ARGB_8888 bitmap at 4 bytes per pixel, so size 1024 holds 4
     * MiB; nothing here removes or recycles them.
     */
    public static Vector<Bitmap> memoryFill = new Vector<>();
    public static void AllocateBitmapMemory(int size)
    {
        memoryFill.add(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
    }
}
