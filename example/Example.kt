import java.security.KeyPairGenerator
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// 라이브러리 사용 예: GodHand 를 상속해 받은 것을 출력한다
class ExampleHand(ip: String, port: Int) : GodHand(ip, port) {
  val got = LinkedBlockingQueue<Int>()
  override fun sopoProtocol(protocol: Int) {
    println("sopoProtocol : $protocol")
    got.put(protocol)
  }
  override fun sopoOpen(protocol: Int, sopo: Array<Any>) {
    // Each String carries raw bytes as ISO-8859-1 characters, one char per byte, so converting
    // back gives the exact bytes to print as hex.
    println("sopoOpen : $protocol " + sopo.map { (it as String).toByteArray(Charsets.ISO_8859_1).toHexString() })
    got.put(protocol)
  }
  override fun appEnd() { println("appEnd") }
}

// 사용법 : host port text
fun main(args: Array<String>) {
  // Fewer than three arguments throws here, since the destructuring reads args[0] to args[2].
  val (host, port, text) = args
  val hand = ExampleHand(host, port.toInt())
  hand.start()
  hand.join() // run() 이 끝나면 연결과 수신 시작이 끝난 것이다
  // 공개키를 건네줄 서버가 없으니 키쌍은 여기서 만든다
  val rsa = MctSecRSA_CL(KeyPairGenerator.getInstance("RSA").generateKeyPair().public)
  val aes = MctSecAES_CL("key", "iv")
  hand.send(1)
  // The queue is filled only by the callbacks, so null means no reply within 5 seconds.
  if (hand.got.poll(5, TimeUnit.SECONDS) == null) return println("응답 없음")
  hand.send(2, aes.encStr(text), rsa.encStr(text))
  if (hand.got.poll(5, TimeUnit.SECONDS) == null) return println("응답 없음")
  hand.asc.close()
}
