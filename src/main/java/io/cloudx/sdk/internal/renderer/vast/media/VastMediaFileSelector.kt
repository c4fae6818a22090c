/*
 * Picks one VAST media file to play. Entries whose URL okhttp cannot parse as an HTTP or HTTPS URL
 * are dropped. The rest are ranked by MIME preference, then by how close their pixel area is to
 * the screen, then by how close their bitrate is to a target, then by URL text. Returns null when
 * no entry is left.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.comparisons.compareBy
import kotlin.collections.minWithOrNull
import kotlin.math.abs

internal object VastMediaFileSelector {

	fun select(
		mediaFiles: List<VastMediaFile>,
		screenWidthPx: Int,
		screenHeightPx: Int,
		targetBitrateKbps: Int = DEFAULT_TARGET_BITRATE_KBPS,
	): VastMediaFile? =
		mediaFiles
			.filter { mediaFile -> mediaFile.url.toHttpUrlOrNull() != null }
			.minWithOrNull(
				compareBy(
					{ mediaFile -> mimeRank(mediaFile.mimeType) },
					{ mediaFile -> resolutionDelta(mediaFile, screenWidthPx, screenHeightPx) },
					{ mediaFile -> bitrateDelta(mediaFile, targetBitrateKbps) },
					{ mediaFile -> mediaFile.url },
				)
			)

	/**
	 * Target bitrate for the given connection type; slower links get a lower target.
	 */
	fun bitrateForConnection(type: ConnectionType?): Int =
		when (type) {
			null,
			ConnectionType.Unknown -> DEFAULT_TARGET_BITRATE_KBPS
			ConnectionType.Mobile2g,
			ConnectionType.Mobile3g,
			ConnectionType.MobileUnknown -> 700
			ConnectionType.Mobile4g,
			ConnectionType.Mobile5g -> 1500
			ConnectionType.WIFI,
			ConnectionType.Ethernet -> 2500
		}

	private fun mimeRank(mimeType: String?): Int =
		when (mimeType) {
			"video/mp4" -> 0
			"video/webm" -> 1
			else -> 2
		}

	private fun resolutionDelta(
		mediaFile: VastMediaFile,
		screenWidthPx: Int,
		screenHeightPx: Int,
	): Long {
		// Files with a missing or non-positive dimension rank after every file with a size.
		if (mediaFile.widthPx <= 0 || mediaFile.heightPx <= 0) return Long.MAX_VALUE
		// Areas are computed as Long so the products cannot overflow Int.
		return abs((mediaFile.widthPx.toLong() * mediaFile.heightPx) - (screenWidthPx.toLong() * screenHeightPx.toLong()))
	}

	private fun bitrateDelta(
		mediaFile: VastMediaFile,
		targetBitrateKbps: Int,
	): Int =
		mediaFile.bitrateKbps?.let { bitrateKbps ->
			abs(bitrateKbps - targetBitrateKbps)
		} ?: Int.MAX_VALUE

	const val DEFAULT_TARGET_BITRATE_KBPS = 1200
}
