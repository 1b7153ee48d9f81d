/*
 * Tests GodHand against EchoServer and against raw ServerSocket peers. Each test builds a Hand
 * that records every callback in a queue, connects it, and then asserts on what arrives within a
 * timeout. Incoming packets are built as a short protocol, a short body size and a serialized
 * Object array. Outgoing packets are read back as an int protocol followed by the serialized
 * arguments. The tests cover a round trip, packets split or merged across reads, concurrent sends,
 * the send buffer limit, and appEnd on a lost connection.
 */
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.ServerSocket
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.concurrent.thread

class GodHandTest {
  // 틀린 포트로 만들고 start() 전에 setServerControlStat 으로 바로잡는다
  class Hand(port: Int) : GodHand("localhost", 1) {
    init { setServerControlStat("localhost", port, 64 * 1024, 64 * 1024) }
    val got = LinkedBlockingQueue<Any>()
    override fun sopoProtocol(protocol: Int) { got.put(protocol) }
    override fun sopoOpen(protocol: Int, sopo: Array<Any>) { got.put(listOf(protocol, sopo.toList())) }
    override fun appEnd() { got.put("appEnd") }
  }

  /**
   * The Hand is returned only after start() and join(), so tests use an instance that is already
   * connected or has already failed.
   */
  private fun connect(port: Int) = Hand(port).apply { start(); join() }
  /**
   * poll returns null on timeout, which the assertNull checks rely on to prove that no callback
   * came.
   */
  private fun Hand.next(ms: Long = 5000) = got.poll(ms, TimeUnit.MILLISECONDS)

  @Test fun sendsAndReceivesThroughStandIn() {
    EchoServer.start(0).use {
      val hand = connect(it.localPort)
      hand.send(7)
      assertEquals(7, hand.next())
      hand.send(3, "hi", 42)
      assertEquals(listOf(3, listOf("hi", 42)), hand.next())
      // EchoServer echoes this packet back, but Pair is outside java.base, so no callback is
      // expected within 500 ms.
      hand.send(4, Pair(1, 2)) // java.base 밖의 클래스는 역직렬화하지 않는다
      assertNull(hand.next(500))
    }
  }

  @Test fun joinsPacketSplitAcrossReads() {
    ServerSocket(0).use { server ->
      val hand = connect(server.localPort)
      server.accept().use {
        // The header holds the protocol and the body length as 2-byte shorts, so a body of n bytes
        // makes a packet of 4+n bytes.
        fun packet(p: Int, s: String) = ByteArrayOutputStream().also { b -> ObjectOutputStream(b).use { o -> o.writeObject(arrayOf<Any>(s)) } }.toByteArray()
          .let { body -> ByteBuffer.allocate(4 + body.size).putShort(p.toShort()).putShort(body.size.toShort()).put(body).array() }
        // The 300 ms pause makes each write likely to reach the client as a separate read.
        fun write(b: ByteArray) { it.getOutputStream().write(b); Thread.sleep(300) }
        val whole = packet(5, "whole")
        write(whole.copyOf(4))
        write(whole.copyOfRange(4, whole.size))
        assertEquals(listOf(5, listOf("whole")), hand.next())
        assertNull(hand.next(300))
        // 한 번에 온 두 패킷과 헤더가 잘린 세 번째
        val last = packet(7, "c")
        write(packet(6, "a") + packet(6, "b") + last.copyOf(3))
        write(last.copyOfRange(3, last.size))
        for (s in listOf("a", "b")) assertEquals(listOf(6, listOf(s)), hand.next())
        assertEquals(listOf(7, listOf("c")), hand.next())
      }
    }
  }

  @Test fun sendWritesWholePackets() {
    ServerSocket(0).use { server ->
      val hand = connect(server.localPort)
      server.accept().apply { soTimeout = 5000 }.use {
        val input = DataInputStream(it.getInputStream())
        // Two threads each send 500 bodiless packets. Interleaved writes would break the exact
        // count of 500 for each protocol.
        listOf(1, 2).map { p -> thread { repeat(500) { hand.send(p) } } }.forEach { t -> t.join() }
        assertEquals(mapOf(1 to 500, 2 to 500), List(1000) { input.readInt() }.groupingBy { p -> p }.eachCount())
        hand.send(9, ByteArray(20000)) // setServerControlStat 의 64K 버퍼에 들어간다
        assertEquals(9, input.readInt())
        assertEquals(20000, ((ObjectInputStream(input).readObject() as Array<*>)[0] as ByteArray).size)
        assertThrows(BufferOverflowException::class.java) { hand.send(9, ByteArray(70000)) }
      }
    }
  }

  @Test fun lostConnectionCallsAppEnd() {
    // The port comes from an already closed ServerSocket, so the connection fails and appEnd is
    // expected.
    assertEquals("appEnd", connect(ServerSocket(0).use { it.localPort }).next()) // 연결 실패
    ServerSocket(0).use { server ->
      val hand = connect(server.localPort)
      server.accept().use {
        // Shutting down the client's output makes the next send fail.
        hand.asc.shutdownOutput()
        hand.send(1) // 쓰기 실패
        assertEquals("appEnd", hand.next())
      }
      // Closing the accepted socket ends the client's input stream, which gives a second appEnd.
      assertEquals("appEnd", hand.next()) // 서버가 끊음
    }
  }
}
