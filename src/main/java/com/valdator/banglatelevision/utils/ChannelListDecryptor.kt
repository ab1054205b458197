/*
 * Turns a Base64 text stream holding an AES-encrypted channel list into plain text for
 * DecryptingInterceptor. decrypt reads the whole stream and joins its lines, then Base64-decodes
 * the result. It takes the key from an MD5 digest of a fixed passphrase and decrypts with AES in
 * CBC mode. closeAll is the shared helper that releases the stream and reader.
 */
package com.valdator.banglatelevision.utils

import android.util.Base64
import g.a.a_2
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class ChannelListDecryptor : DecryptingInterceptor.Decryptor {
    override fun decrypt(inputStream: InputStream): String {
        try {
            // Read into string
            val stringBuilder = StringBuilder()
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            var line: String?

            // Read all lines
            line = reader.readLine()
            // readLine strips line breaks, so Base64 wrapped over several lines is joined into one
            // string before decoding.
            while (line != null) {
                stringBuilder.append(line)
                line = reader.readLine()
            }

            // Close streams
            closeAll(inputStream, null, reader)

            // Get decoded Bytes
            val decodedBytes = Base64.decode(stringBuilder.toString(), Base64.DEFAULT)

            // Get key
            val messageDigest = MessageDigest.getInstance("MD5")
            val md5 = messageDigest.digest("YOUR_CHANNEL_LIST_DECRYPT_PASS".toByteArray())
            // MD5 yields 16 bytes, so the key is an AES-128 key.
            val secretKeySpec = SecretKeySpec(md5, "AES")
            val initialVector = ByteArray(16)
            val iv = IvParameterSpec(initialVector)
            val cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING")
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv)

            // Decrypt
            val decryptedBytes = cipher.doFinal(decodedBytes)
            val textDecrypted = String(decryptedBytes)
            a_2.a("Decrypted Channel List: %s", textDecrypted)
            return textDecrypted
        } catch (e: Exception) {
            a_2.d(e, "Channel list decryption UNSUCCESSFUL")
        }
        // Any failure, such as bad Base64, a wrong key, bad padding or an I/O error, is logged,
        // and callers get an empty string instead of an exception.
        return ""
    }

    companion object {
        fun closeAll(stream: InputStream?, writer: FileOutputStream?, reader: BufferedReader?) {
            closeResources(stream, writer, reader)
        }

        /**
         * A null argument is skipped; the writer is flushed before it is closed.
         */
        private fun closeResources(stream: InputStream?, writer: FileOutputStream?, reader: BufferedReader?) {
            // Close input stream
            stream?.close()

            // Close output stream
            if (writer != null) {
                writer.flush()
                writer.close()
            }

            // Close reader
            reader?.close()
        }
    }
}
