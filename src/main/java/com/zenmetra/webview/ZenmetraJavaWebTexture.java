/*
 * Copies rendered web frames from a ZenmetraWebBitmap into a texture, either by binding the GL
 * texture named by TexturePtr and calling texSubImage2D (copybitmap) or by returning the pixels as
 * a byte array (GetData). Both paths copy only when the web bitmap's frame number has moved past
 * FrameNumber, and they set WebBitmap.locked while drawing from it. Unless the border mode is
 * none, each frame is drawn centred onto a Width by Height bitmap whose margins hold a colour
 * parsed from a string or, in calculated mode, computed once from the web bitmap. Errors are
 * queued in a buffer that ReadErrors drains, and destroy releases the bitmaps on the UI thread.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;

/**
 * Pushes web page frames from an ZenmetraWebBitmap into a Unity texture, either by uploading to a
 * bound OpenGL texture or by returning raw pixel bytes. The frame is placed at the centre of a
 * Width by Height bitmap unless the border mode is none.
 */
public class ZenmetraJavaWebTexture {

        /**
         * GL texture name; copybitmap casts it to int before binding it to GL_TEXTURE_2D.
         */
        public long TexturePtr;
        ZenmetraWebBitmap WebBitmap;
        Bitmap bitmap;
        Paint bitmapPaint;
        boolean locked;
        /**
         * Set after the first copy by either path and never cleared in this class.
         */
        public  boolean bitmapCopied = false;

        /**
         * These constants are compared with the Bordermode constructor argument, so callers must
         * pass 0, 1 or 2.
         */
        final int BORDERMODE_COLOURED = 0;
        final int BORDERMODE_CALCULATED = 1;
        final int BORDERMODE_NONE = 2;
        /**
         * Counted only by copybitmap, and counted even when the upload was skipped or failed.
         */
        public int framesCopied = 0;
        int BorderMode;
        int Width;
        int Height;
        /**
         * Starting at -1 makes a web bitmap at frame 0 or later count as new, so the first frame
         * is copied.
         */
        int FrameNumber = -1;
        /**
         * Keeps the calculated border colour to a single computation, made on the first frame
         * copied.
         */
        boolean BorderCalculated = false;
        /**
         * Stays 0 (fully transparent) unless coloured mode parses a colour or calculated mode
         * computes one.
         */
        int backgroundColour;
        /**
         * Centring offset, for example (1024 - 800) / 2 = 112; an odd difference truncates, and a
         * web bitmap larger than the texture gives a negative offset that crops both sides.
         */
        int adjustedOffsetX;
        int adjustedOffsetY;
        public boolean ErroredOut = false;
        /**
         * Each entry is prefixed with "^", so two errors read as "^first^second".
         */
        StringBuilder javaErrors = new StringBuilder();
        public boolean IsVulkan = false;


