package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DnsResolver against Debian's dnsmasq (package dnsmasq-base), started here on 127.0.0.1. */
class DnsResolverTest {

  static final String LONG = "x".repeat(200);
  static Process dnsmasq;
  static int port;

  @BeforeAll
  static void start() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    String exe = new java.io.File("/usr/sbin/dnsmasq").exists() ? "/usr/sbin/dnsmasq" : "dnsmasq";
    dnsmasq = new ProcessBuilder(exe, "--no-daemon", "--no-resolv", "--no-hosts", "--port=" + port,
        "--listen-address=127.0.0.1", "--bind-interfaces", "--local=/test/", "--address=/a.test/127.0.0.5",
        "--host-record=h.test,127.0.0.6,::6", "--mx-host=m.test,mail.test,10", "--txt-record=t.test,hello,world",
        "--srv-host=_x._tcp.test,h.test,80,1,2", "--cname=c.test,h.test", "--ptr-record=5.0.0.127.in-addr.arpa,a.test",
        "--dns-rr=caa.test,257,000569737375656361", "--txt-record=big.test,1" + LONG,
        "--txt-record=big.test,2" + LONG, "--txt-record=big.test,3" + LONG).inheritIO().start();
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (java.io.IOException e) {
        if (i == 50 || !dnsmasq.isAlive()) throw new IllegalStateException("dnsmasq did not start", e);
        Thread.sleep(100);
      }
    }
  }

  @AfterAll
  static void stop() {
    if (dnsmasq != null) dnsmasq.destroy();
  }

  final List<String> results = new ArrayList<>();

  DnsResolver resolver(int connectionMode) {
    DnsResolver r = new DnsResolver(new DnsListener() {
      public void result(int id, String name, int rcode, String message, boolean authenticated) {
        // dnsmasq's own records come back authoritative (AA), not authenticated (AD): no suffix
        results.add(rcode + " " + message + (authenticated ? " (authenticated)" : ""));
      }

      public void onLog(int level, String text) {
      }
    }, null);
    r.setServer("127.0.0.1");
    r.setRemotePort(port);
    r.setTimeout(5);
    r.config("ConnectionMode=" + connectionMode);
    return r;
  }

  String lookup(DnsResolver r, int type, String name, String field) {
    r.setQueryType(type);
    r.lookup(name);
    return r.getRecordValue(0, field);
  }

  @Test
  void recordsOfEachType() {
    DnsResolver r = resolver(1);
    assertEquals("127.0.0.5", lookup(r, 1, "a.test", "address"));
    assertEquals("0:0:0:0:0:0:0:6", lookup(r, 28, "h.test", "address"));
    assertEquals("10 mail.test", lookup(r, 15, "m.test", "preference") + " " + r.getRecordValue(0, "exchange"));
    assertEquals("helloworld", lookup(r, 16, "t.test", "text"));
    assertEquals("1 2 80 h.test", lookup(r, 33, "_x._tcp.test", "priority") + " " + r.getRecordValue(0, "weight")
        + " " + r.getRecordValue(0, "port") + " " + r.getRecordValue(0, "target"));
    assertEquals("h.test", lookup(r, 5, "c.test", "cname"));
    assertEquals("a.test", lookup(r, 100, "127.0.0.5", "ptrdname"));
    assertEquals("h.test", lookup(r, 100, "::6", "ptrdname"));
    // a type above 255 (CAA) needs both bytes of the query type
    assertEquals("000569737375656361", lookup(r, 257, "caa.test", "data"));
    assertEquals(257, ((DnsRecord) r.getRecords().get(0)).getType());
    assertEquals("0 No error", results.get(0));
  }

  @Test
  void truncatedUdpAnswerRetriedOverTcp() {
    DnsResolver udp = resolver(1);
    udp.setQueryType(16);
    udp.lookup("big.test");
    assertEquals("true", udp.config("ResponseTruncated"));
    assertTrue(udp.getRecords().size() < 3);

    DnsResolver auto = resolver(0);
    auto.setQueryType(16);
    auto.lookup("big.test");
    assertEquals("false", auto.config("ResponseTruncated"));
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < auto.getRecords().size(); i++) texts.add(auto.getRecordValue(i, "text"));
    texts.sort(null);
    assertEquals(List.of("1" + LONG, "2" + LONG, "3" + LONG), texts);
    assertEquals(3, results.size()); // the truncated answers over UDP, then the whole one over TCP
  }

  @Test
  void tcpForcedBySetting() {
    DnsResolver r = resolver(2);
    r.setQueryType(16);
    r.lookup("big.test");
    assertEquals("false", r.config("ResponseTruncated"));
    assertEquals(3, r.getRecords().size());
    assertEquals(List.of("0 No error"), results);
  }

  @Test
  void nameThatDoesNotExist() {
    DnsResolver r = resolver(1);
    r.lookup("nx.test");
    assertEquals(3, r.getResponseCode());
    assertEquals(List.of("3 Name error"), results);
    assertEquals(0, r.getRecords().size());
  }

  @Test
  void serverThatDoesNotAnswer() throws Exception {
    try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      DnsResolver r = resolver(1);
      r.setRemotePort(silent.getLocalPort());
      r.setTimeout(1);
      ComponentException e = assertThrows(ComponentException.class, () -> r.lookup("a.test"));
      assertEquals(201, e.getCode());
    }
  }
}
