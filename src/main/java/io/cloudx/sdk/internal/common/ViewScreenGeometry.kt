/*
 * Turns an ad view's visible screen area into a rectangle in the view's own unrotated coordinates,
 * as long as the view and its ancestors add up to a quarter-turn rotation. First get the rotation
 * from totalAxisAlignedRotationOf. Then pass that rotation to screenFootprintOf to get the view's
 * bounding box on screen. Last, pass the same rotation, width and height to mapVisibleRectToLocal,
 * which crops the visible rectangle to that box and turns the gaps back into local edges.
 */
package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Geometry helpers that map an ad view's on-screen footprint, taking axis-aligned rotation into
 * account, back to a visible rectangle in the view's own coordinates.
 */
internal object ViewScreenGeometry {

    /**
     * Tolerance for float error, so a rotation such as 89.995 still counts as a quarter turn.
     */
    private const val ROTATION_EPSILON_DEGREES = 0.01f

    private const val SCALE_EPSILON = 0.01f

    /**
     * Sum of the rotations of the view and its ancestors, snapped to 0, 90, 180 or 270.
     * Returns null when that rotation isn't a multiple of 90 degrees or, for a non-zero rotation,
     * when any view in the chain is scaled or rotated around X/Y.
     */
    fun totalAxisAlignedRotationOf(view: View): Int? {
        var rotation = 0f
        var node: View? = view
        while (node != null) {
            rotation += node.rotation
            node = node.parent as? View
        }

        // Brings any sum into [0, 360); for example, -90 becomes 270.
        val normalized = ((rotation % 360f) + 360f) % 360f
        val quarterTurns = (normalized / 90f).roundToInt()

        if (abs(normalized - quarterTurns * 90f) > ROTATION_EPSILON_DEGREES) {
            return null
        }
        // The % 4 handles a sum just under 360, such as 359.999, which rounds to 4 quarter turns
        // and ends up as 0.
        val totalRotation = (quarterTurns % 4) * 90
        if (totalRotation == 0) return 0

        // The footprint uses the unscaled width and height, so any scale or 3D tilt in the chain
        // makes a quarter-turn mapping unusable.
        node = view
        while (node != null) {
            if (abs(node.scaleX - 1f) > SCALE_EPSILON ||
                abs(node.scaleY - 1f) > SCALE_EPSILON ||
                abs(node.rotationX) > ROTATION_EPSILON_DEGREES ||
                abs(node.rotationY) > ROTATION_EPSILON_DEGREES
            ) {
                return null
            }
            node = node.parent as? View
        }

        return totalRotation
    }

    /**
     * locationOnScreen is where the view's local origin lands. At 90 that origin sits at the box's
     * top-right corner, so location (100,50) with width 40 and height 20 gives Rect(80,50,100,90).
     */
    fun screenFootprintOf(locationOnScreen: IntArray, width: Int, height: Int, totalRotation: Int): Rect {
        val left = locationOnScreen[0]
        val top = locationOnScreen[1]
        return Rect().apply {
            when (totalRotation) {
                90 -> {
                    this.left = left - height;  this.top = top
                    right = left;               bottom = top + width
                }
                180 -> {
                    this.left = left - width;   this.top = top - height
                    right = left;               bottom = top
                }
                270 -> {
                    this.left = left;           this.top = top - width
                    right = left + height;      bottom = top
                }
                else -> {
                    this.left = left;           this.top = top
                    right = left + width;       bottom = top + height
                }
            }
        }
    }

    fun mapVisibleRectToLocal(
        visible: Rect,
        footprint: Rect,
        totalRotation: Int,
        width: Int,
        height: Int,
    ): ViewExposureRectangle? {
        // Crops the visible rectangle to the footprint and returns null when they don't overlap.
        val unrotatedLeft = maxOf(visible.left, footprint.left)
        val unrotatedTop = maxOf(visible.top, footprint.top)
        val unrotatedRight = minOf(visible.right, footprint.right)
        val unrotatedBottom = minOf(visible.bottom, footprint.bottom)
        if (unrotatedRight <= unrotatedLeft || unrotatedBottom <= unrotatedTop) return null

        // Each gap is how far the cropped area sits inside one screen edge of the footprint.
        val leftGap = unrotatedLeft - footprint.left
        val topGap = unrotatedTop - footprint.top
        val rightGap = footprint.right - unrotatedRight
        val bottomGap = footprint.bottom - unrotatedBottom

        val left: Int
        val top: Int
        val right: Int
        val bottom: Int
        when (totalRotation) {
            // With footprint (80,50,100,90) and the view cut off 10px at the top, topGap is 10.
            // That gap becomes the local left inset, so the result is (10,0) with size 20x20.
            90 -> { left = topGap;              top = rightGap;              right = width - bottomGap; bottom = height - leftGap }
            180 -> { left = rightGap;           top = bottomGap;             right = width - leftGap;   bottom = height - topGap }
            270 -> { left = bottomGap;          top = leftGap;               right = width - topGap;    bottom = height - rightGap }
            else -> { left = leftGap;           top = topGap;                right = width - rightGap;  bottom = height - bottomGap }
        }

        // Keeps the edges inside the view and stops right or bottom from going before left or top,
        // even when the gaps and the view size disagree.
        val clampedLeft = left.coerceIn(0, width)
        val clampedTop = top.coerceIn(0, height)
        val clampedRight = right.coerceIn(clampedLeft, width)
        val clampedBottom = bottom.coerceIn(clampedTop, height)
        if (clampedRight <= clampedLeft || clampedBottom <= clampedTop) return null

        return ViewExposureRectangle(
            clampedLeft, clampedTop,
            clampedRight - clampedLeft, clampedBottom - clampedTop,
        )
    }
}
