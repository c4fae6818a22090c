// Plain stand-in for the Vungle (Liftoff Monetize) SDK (not the real SDK), for building and running this project.
package com.vungle.ads.internal.ui.view

import android.content.Context
import android.widget.FrameLayout

/** Holds the native ad's main media; the stand-in renders nothing in it. */
class MediaView(context: Context) : FrameLayout(context)
