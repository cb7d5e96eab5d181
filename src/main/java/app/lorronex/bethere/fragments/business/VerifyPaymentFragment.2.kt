package app.lorronex.bethere.fragments.business

import java.security.Key
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

var isVerifyPaymentClicked = false

/**
 * Returns null on any failure rather than throwing.
 */
fun String.aesEncrypt(keyString: String): String? {
    return try {
        // Prepare the key
        val key = keyString.toByteArray(Charsets.UTF_8).copyOf(16)  // 16 bytes for AES-128
        val secretKey: Key = SecretKeySpec(key, "AES")

        // Initialize the cipher
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val ivBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }  // Fresh random IV per encryption
        val gcmSpec = GCMParameterSpec(128, ivBytes)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

        // Perform encryption
        val encryptedData = cipher.doFinal(this.toByteArray(Charsets.UTF_8))

        // Combine IV and encrypted data
        val iv = cipher.iv
        // Output layout is the 16-byte IV followed by ciphertext with a 16-byte GCM tag, so a
        // decryptor must split off the first 16 bytes as the IV.
        val combined = iv + encryptedData

        // Encode to Base64
        Base64.getEncoder().encodeToString(combined)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
