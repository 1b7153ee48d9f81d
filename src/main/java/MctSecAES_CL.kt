/*
 * Derives a 16-byte AES key and IV from the first half of each string's SHA-256 hash and builds
 * one encrypting cipher. enc returns the raw ciphertext, and encStr maps it to a string through
 * cs, which by default turns each byte into one character.
 */
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Arrays

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// 아무 바이트 배열을 넣어도 스트링화가 가능한 암호화기
class MctSecAES_CL(
  key:String,
  iv:String,
  algorithm:String="AES",
  transformation:String="AES/CBC/PKCS5Padding",
  private val cs: Charset=Charsets.ISO_8859_1
) {
  private val msKey= SecretKeySpec(make16byte(key), algorithm)
  private val msIv= IvParameterSpec(make16byte(iv))
  private fun make16byte(str:String):ByteArray{
    val arr=MessageDigest.getInstance("SHA-256")
      .digest(str.toByteArray()) // SHA-256 해시(32바이트)의 앞 16바이트만 쓴다
    return Arrays.copyOf(arr, 16)
  }
  /**
   * Initialised once. Each doFinal ends one message and leaves the cipher ready for the next with
   * the same key and IV.
   */
  private val encCipher= Cipher.getInstance(transformation).apply {
    init(Cipher.ENCRYPT_MODE, msKey, msIv)
  }
  fun enc(str:String):ByteArray=encCipher.doFinal(str.toByteArray())
  fun enc(arr:ByteArray):ByteArray=encCipher.doFinal(arr)
  fun encStr(str:String)=String(enc(str), cs)
  fun encStr(arr:ByteArray)=String(enc(arr), cs)
}
