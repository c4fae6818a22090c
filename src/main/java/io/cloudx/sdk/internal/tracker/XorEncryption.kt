package io.cloudx.sdk.internal.tracker

import android.util.Base64
import java.security.MessageDigest

/**
 * Encoding of the legacy tracking payloads: the payload bytes are XORed with a secret derived from
 * the account id and sent as Base64, together with a Base64 campaign id derived from the same
 * account id.
 */
internal object XorEncryption {

    /** SHA-256 of the account id; the same account always yields the same secret. */
    fun generateXorSecret(accountId: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray(Charsets.UTF_8))

    /** The account id, Base64-encoded. */
    fun generateCampaignIdBase64(accountId: String): String =
        Base64.encodeToString(accountId.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** XORs the UTF-8 bytes of [payload] with [secret] (repeated) and Base64-encodes the result. */
    fun encrypt(payload: String, secret: ByteArray): String {
        val bytes = payload.toByteArray(Charsets.UTF_8)
        // The secret repeats every secret.size bytes: with the 32-byte SHA-256 secret, payload
        // byte 32 is XORed with secret[0].
        val out = ByteArray(bytes.size) { i ->
            (bytes[i].toInt() xor secret[i % secret.size].toInt()).toByte()
        }
        // NO_WRAP keeps the result on one line, with no line breaks inside it.
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }
}
