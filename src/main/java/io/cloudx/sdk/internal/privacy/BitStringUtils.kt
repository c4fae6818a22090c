package io.cloudx.sdk.internal.privacy

import android.util.Base64

/**
 * Utility object for extracting data from IAB bit strings used in GPP/TCF encodings.
 * Provides methods to convert Base64URL encoded strings to bit strings and extract
 * individual bits or multi-bit integers from specific offsets.
 */
internal object BitStringUtils {
    /**
     * Converts a Base64URL encoded string to a bit string representation.
     * Adds padding if needed and converts each byte to 8-bit binary representation.
     *
     * @param encoded The Base64URL encoded string
     * @return Binary string representation where each character is '0' or '1'
     */
    fun base64UrlToBits(encoded: String): String {
        // Base64URL input often arrives without padding; this restores the length to a multiple of
        // 4, e.g. 22 chars gets 2 '=' signs.
        val padding = (4 - encoded.length % 4) % 4
        val padded = encoded + "=".repeat(padding)
        val decoded = Base64.decode(padded, Base64.URL_SAFE or Base64.NO_WRAP)
        // Masking with 0xFF turns negative signed bytes into 0..255, so byte -1 becomes "11111111"
        // rather than a minus sign.
        return decoded.joinToString("") { byte ->
            (byte.toInt() and 0xFF).toString(2).padStart(8, '0')
        }
    }

    /**
     * Reads a single bit at the specified index from a bit string.
     *
     * @param bits The binary string to read from
     * @param index The bit position to read (0-based)
     * @return true if the bit is '1', false if '0' or index is out of bounds
     */
    fun readBit(bits: String, index: Int): Boolean {
        // Negative indexes are not guarded and would throw.
        if (index >= bits.length) return false
        return bits[index] == '1'
    }

    /**
     * Reads a multi-bit integer value from the specified offset and length.
     *
     * @param bits The binary string to read from
     * @param offset The starting bit position to read from (0-based)
     * @param length The number of bits to read
     * @return The integer value represented by the bit sequence, or 0 if out of bounds
     */
    fun readInt(bits: String, offset: Int, length: Int): Int {
        // A request that runs past the end yields 0, so a truncated string reads as zero rather
        // than failing.
        if (offset + length > bits.length) return 0
        return bits.substring(offset, offset + length).toIntOrNull(2) ?: 0
    }
}
