package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** MLLP over TCP on 127.0.0.1: MllpConnection against listeners made of the library's TcpServer. */
class MllpConnectionTest {

  static final String MSG = "MSH|^~\\&|A|B|C|D|202401011200||ADT^A01|1|P|2.5\rPID|1||42\r";
  static final String REPLY = "MSH|^~\\&|C|D|A|B|202401011200||ACK^A01|2|P|2.5\rMSA|AA|1\r";

  /** Records a component's events. */
  static class Events implements MllpEvents {
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    final BlockingQueue<String> seen = new ArrayBlockingQueue<>(100);
    int pieces;
    boolean commit = true;

    public synchronized void onDataIn(String id, long total, byte[] piece) {
      data.write(piece, 0, piece.length);
      pieces++;
    }

    public void onEndOfData(String id) {
      seen.add("end");
    }

    public void onError(String id, int code, String description) {
      seen.add("error " + code);
    }

    public void onReadyToCommit(String id, boolean[] commit) {
      commit[0] = this.commit;
    }

    String next() throws InterruptedException {
      return seen.poll(5, TimeUnit.SECONDS);
    }

    synchronized String text() {
      return data.toString(StandardCharsets.ISO_8859_1);
    }
  }

  Events serverEvents = new Events();
  Events clientEvents = new Events();
  MllpComponent client = new MllpComponent(clientEvents, null);
  TcpServer server;

  @AfterEach
  void stop() {
    client.reset();
    if (server != null) server.reset();
  }

  /** Starts server on an ephemeral port of 127.0.0.1 and connects a version 2 client to it. */
  MllpConnection connect(TcpServer listener, int timeout) {
    server = listener;
    server.setLocalHost("127.0.0.1");
    server.setListening(true);
    client.setVersion2(true);
    client.setTimeout(timeout);
    return client.connect("127.0.0.1", server.getLocalPort());
  }

  static byte[] frame(String message) {
    return ("\u000b" + message + "\u001c\r").getBytes(StandardCharsets.ISO_8859_1);
  }

  @Test
  void sendReturnsWhenTheListenerAcknowledges() throws Exception {
    MllpComponent listener = new MllpComponent(serverEvents, null);
    listener.setVersion2(true);
    MllpConnection connection = connect(listener, 5);

    connection.setInputData(MSG.getBytes(StandardCharsets.ISO_8859_1));
    connection.send();
    assertEquals("end", serverEvents.next());
    assertEquals(MSG, serverEvents.text());

    // the listener refuses the next message: its NAK ends send with 670
    serverEvents.commit = false;
    ComponentException e = assertThrows(ComponentException.class, connection::send);
    assertEquals(670, e.getCode());
  }

  @Test
  void replyInOneBytePiecesIsReadWhole() throws Exception {
    byte[] ack = { 0x0b, 0x06, 0x1c, 0x0d };
    byte[] reply = frame(REPLY);
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    // a listener that waits for the whole frame, then answers ACK and a reply a byte at a time
    TcpServer peer = new TcpServer(null, null) {
      protected TcpConnection createConnection(Socket socket, String id) {
        try {
          socket.setTcpNoDelay(true);
        } catch (java.io.IOException e) {
          throw new ComponentException(e);
        }
        return new TcpConnection(this, socket, null, id) {
          public void onDataIn(byte[] data, boolean end) {
            got.write(data, 0, data.length);
          }
        };
      }

      protected void beginSession(Object c) {
        TcpConnection connection = (TcpConnection) c;
        synchronized (connection.syncLock) {
          while (!got.toString(StandardCharsets.ISO_8859_1).endsWith("\u001c\r")) connection.doEvents();
        }
        for (byte[] part : new byte[][] { ack, reply }) {
          for (byte b : part) {
            connection.write(new byte[] { b });
            try {
              Thread.sleep(3);
            } catch (InterruptedException e) {
              return;
            }
          }
        }
      }
    };
    MllpConnection connection = connect(peer, 5);

    connection.setInputData(MSG.getBytes(StandardCharsets.ISO_8859_1));
    connection.send();
    assertEquals("end", clientEvents.next());
    assertEquals(REPLY, new String(connection.getOutputData(), StandardCharsets.ISO_8859_1));
    assertTrue(clientEvents.pieces > 1, "the reply came in pieces");
  }

  @Test
  void silentPeerEndsWithTimeoutError() throws Exception {
    // a listener that takes the message and never answers: send gives up after Timeout
    MllpConnection connection = connect(new TcpServer(null, null), 1);
    connection.setInputData(MSG.getBytes(StandardCharsets.ISO_8859_1));
    ComponentException e = assertThrows(ComponentException.class, connection::send);
    assertEquals(201, e.getCode());
    client.reset();

    // a sender that stops within a message: the receiving side reports it after Timeout
    MllpComponent listener = new MllpComponent(serverEvents, null);
    listener.setTimeout(1);
    server.reset();
    connection = connect(listener, 5);
    connection.write(new byte[] { 0x0b, 'M', 'S', 'H' });
    assertEquals("error 201", serverEvents.next());
  }
}