        /**
         * The native library load runs before any state is set, and a failure is only logged, so
         * construction continues without it.
         */
        public ZenmetraJavaWebTexture(ZenmetraWebBitmap WebBitmap, int Width, int Height, long TexPtr, int Bordermode, String BackgroundColour, boolean IsVulkan) {

                try {
                    System.loadLibrary("ZenmetraAndroidWebPlugin");
                } catch (Exception | UnsatisfiedLinkError e) {
                    LogError("Error loading native library: " + e.getMessage());
                }

                    TexturePtr = TexPtr;
                    BorderMode = Bordermode;
                    this.Width = Width;
                    this.Height = Height;

                    if (Bordermode != BORDERMODE_NONE)
                    {
                        // Reads the parameter, because the WebBitmap field is not assigned until
                        // after this block.
                        adjustedOffsetX = (Width - WebBitmap.Width) / 2;
                        adjustedOffsetY = (Height - WebBitmap.Height) / 2;
                    }

                    this.WebBitmap = WebBitmap;

                    if (Bordermode == BORDERMODE_COLOURED)
                    {
                        // Opaque white is used when the string is empty or has fewer than three
                        // parts; a parse failure keeps components already parsed, so "10,x,30"
                        // gives red 10 with green and blue left at 255.
                        int red = 255, green = 255, blue = 255, alpha = 255;
                        try
                        {
                            if (BackgroundColour != null && BackgroundColour.length() > 0)
                            {
                                String[] colours = BackgroundColour.split(",");
                                if (colours.length >= 3)
                                {
                                    red = Integer.parseInt(colours[0]);
                                    green = Integer.parseInt(colours[1]);
                                    blue = Integer.parseInt(colours[2]);
                                    if (colours.length >= 4)
                                    {
                                        alpha = Integer.parseInt(colours[3]);
                                    }
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            LogError("Error parsing colour string in webtexture constructor: " + ex.getMessage());
                        }

                        backgroundColour = Color.argb(alpha, red, green, blue);
                    }

                    // Allocated even in none mode, where it is only erased and later recycled.
                    bitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(backgroundColour);
                    bitmapPaint = new Paint();
                    bitmapPaint.setAntiAlias(true);
                    bitmapPaint.setFilterBitmap(true);
                    this.IsVulkan = IsVulkan;
                }

                /**
                 * Returns null when the web bitmap is missing, locked, unloaded or already copied,
                 * or when the copy throws; FrameNumber advances even after a failed copy, so that
                 * frame is not retried.
                 */
                public byte[] GetData()
                {
                    byte[] Data = null;

                    if (WebBitmap != null && WebBitmap.bitmap != null && !WebBitmap.locked && !UpToDate() && WebBitmap.contentHasLoaded)
                    {
                        WebBitmap.locked = true;

                        // eraseColor fills the whole bitmap, so the margins take the colour while
                        // later frames overwrite only the centred region.
                        if (BorderMode == BORDERMODE_CALCULATED && !BorderCalculated)
                        {
                            backgroundColour = WebBitmap.CalculateBackgroundColour();
                            bitmap.eraseColor(backgroundColour);
                            BorderCalculated = true;
                        }

                        Bitmap sourceBitmap = WebBitmap.bitmap;

                        // In none mode the web bitmap's own pixels are returned at its own size,
                        // and Width and Height are ignored.
                        if (BorderMode != BORDERMODE_NONE)
                        {
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawBitmap(WebBitmap.bitmap, adjustedOffsetX, adjustedOffsetY, bitmapPaint);
                            sourceBitmap = bitmap;
                        }

                        // Shares the monitor used by LogError, ReadErrors and destroy, so the
                        // recycle in destroy cannot run during the copy below.
                        synchronized (this) {
                            try {
                                // A 1024 by 512 ARGB_8888 bitmap yields getByteCount() = 1024 *
                                // 512 * 4 = 2,097,152 bytes.
                                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                                    // Allocate a byte buffer
                                    ByteBuffer byteBuffer = ByteBuffer.allocate(sourceBitmap.getByteCount());

                                    // Copy pixels to the byte buffer
                                    sourceBitmap.copyPixelsToBuffer(byteBuffer);

                                    // Get the byte array
                                    Data = byteBuffer.array();
                                }
                            } catch (Exception ex) {
                                LogError("Error in copy bitmap to vulkan " + ex.getMessage());
                            }
                        }

                        WebBitmap.locked = false;
                        bitmapCopied = true;
                        FrameNumber = WebBitmap.FrameNumber;
                    }

                    return Data;
                }

                /**
                 * Follows the web view's client chain, so it needs a non-null WebBitmap.
                 */
                public String GetMinorError()
                {
                    return WebBitmap.webView.webViewClient.minorError;
                }

                public void LogError(String ErrorMessage)
                {
                    synchronized (this) {
                        javaErrors.append("^").append(ErrorMessage);
                    }
                }

                /**
                 * Returns the queued errors and empties the buffer; the result is an empty string
                 * when nothing was logged since the last read.
                 */
                public String ReadErrors()
                {
                    String errorCopy = "";

                    synchronized (this) {
                        errorCopy = new String(javaErrors);
                        javaErrors.setLength(0);
                    }

                    return errorCopy;
                }

                /**
                 * With FrameNumber -1 and the web bitmap at frame 0 this is false, so a copy
                 * happens; after the copy both equal 0 and it becomes true.
                 */
                public boolean UpToDate() {
                    return FrameNumber >= WebBitmap.FrameNumber;
                }

                public void calculateHash()
                {
                    WebBitmap.calculateHash();
                }

                /**
                 * Uses the same gating as GetData; the GL calls need the thread's current GL
                 * context, and texSubImage2D at level 0 and offset 0,0 needs texture storage
                 * already allocated at least as large as the source bitmap.
                 */
                public void copybitmap() {
                    try {
                        if (WebBitmap != null && WebBitmap.bitmap != null && !WebBitmap.locked && !UpToDate() && WebBitmap.contentHasLoaded) {
                            WebBitmap.locked = true;

                            if (BorderMode == BORDERMODE_CALCULATED && !BorderCalculated) {
                                backgroundColour = WebBitmap.CalculateBackgroundColour();
                                bitmap.eraseColor(backgroundColour);
                                BorderCalculated = true;
                            }

                            Bitmap sourceBitmap = WebBitmap.bitmap;

                            if (BorderMode != BORDERMODE_NONE) {
                                Canvas canvas = new Canvas(bitmap);
                                canvas.drawBitmap(WebBitmap.bitmap, adjustedOffsetX, adjustedOffsetY, bitmapPaint);
                                sourceBitmap = bitmap;
                            }

                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, (int) TexturePtr);




                            synchronized (this) {
                                try {
                                    // The labelled block lets a recycled source bitmap skip the
                                    // upload without leaving the synchronized section.
                                    uploadFrame:
                                    if (sourceBitmap != null) {
                                        if (sourceBitmap.isRecycled()) {
                                            break uploadFrame;
                                        }
                                        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, sourceBitmap);
                                    }
                                } catch (Exception ex) {
                                    LogError("Error in copy bitmap to opengl " + ex.getMessage());
                                }
                            }


                            // The frame counts as copied whether or not the upload ran, matching
                            // GetData's behaviour.
                            WebBitmap.locked = false;
                            bitmapCopied = true;
                            framesCopied = framesCopied + 1;
                            FrameNumber = WebBitmap.FrameNumber;
                        }
                    } catch (Exception ex) {
                        LogError("Error in copy bitmap " + ex.getMessage());
                    }
                }


  /**
   * Posts the release to the UI thread and returns at once; once WebBitmap is null, GetData and
   * copybitmap fail their first check and copy nothing.
   */
  public void destroy() {
                        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (WebBitmap != null) {
                                        synchronized (ZenmetraJavaWebTexture.this) {
                                            WebBitmap = null;
                                        }
                                    }
                                    if (bitmap != null) {
                                        synchronized (ZenmetraJavaWebTexture.this) {
                                            bitmap.recycle();
                                            bitmap = null;
                                        }
                                    }
                                }
                            });
                        }
                }
