/*
 * Encrypts and decrypts JSON backups with AES-GCM, using a 32-byte key derived by
 * PBKDF2-HMAC-SHA256 over 150,000 iterations. There are two layouts. `seal`/`open` write
 * salt|iv|ciphertext and derive the key from the code with its dashes removed.
 * `sealFile`/`openFile` add the 8-byte magic in front and use the password exactly as given. The
 * caller supplies the salt and IV, and `isBackupFile` tells the file layout apart by its length
 * and magic.
 */
package plan.jiyiho.cn.gain.data

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 备份加密：经 PBKDF2 派生密钥做 AES-GCM。
 *
 * 密封格式：salt(16) | iv(12) | ciphertext+tag
 */
object Crypto {
    const val ITER = 150_000
    const val SALT = 16
    const val IV = 12
    const val KEY_BYTES = 32

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest yields 64 characters.
     */
    fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** 对 8-4-4 格式的授权码算指纹（带横杠原样 SHA-256） */
    fun fingerprint(codeWithDashes: String): String =
        sha256Hex(codeWithDashes.toByteArray(Charsets.UTF_8))

    // 手写 PBKDF2-HMAC-SHA256
    fun pbkdf2(pass: ByteArray, salt: ByteArray, iter: Int, dkLen: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(pass, "HmacSHA256"))
        // hLen is the HMAC-SHA256 output size, so each block adds at most 32 bytes.
        val hLen = 32
        val out = ByteArray(dkLen)
        var pos = 0
        var blockCount = 1
        while (pos < dkLen) {
            mac.update(salt)
            // The block index is appended as a 4-byte big-endian integer; block 1 is 00 00 00 01.
            mac.update(byteArrayOf(
                (blockCount ushr 24 and 0xff).toByte(), (blockCount ushr 16 and 0xff).toByte(),
                (blockCount ushr 8 and 0xff).toByte(), (blockCount and 0xff).toByte()))
            // doFinal also resets the Mac, so the next block's update starts clean under the same
            // key.
            var u = mac.doFinal()
            val t = u.copyOf()
            var j = 1
            while (j < iter) {
                u = mac.doFinal(u)
                // T accumulates the XOR of U1 through U_iter, one byte at a time.
                for (k in t.indices) t[k] = (t[k].toInt() xor u[k].toInt()).toByte()
                j++
            }
            // This trims the last block. dkLen 32 needs exactly one block, while dkLen 40 would
            // take 32 bytes and then 8.
            val n = minOf(hLen, dkLen - pos)
            t.copyInto(out, pos, 0, n)
            pos += n
            blockCount++
        }
        return out
    }

    fun deriveKey(code: String, salt: ByteArray): SecretKeySpec {
        // Because dashes are stripped, "ABCD-..." and "ABCD..." derive the same key, whereas
        // `fingerprint` hashes the dashed form.
        val clean = code.replace("-", "")
        val raw = pbkdf2(clean.toByteArray(Charsets.UTF_8), salt, ITER, KEY_BYTES)
        return SecretKeySpec(raw, "AES")
    }

    private fun gcm(mode: Int, key: SecretKeySpec, iv: ByteArray, inb: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            // A 128-bit tag is appended on encrypt and checked on decrypt, and a mismatch throws
            // AEADBadTagException.
            init(mode, key, GCMParameterSpec(128, iv))
            doFinal(inb)
        }

    fun seal(json: String, code: String, salt: ByteArray, iv: ByteArray): ByteArray {
        require(salt.size == SALT && iv.size == IV) { "salt 必须 $SALT 字节、iv 必须 $IV 字节" }
        val key = deriveKey(code, salt)
        val cipher = gcm(Cipher.ENCRYPT_MODE, key, iv, json.toByteArray(Charsets.UTF_8))
        // Layout offsets: salt at bytes 0–15, IV at 16–27, ciphertext plus tag from 28 on.
        return salt + iv + cipher
    }

    /** @throws javax.crypto.AEADBadTagException 授权码错或密封被篡改 */
    fun open(envelope: ByteArray, code: String): String {
        // The envelope must hold more than 28 bytes, so at least one byte remains after the salt
        // and IV.
        require(envelope.size > SALT + IV) { "信封太短" }
        val salt = envelope.copyOfRange(0, SALT)
        val iv = envelope.copyOfRange(SALT, SALT + IV)
        val cipher = envelope.copyOfRange(SALT + IV, envelope.size)
        val plain = gcm(Cipher.DECRYPT_MODE, deriveKey(code, salt), iv, cipher)
        return String(plain, Charsets.UTF_8)
    }

    // ── 加密备份文件的二进制封存：魔数 | salt | iv | 密文 ──────────────────────────

    /** 魔数：'G','A','I','N','B','K','P','1' */
    val FILE_MAGIC = "GAINBKP1".toByteArray(Charsets.US_ASCII)

    /** 魔数(8)+salt(16)+iv(12)，GCM密文紧跟其后 */
    private const val FILE_HEAD = 8 + SALT + IV

    /**
     * FILE_HEAD is 36, so the file must be longer than 36 bytes and start with the 8 magic bytes.
     */
    fun isBackupFile(bytes: ByteArray): Boolean =
        bytes.size > FILE_HEAD && bytes.copyOfRange(0, FILE_MAGIC.size).contentEquals(FILE_MAGIC)

    /** 直接用口令派生文件密钥——不复用 deriveKey() 的去横杠逻辑，口令原样参与派生。 */
    private fun fileKey(pw: String, salt: ByteArray): SecretKeySpec {
        val raw = pbkdf2(pw.toByteArray(Charsets.UTF_8), salt, ITER, KEY_BYTES)
        return SecretKeySpec(raw, "AES")
    }

    fun sealFile(json: String, pw: String, salt: ByteArray, iv: ByteArray): ByteArray {
        require(salt.size == SALT && iv.size == IV) { "salt 必须 $SALT 字节、iv 必须 $IV 字节" }
        val key = fileKey(pw, salt)
        val cipher = gcm(Cipher.ENCRYPT_MODE, key, iv, json.toByteArray(Charsets.UTF_8))
        return FILE_MAGIC + salt + iv + cipher
    }

    /** @throws javax.crypto.AEADBadTagException 口令错或文件被篡改 */
    fun openFile(bytes: ByteArray, pw: String): String {
        // Offsets: salt at 8–23, IV at 24–35, ciphertext plus tag from 36 on.
        val salt = bytes.copyOfRange(FILE_MAGIC.size, FILE_MAGIC.size + SALT)
        val iv = bytes.copyOfRange(FILE_MAGIC.size + SALT, FILE_HEAD)
        val cipher = bytes.copyOfRange(FILE_HEAD, bytes.size)
        val plain = gcm(Cipher.DECRYPT_MODE, fileKey(pw, salt), iv, cipher)
        return String(plain, Charsets.UTF_8)
    }

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    /**
     * The string is read in character pairs, so an odd-length string ignores its last character.
     */
    fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
