package app.velsatec.entro.data.backup

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Backup encryption.
 *
 * The wire format is self-describing:
 *
 *     "ENTRO" | version | kdf | iterations(4B) | saltLen | salt | ivLen | iv | ciphertext+tag
 *
 * Everything before the ciphertext is bound as AAD — an attacker cannot swap in a weaker
 * iteration count or a different salt and have the file still decrypt.
 */
internal object Crypto {

    private val MAGIC = "ENTRO".toByteArray(Charsets.US_ASCII)

    /** Version of this container format; the export document carries its own version inside. */
    const val VERSION: Byte = 1
    private const val KDF_PBKDF2_SHA256: Byte = 1

    /** PBKDF2-HMAC-SHA256 iteration count used when none is given. */
    const val DEFAULT_ITERATIONS = 600_000
    private const val SALT_LEN = 16
    private const val IV_LEN = 12
    private const val TAG_BITS = 128

    fun encrypt(plain: ByteArray, password: CharArray, iterations: Int = DEFAULT_ITERATIONS,
                random: SecureRandom = SecureRandom()): ByteArray {
        // A fresh salt and IV on every call mean two exports with the same password never share a
        // key and IV pair.
        val salt = ByteArray(SALT_LEN).also(random::nextBytes)
        val iv = ByteArray(IV_LEN).also(random::nextBytes)

        // The header is 5 + 1 + 1 + 4 + 1 + 16 + 1 + 12 = 41 bytes. It is both written out and
        // authenticated as AAD, so decrypt must read back exactly these bytes.
        val aad = ByteBuffer.allocate(MAGIC.size + 1 + 1 + 4 + 1 + SALT_LEN + 1 + IV_LEN)
            .put(MAGIC).put(VERSION).put(KDF_PBKDF2_SHA256).putInt(iterations)
            .put(SALT_LEN.toByte()).put(salt)
            .put(IV_LEN.toByte()).put(iv)
            .array()

        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, deriveKey(password, salt, iterations), GCMParameterSpec(TAG_BITS, iv))
            updateAAD(aad)
        }
        // The output is the 41 header bytes, the ciphertext, then the 16-byte tag, so it is always
        // plain.size + 57 bytes.
        return aad + cipher.doFinal(plain)
    }

    /**
     * The check is strictly greater, so a file holding only the magic counts as not encrypted.
     */
    fun isEncrypted(bytes: ByteArray): Boolean =
        bytes.size > MAGIC.size && bytes.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)

    /**
     * @throws NotABackup        — not an Entro backup at all.
     * @throws UnsupportedVersion— a backup from a NEWER app than this one.
     * @throws WrongPassword     — the GCM tag didn't authenticate, or the header is damaged.
     *                             A wrong password and a tampered file are the same event.
     */
    fun decrypt(bytes: ByteArray, password: CharArray): ByteArray {
        if (!isEncrypted(bytes)) throw NotABackup()
        val buf = ByteBuffer.wrap(bytes)
        try {
            buf.position(MAGIC.size)
            val version = buf.get()
            // Versions up to VERSION are accepted; only newer ones are refused.
            if (version > VERSION) throw UnsupportedVersion(version.toInt())
            val kdf = buf.get()
            if (kdf != KDF_PBKDF2_SHA256) throw NotABackup()
            val iterations = buf.getInt()
            // Bound the iteration count read from the file so a crafted header cannot
            // spin for minutes before the tag gets a chance to reject it.
            if (iterations !in 1..10_000_000) throw NotABackup()

            // Each length byte is signed. A value above 127 gives a negative array size, and a
            // short buffer underflows; both land in the generic catch as WrongPassword.
            val salt = ByteArray(buf.get().toInt()).also(buf::get)
            val iv = ByteArray(buf.get().toInt()).also(buf::get)
            // The position now sits just past the IV, so the AAD covers exactly the header as
            // encrypt wrote it.
            val aadLen = buf.position()

            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, deriveKey(password, salt, iterations), GCMParameterSpec(TAG_BITS, iv))
                updateAAD(bytes, 0, aadLen)
            }
            // The remainder is ciphertext plus tag; anything under 16 bytes cannot authenticate
            // and ends as WrongPassword.
            return cipher.doFinal(bytes, aadLen, bytes.size - aadLen)
        } catch (e: AEADBadTagException) {
            throw WrongPassword()
        } catch (e: BackupException) {
            throw e
        } catch (e: Exception) {
            // A truncated header or a garbage salt length fails structurally before it can try
            // the GCM tag. It is the same answer from the outside: the file does not open.
            throw WrongPassword()
        }
    }

    private fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        // 256 bits of output give an AES-256 key.
        val spec = PBEKeySpec(password, salt, iterations, 256)
        try {
            val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return SecretKeySpec(raw, "AES")
        } finally {
            spec.clearPassword() // best effort — the heap copy lives until the GC gets to it anyway
        }
    }

    sealed class BackupException(message: String) : Exception(message)

    /** One kind of failure for a wrong password and a damaged file — same message for both. */
    class WrongPassword : BackupException("Wrong password or damaged file")

    class NotABackup : BackupException("Not an Entro backup")

    class UnsupportedVersion(val version: Int) :
        BackupException("Backup format $version is newer than this app")
}
