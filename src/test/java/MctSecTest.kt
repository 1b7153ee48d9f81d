/*
 * Checks MctSec ciphers against independent JDK decryption. AES uses CBC/PKCS5 with a key and IV
 * taken from the first 16 bytes of SHA-256 of the given strings, and RSA uses PKCS1 padding with
 * the public key. encStr is checked to carry enc's bytes one to one through ISO-8859-1.
 */
import java.security.KeyPairGenerator
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MctSecTest {
  /**
   * Kotlin's toByteArray defaults to UTF-8. Taking 16 of the 32 digest bytes gives an AES-128 key
   * and a 16-byte IV.
   */
  private fun first16(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).copyOf(16)

  @Test fun aesDecryptsWithSha256KeyAndIv() {
    val aes = MctSecAES_CL("비밀키", "초기벡터")
    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(first16("비밀키"), "AES"), IvParameterSpec(first16("초기벡터")))
    assertEquals("안녕 hello", String(cipher.doFinal(aes.enc("안녕 hello"))))
    assertArrayEquals(aes.enc("안녕 hello"), aes.encStr("안녕 hello").toByteArray(Charsets.ISO_8859_1))
  }

  @Test fun rsaDecryptsWithPrivateKey() {
    val pair = KeyPairGenerator.getInstance("RSA").generateKeyPair()
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, pair.private) }
    // ISO-8859-1 maps each char 0–255 to a single byte, which turns encStr back into raw
    // ciphertext.
    val sent = MctSecRSA_CL(pair.public).encStr("안녕 hello").toByteArray(Charsets.ISO_8859_1)
    assertEquals("안녕 hello", String(cipher.doFinal(sent)))
  }
}
