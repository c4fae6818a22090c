/*
 * Renders an offscreen web view into a fixed-size ARGB bitmap for a Unity scene and reports its
 * state back through Unity messages. LoadURL or LoadHtml resets the per-page flags and then, on
 * the UI thread, builds a fresh web view while keeping one bitmap sized Width by Height. Repeated
 * CopyWebpage calls draw the page into that bitmap on the UI thread, use pixel sampling to decide
 * when real content has appeared, and count frames. calculateHash renders a separate copy and
 * sends an 8-byte hash. The locked flag keeps these UI-thread jobs from overlapping, and destroy
 * sets it before freeing the view and bitmap.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class ZenmetraWebBitmap
{
    /**
     * Number of random pixels probed on each copy while waiting for content to appear.
     */
    final int SAMPLE_SIZE = 5;
    /**
     * Set while a UI-thread copy or hash is running, so another queued job skips its work instead
     * of drawing at the same time; destroy leaves it set so nothing runs afterwards.
     */
    boolean locked;
    public int Width;
    public int Height;
    public boolean bitmapCopied = false;
    public boolean contentHasLoaded = false;
    public boolean webpageLoaded = false;
    public int framesCopied = 0;
    int TexturePtr;
    public boolean ErroredOut = false;
    /**
     * Stays -1 until content is detected; after that CopyWebpage increments it for each copied
     * frame, so the first frame with content is 0.
     */
    public int FrameNumber = -1;
    ZenmetraWebView webView = null;
    /**
     * Allocated once by createWebView and reused for every later page; it is erased between loads
     * but never resized.
     */
    Bitmap bitmap = null;
    /**
     * Accumulates '^'-prefixed messages until ReadErrors drains it.
     */
    StringBuilder javaErrors = new StringBuilder();
    String Guid;
    String Url;
    String ZenmetraManagerName;

    public ZenmetraWebBitmap(String guid, int width, int height, String managerName)
    {
        Guid = guid;
        ZenmetraManagerName = managerName;
        Width = width;
        Height = height;
    }

    /**
     * Only the first call allocates the bitmap, so later loads draw into the same Width by Height
     * buffer even though each load gets a new view.
     */
    private ZenmetraWebView createWebView(int width, int height)
    {
        ZenmetraWebView wv = new ZenmetraWebView(UnityPlayer.currentActivity);
        wv.setBackgroundColor(Color.WHITE);
        wv.Initialize(width, height);
        wv.setInitialScale(100);

        if(bitmap==null) bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        return wv;
    }

    /**
     * Averages each channel over 8 border samples: the corners and edge midpoints of a 3x3 grid,
     * with the centre skipped by the test below. For Width 100 the x positions are 0, 99*1/2 = 49
     * and 99. Integer division truncates, so a channel summing to 255*7 + 254 = 2039 gives 2039/8
     * = 254. Returns 0 if no bitmap exists yet.
     */
    public int CalculateBackgroundColour()
    {
        if(bitmap==null) return 0;

        //Test 8 pixels around the border
        int a=0, r=0, g=0, b=0, pixelCount = 0;

        for(int x=0; x<3; x++)
        {
            for(int y=0; y<3; y++)
            {
                if(x==0 || x==2 || y==0 || y==2)
                {
                    int pixelX = (Width-1)*x/2;
                    int pixelY = (Height-1)*y/2;

                    int colour = bitmap.getPixel(pixelX, pixelY);

                    r+=(colour >> 16) & 0xFF;
                    g+=(colour >> 8 ) & 0xFF;
                    b+=(colour      ) & 0xFF;
                    a+=(colour >> 24) & 0xFF;
                    pixelCount++;
                }
            }
        }

        return Color.argb(a/pixelCount, r/pixelCount, g/pixelCount, b/pixelCount);
    }

    /**
     * On a main-page error it tells the manager once, as 'guid^message loading url', and latches
     * ErroredOut, so later calls return false until the next load. Otherwise it queues a draw on
     * the UI thread and returns contentHasLoaded as it stands now, so the result reflects earlier
     * copies, not the one just queued.
     */
    public boolean CopyWebpage()
    {
        if(ErroredOut) return false;

        String webpageError="";
        if(webView!=null)
        {
            webpageError = webView.getWebpageError();
        }

        if(!webpageError.isEmpty())
        {
            String errorObject = Guid + "^" + webpageError;
            if(!Url.isEmpty()) errorObject += " loading " + Url;

            UnityPlayer.UnitySendMessage(ZenmetraManagerName, "WebPageErrored", errorObject);
            ErroredOut=true;
        }
        else
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Skips silently when another job holds locked, after destroy, or before the
                    // client has marked the page loaded.
                    if (!locked && webView != null && bitmap != null && webView.isPageLoaded())
                    {
                        locked = true;

                        webpageLoaded = true;

                        synchronized(this)
                        {
                            Canvas c = new Canvas(bitmap);
                            // Scale then translate maps page row y to bitmap row height - y, so
                            // the page lands upside down in the bitmap; calculateHash draws
                            // without this flip.
                            c.scale( 1F, -1F );
                            c.translate(0, -webView.getHeight());
                            webView.draw(c);
                        }

                        //Test if there's a texture
                        if (!contentHasLoaded)
                        {
                            // Content counts as loaded once two sampled pixels differ and neither
                            // is fully transparent (0) or opaque white, so a blank or
                            // single-colour page keeps this false. The -1 sentinel equals opaque
                            // white, which is filtered out, so it cannot clash with a real sample.
                            // With only 5 probes, a page may need several calls before two
                            // differing colours are hit.
                            Random rand = new Random();
                            int randX, randY;
                            int pixelColor, sameColor=-1;

                            synchronized(this)
                            {
                                for (int i = 0; i < SAMPLE_SIZE; i++)
                                {
                                    randX = rand.nextInt(bitmap.getWidth());
                                    randY = rand.nextInt(bitmap.getHeight());
                                    pixelColor=bitmap.getPixel(randX, randY);
                                    if (pixelColor!=0 && pixelColor!=0xFFFFFFFF)
                                    {
                                        if(sameColor==-1)
                                        {
                                            sameColor = pixelColor;
                                        }
                                        else if(sameColor != pixelColor)
                                        {
                                            contentHasLoaded = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Frames are counted only after content is detected.
                        if(contentHasLoaded) ++FrameNumber;

                        locked = false;
                    } //webView.isPageLoaded
                }
            });
        }

        return contentHasLoaded;
    }

    /**
     * Returns the last sub-resource error recorded by the current view's client; a load must
     * already have created the view.
     */
    public String GetMinorError()
    {
        return this.webView.webViewClient.minorError;
    }

    /**
     * Resets the per-page flags at once on the calling thread, but builds the new view later on
     * the UI thread, so a CopyWebpage in between still sees the old view with the flags already
     * reset. An empty Url leaves the ' loading ' part out of error messages.
     */
    public void LoadHtml(String html)
    {
        bitmapCopied=false;
        FrameNumber=-1;
        contentHasLoaded=false;
        ErroredOut=false;
        Url="";

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView = createWebView(Width, Height);
                // Clears to transparent black so the previous page does not show before the new
                // one draws.
                bitmap.eraseColor(0);

                if(webView!=null)
                {
                    try
                    {
                        // Empty html is marked loaded right after this call, because a blank page
                        // would never pass the pixel sampling in CopyWebpage.
                        webView.loadHtml(html);

                        //make white webpage count as 'loaded'
                        if(html.length()==0) contentHasLoaded = true;
                    }
                    catch (Exception e)
                    {
                        LogError("error :" + e.getMessage() + ":" + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        });
    }

    /**
     * Follows the same sequence as LoadHtml but keeps the url for error messages; about:blank is
     * likewise treated as loaded at once.
     */
    public void LoadURL(String url)
    {
        bitmapCopied=false;
        FrameNumber=-1;
        contentHasLoaded=false;
        ErroredOut=false;
        Url=url;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView = createWebView(Width, Height);
                bitmap.eraseColor(0);

                if(webView!=null)
                {
                    try
                    {
                        webView.loadUrl(url);

                        //make white webpage count as 'loaded'
                        if(url.equals("about:blank")) contentHasLoaded = true;
                    }
                    catch(Exception e)
                    {
                        LogError("error :"+e.getMessage() + ":" + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        });
    }

    /**
     * Can be called from any thread, including the UI-thread jobs; it shares this object's monitor
     * with ReadErrors.
     */
    public void LogError(String error)
    {
        synchronized(this)
        {
            javaErrors.append("^").append(error);
        }
    }

    public String ReadErrors()
    {
        synchronized(this)
        {
            // Takes a snapshot and empties the buffer under the same lock, so each message is
            // returned only once; two messages come back as '^a^b'.
            String errors = new String(javaErrors); // 'copy' errors
            javaErrors.setLength(0);
            return errors;
        }
    }

    /**
     * Runs only once content has been detected. It renders the page unflipped into a new bitmap of
     * the view's current size, copies the raw ARGB_8888 bytes (4 per pixel) and passes them with
     * the width and height to GetHash, which fills 8 bytes. These are sent as 'guid,hash' in
     * Base64, which is 12 characters for 8 bytes. If hashing fails, the error is logged and
     * 'guid,' is still sent with an empty hash.
     */
    public void calculateHash()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!locked && contentHasLoaded)
                    {
                        locked = true;

                        Bitmap copyBitmap = null;

                        synchronized(this)
                        {
                            if(webView!=null)
                                copyBitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                        }

                        if(copyBitmap !=null)
                        {
                            //Render the webpage to the bitmap
                            String encodedHash = "";
                            try
                            {
                                Canvas c = new Canvas(copyBitmap);
                                c.translate(0,0);
                                synchronized(this)
                                {
                                    webView.draw(c);
                                }

                                ByteBuffer buffer = ByteBuffer.allocate(copyBitmap.getByteCount());
                                copyBitmap.copyPixelsToBuffer(buffer);
                                byte[] byteArray = buffer.array();
                                byte[] hashArray = new byte[8];

                                // Called through reflection, so a failure inside GetHash arrives
                                // wrapped as InvocationTargetException and is logged as the
                                // library being unloaded.
                                ZenmetraHashCalculator.class.getMethod("GetHash", byte[].class, int.class, int.class, byte[].class)
                                        .invoke(new ZenmetraHashCalculator(), byteArray, copyBitmap.getWidth(), copyBitmap.getHeight(), hashArray);

                                copyBitmap.recycle();

                                encodedHash = Base64.encodeToString(hashArray, Base64.NO_WRAP);
                            }
                            catch(InvocationTargetException e)
                            {
                                LogError("Error calculating hash : library appears unloaded");
                            }
                            catch(Exception e)
                            {
                                LogError("Error calculating hash :"+e.toString());
                            }

                            UnityPlayer.UnitySendMessage(ZenmetraManagerName, "HashCalculated", Guid + "," + encodedHash);
                        }
                        locked = false;
                    }
                }
                catch(Exception e)
                {
                    // Clears the flag after an unexpected failure so later copies and hashes are
                    // not blocked for good.
                    locked = false;
                    LogError("Error calculating perceptual hash :" + e.getMessage());
                }
            }
        });
    }

    /**
     * Sets locked on the calling thread before queueing the release, so copy and hash jobs queued
     * earlier skip their work when they run. The null checks make a repeated call harmless.
     */
    public void destroy()
    {
        locked = true;

        //destroy webview and bitmap
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (webView != null)
                {
                    synchronized(this) {
                        webView.destroy();
                        webView = null;
                    }
                }

                if (bitmap != null)
                {
                    synchronized(this) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            }
        });
    }
}
