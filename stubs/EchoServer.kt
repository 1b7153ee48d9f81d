import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

// 대역 서버(stand-in): 이 프로젝트 밖에 있는 실제 서버가 아니다.
// GodHand 가 보낸 패킷 하나(읽기 한 번)를 GodHand 가 읽는 형식으로 되돌려준다.
// [int protocol] -> [short protocol], [int protocol][직렬화] -> [short protocol][short size][직렬화]
object EchoServer {
  @JvmStatic fun main(args: Array<String>) {
    println("EchoServer 대기 중 : ${start(args[0].toInt()).localPort}")
    Thread.sleep(Long.MAX_VALUE)
  }

  fun start(port: Int) = ServerSocket(port).also { ss ->
    thread(isDaemon = true) {
      while (!ss.isClosed) runCatching { ss.accept() }.onSuccess { thread(isDaemon = true) { echo(it) } }
    }
  }

  private fun echo(s: Socket) = s.use {
    val buf = ByteArray(64 * 1024)
    while (true) {
      val n = s.getInputStream().read(buf)
      if (n < 4) break
      val protocol = ByteBuffer.wrap(buf).int.toShort()
      val out = if (n == 4) ByteBuffer.allocate(2).putShort(protocol)
        else ByteBuffer.allocate(n).putShort(protocol).putShort((n - 4).toShort()).put(buf, 4, n - 4)
      s.getOutputStream().write(out.array()) // 한 번에 써야 GodHand 가 헤더를 제대로 읽는다
    }
  }
}
