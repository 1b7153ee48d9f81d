/*
 * Runs a TCP client thread: run() connects and starts a read loop in which HandReceive passes each
 * arrival to checkPerfectReceive, which gathers split packets and hands finished ones to the
 * subclass callbacks. send() serializes a protocol number and objects into sndBuff and blocks
 * until all of it is written. appEnd is called on connect, read or write failure.
 */
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.ObjectInputFilter
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.StandardSocketOptions
import java.nio.ByteBuffer
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import java.nio.channels.NotYetConnectedException
import java.util.concurrent.CountDownLatch

// jdk.serialFilter 가 없을 때 쓰는 역직렬화 필터 : java.base 클래스만 허용한다
private val javaBaseOnly=ObjectInputFilter.Config.createFilter("java.base/*;!*")

// run()에서 서버에 연결하고 수신을 시작한다
abstract class GodHand(
  ip: String,
  port: Int,
  sndBuffSize: Int=10 * 1024,
  rcvBuffSize: Int=10 * 1024
) : Thread(){
  private val mccs=MscClientControlStat(ip, port, sndBuffSize, rcvBuffSize)

  lateinit var asc:AsynchronousSocketChannel

  private var sndBuff: ByteBuffer =
    ByteBuffer.allocateDirect(mccs.sndBuffSize)
  private var rcvBuff: ByteBuffer =
    ByteBuffer.allocateDirect(mccs.rcvBuffSize)
  // 쪼개진 패킷 받기를 위해 아래와 같이 해둠
  private var protocol=0
  private var rcvSize=0
  // 보내는 쪽 직렬화기계.
  private fun serializationMachine(
    protocol: Int,
    obj:Array<Any>
  ) {
    // The protocol always takes four bytes, and an empty obj writes nothing more. A payload bigger
    // than sndBuff's remaining space makes put throw BufferOverflowException.
    sndBuff.putInt(protocol)
    if (obj.isNotEmpty()) {
      val baos =
        ByteArrayOutputStream()
      val oos =
        ObjectOutputStream(baos)
      oos.writeObject(obj)
      oos.close()
      baos.close()
      sndBuff.put(baos.toByteArray())
    }
    sndBuff.flip()
  }

  // 쪼개진 패킷 받기 구현.
  // 프로토콜바이트는 항시 포함되있다고 봐야한다.
  // 프로토콜만 온 패킷이면 sopoProtocol, 데이터가 다 모였으면 역직렬화해서 sopoOpen 으로 넘긴다.
  private fun checkPerfectReceive() {
    val rob = rcvBuff.asReadOnlyBuffer()
    rob.flip()
    if (rob.limit()<4 && rob.limit()!=2) { return } // 헤더가 잘려 왔으면 나머지를 기다린다
    protocol=rob.short.toInt()
    // Exactly two buffered bytes count as a protocol-only packet: the callback gets the number and
    // the buffer is emptied.
    if (rob.limit()==2){
      sopoProtocol(protocol)
      rcvBuff.clear()
      return
    }
    rcvSize=rob.short.toInt()
    // Example: 4 header bytes plus an rcvSize of 10 need 14 buffered bytes. With 12, nothing is
    // consumed and the next read appends the rest.
    if (rob.remaining() < rcvSize) { return }
    val array = ByteArray(rcvSize)
    rob.get(array)

    val bais =
      ByteArrayInputStream(array)
    val ois =
      ObjectInputStream(bais).apply { if (objectInputFilter==null) objectInputFilter=javaBaseOnly }

    val sopo= try{
      ois.readObject()
    }catch (e:EOFException){
      lo("버퍼 읽는 중 캣치에 걸림")
      Any()
    }
    ois.close()
    bais.close()
    lo("받은 프로토콜 : $protocol")

    @Suppress("UNCHECKED_CAST")
    sopoOpen(protocol, sopo as Array<Any>)

    // 한 번에 온 다음 패킷의 바이트는 남겨서 이어 처리한다
    rcvBuff.flip()
    // flip caps the limit at the bytes received, position skips the consumed frame, and compact
    // moves the rest to the front. Example: 17 buffered and 14 consumed leaves 3, so it recurses,
    // and since 3 < 4 it waits. Two leftover bytes would be handled as a protocol-only packet.
    rcvBuff.position(rob.position())
    rcvBuff.compact()
    if (rcvBuff.position()>0) checkPerfectReceive()
  }

  override fun run() {
    try {
      asc = AsynchronousSocketChannel.open()
      if (asc.isOpen) {
        asc.setOption(StandardSocketOptions.SO_RCVBUF, mccs.rcvBuffSize)
        // get() blocks this thread until the connect finishes, so the first read starts only on a
        // connected channel.
        asc.connect(InetSocketAddress(Inet4Address.getByName(mccs.ip).hostAddress,mccs.port)).get()
        asc.read(rcvBuff, null, HandReceive())
      }
    } catch (e: NotYetConnectedException) {
      lo("run 낫옛 오류")
    }catch (e:Exception){
      lo("서버연결 오류 메시지 ${e.message} 원인 ${e.cause}")
      for(element in e.stackTrace){
        lo("서버연결 오류 Trace : $element")
      }
      appEnd()
    }
  }

  // 쓰기가 끝날 때까지 기다린 뒤 버퍼를 비운다. 동시에 불러도 하나씩 보낸다
  @Synchronized
  fun send(protocol:Int, vararg hand: Any) {
    // The latch turns the asynchronous write into a blocking call. completed issues the write
    // again while bytes remain, because one write may send only part of the buffer.
    val done=CountDownLatch(1)
    try {
      serializationMachine(protocol, arrayOf(*hand))
      asc.write(sndBuff, null, object :
        CompletionHandler<Int, Void?> {
        override fun completed(result: Int?, attachment: Void?) {
          lo("전송했습니다. 보낸 패킷 크기 : $result")
          if (sndBuff.hasRemaining()) asc.write(sndBuff, null, this) else done.countDown()
        }
        override fun failed(exc: Throwable?, attachment: Void?) {
          lo("write 후 생성한 Completion 객체 failed : ${exc?.cause}")
          done.countDown()
          appEnd()
        }
      })
      done.await()
    } catch (e: NotYetConnectedException) {
      lo("send 낫 옛 오류")
      for(element in e.stackTrace){
        lo(element.toString())
      }
      throw e
    }catch (e:Exception){
      lo("send 중 오류")
      for(element in e.stackTrace){
        lo(element.toString())
      }
      throw e
    }
    finally {
      // Cleared even after a failure, so the next serializationMachine starts writing at position
      // 0.
      sndBuff.clear()
    }
  }
  protected abstract fun sopoProtocol(protocol:Int)
  protected abstract fun sopoOpen(protocol:Int, sopo:Array<Any>)

  protected abstract fun appEnd()

  // 로그는 출력하지 않는다
  protected fun lo(obj:Any){
  }

  // Replaces both buffers and drops any unread received bytes. The new ip and port take effect
  // only for a run() that has not started yet.
  protected fun setServerControlStat(
    ip: String,
    port:Int,
    sndBuffSize:Int,
    rcvBuffSize:Int
  ){
    mccs.ip=ip
    mccs.port=port
    mccs.sndBuffSize=sndBuffSize
    mccs.rcvBuffSize=rcvBuffSize
    sndBuff=ByteBuffer.allocateDirect(sndBuffSize)
    rcvBuff=ByteBuffer.allocateDirect(rcvBuffSize)
  }

  inner class HandReceive: CompletionHandler<Int, Void?> {
    override fun completed(result: Int, attachment: Void?) {
      if(result> 0){
        lo("받은 패킷 크기 : $result")
        checkPerfectReceive()
        // Reads again into the same buffer, appending after whatever checkPerfectReceive left in
        // it.
        asc.read(rcvBuff, null, this)
      } else appEnd() // 서버가 끊었거나 더 받을 자리가 없다
    }
    override fun failed(exc: Throwable?, attachment: Void?) {
      lo("소켓읽기가 실패했습니다.")
      appEnd()
    }
  }


    data class MscClientControlStat(
      var ip: String,
      var port: Int,
      var sndBuffSize: Int,
      var rcvBuffSize: Int
    )

}
