import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GodHandTest {
  // 틀린 포트로 만들고 start() 전에 setServerControlStat 으로 바로잡는다
  class Hand(port: Int) : GodHand("localhost", 1) {
    init { setServerControlStat("localhost", port, 10 * 1024, 10 * 1024) }
    val got = LinkedBlockingQueue<Any>()
    override fun sopoProtocol(protocol: Int) { got.put(protocol) }
    override fun sopoOpen(protocol: Int, sopo: Array<Any>) { got.put(listOf(protocol, sopo.toList())) }
    override fun appEnd() { got.put("appEnd") }
  }

  private fun connect(port: Int) = Hand(port).apply { start(); join() }
  private fun Hand.next(ms: Long = 5000) = got.poll(ms, TimeUnit.MILLISECONDS)

  @Test fun sendsAndReceivesThroughStandIn() {
    EchoServer.start(0).use {
      val hand = connect(it.localPort)
      hand.send(7)
      assertEquals(7, hand.next())
      hand.send(3, "hi", 42)
      assertEquals(listOf(3, listOf("hi", 42)), hand.next())
    }
  }

  @Test fun joinsPacketSplitAcrossReads() {
    ServerSocket(0).use { server ->
      val hand = connect(server.localPort)
      server.accept().use {
        val body = ByteArrayOutputStream().also { b -> ObjectOutputStream(b).use { o -> o.writeObject(arrayOf<Any>("whole")) } }.toByteArray()
        it.getOutputStream().write(ByteBuffer.allocate(4).putShort(5).putShort(body.size.toShort()).array())
        Thread.sleep(300)
        it.getOutputStream().write(body)
        assertEquals(listOf(5, listOf("whole")), hand.next())
        assertNull(hand.next(300))
      }
    }
  }

  @Test fun failedWriteCallsAppEnd() {
    ServerSocket(0).use { server ->
      val hand = connect(server.localPort)
      server.accept().apply { setSoLinger(true, 0) }.close() // RST 로 끊는다
      var got: Any? = null
      repeat(20) { if (got == null) { hand.send(1); got = hand.next(100) } }
      assertEquals("appEnd", got)
    }
  }
}
