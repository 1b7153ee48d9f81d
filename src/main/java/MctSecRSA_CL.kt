/*
 * Encrypts strings or bytes with RSA PKCS#1 v1.5 under the given public key, returning raw bytes
 * or a string built from them with cs.
 */
import java.nio.charset.Charset
import java.security.PublicKey

import javax.crypto.Cipher

class MctSecRSA_CL(k: PublicKey, private val cs: Charset= Charsets.ISO_8859_1) {
  private val encCipher= Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
    init(Cipher.ENCRYPT_MODE, k)
  }
  fun enc(str:String):ByteArray=encCipher.doFinal(str.toByteArray())
  fun enc(arr:ByteArray):ByteArray=encCipher.doFinal(arr)
  fun encStr(str:String)= String(enc(str), cs)
  fun encStr(arr:ByteArray)=String(enc(arr), cs)
}
