package CyvoVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * SshServer on 127.0.0.1 against Debian's OpenSSH client (ssh, ssh-keygen, sshpass). The
 * application below grants ssh-userauth, user "test" with password "secret" or the key made here,
 * "session" channels and "exec"; it answers "echo X" with X, "count N" with the numbers 1..N one a line,
 * and exit status 0.
 */
class SshServerTest {

  static Path dir;
  static SshServer server;
  static String userKey;
  static final List<String> errors = new ArrayList<>();
  static final List<Integer> exponentSigns = new ArrayList<>();
  static String greeting = "";

  static class App implements SshServerEvents {
    public void onConnectionRequest(String address, int port, boolean[] accept) {}
    public void onServiceRequest(String id, String service, boolean[] accept) {
      accept[0] = service.equals("ssh-userauth");
    }
    public void onUserAuthRequest(String id, String user, String service, String method, String param,
        boolean[] accept, boolean[] partial, String[] methods, String keyAlgorithm) {
      String key = param.replaceAll("(?m)^----.*$|\\s", "");
      accept[0] = user.equals("test") && (method.equals("password") && param.equals("secret")
          || method.equals("publickey") && key.equals(userKey));
    }
    public void onChannelOpenRequest(String id, String channel, String type, byte[] data, boolean[] accept) {
      accept[0] = type.equals("session");
    }
    public void onChannelOpened(String id, String channel) {
      server.getChannel(channel).send(greeting.getBytes(StandardCharsets.UTF_8), 0, greeting.length());
    }
    public void onChannelRequest(String id, String channel, String type, byte[] packet, boolean[] success) {
      success[0] = type.equals("exec");
    }
    public void onChannelRequested(String id, String channel, String type, byte[] packet) {
      SshPacket request = new SshPacket(packet);
      request.skip(5);
      request.readString();
      request.readBoolean();
      String command = request.readString();
      java.math.BigInteger x = ((SshServerConnection) server.getConnection(id)).dhPrivateKey;
      exponentSigns.add(x == null ? 0 : x.signum());
      ChannelBase ch = server.getChannel(channel);
      String text = command.startsWith("echo ") ? command.substring(5) + "\n" : "";
      if (command.startsWith("count ")) {
        text = IntStream.rangeClosed(1, Integer.parseInt(command.substring(6))).mapToObj(i -> i + "\n")
            .collect(Collectors.joining());
      }
      byte[] out = text.getBytes(StandardCharsets.UTF_8);
      ch.send(out, 0, out.length);
      SshPacket status = AbstractSshConnection.createPacket((byte) 98);
      status.writeInt(ch.getRemoteId());
      status.writeString("exit-status");
      status.writeBoolean(false);
      status.writeInt(0);
      ch.sendReply(status);
      server.closeChannel(channel);
    }
    public void onChannelDataIn(String id, String channel, byte[] data) {}
    public void onChannelReadyToSend(String id, String channel) {}
    public void onChannelEof(String id, String channel) {}
    public void onChannelClosed(String id, String channel) {}
    public void onSshStatus(String id, String message) {}
    public void onLog(String id, int level, String message, String type) {}
    public void onError(String id, int code, String description) {
      errors.add(code + " " + description);
    }
    public void onDisconnected(String id, int code, String description) {}
  }

  static String run(String... command) throws Exception {
    return exec(List.of(command));
  }

  /** Runs a tool; the result is its exit code, stdout and stderr, one per line block. */
  static String exec(List<String> command) throws Exception {
    Path out = dir.resolve("out"), err = dir.resolve("err");
    Process process = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
    boolean ended = process.waitFor(30, TimeUnit.SECONDS);
    process.destroyForcibly().waitFor();
    return (ended ? process.exitValue() : "timeout") + "\n" + Files.readString(out) + "\n" + Files.readString(err);
  }

  static String ssh(String auth, String remote, String... options) throws Exception {
    List<String> command = new ArrayList<>(List.of("ssh", "-v", "-F", "/dev/null", "-p", "" + server.getLocalPort(),
        "-o", "StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null", "-o", "IdentitiesOnly=yes"));
    if (auth.equals("publickey")) {
      command.addAll(List.of("-o", "BatchMode=yes", "-i", dir.resolve("user").toString()));
    } else {
      command.addAll(0, List.of("sshpass", "-p", auth));
      command.addAll(List.of("-o", "PubkeyAuthentication=no", "-o", "NumberOfPasswordPrompts=1"));
    }
    command.addAll(List.of("-o", "PreferredAuthentications=" + (auth.equals("publickey") ? auth : "password")));
    command.addAll(List.of(options));
    command.addAll(List.of("test@127.0.0.1", remote));
    return exec(command);
  }

  static String pem(byte[] pkcs8) {
    return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pkcs8) + "\n-----END PRIVATE KEY-----\n";
  }

  @BeforeAll
  static void start() throws Exception {
    dir = Files.createTempDirectory("ssh");
    for (String type : new String[] {"rsa", "ecdsa"}) {
      assertTrue(run("ssh-keygen", "-q", "-t", type, "-m", "PKCS8", "-N", "", "-f", dir.resolve(type).toString()).startsWith("0"));
    }
    assertTrue(run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve("user").toString()).startsWith("0"));
    userKey = Files.readString(dir.resolve("user.pub")).split(" ")[1];
    String ed25519 = pem(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate().getEncoded());
    server = new SshServer(new App(), null);
    server.setLocalHost("127.0.0.1");
    server.setLocalPort(0);
    server.setServerCertificate(new PublicKeyHolder(0, Files.readAllBytes(dir.resolve("rsa")), "", "*"));
    server.config("AltSSHCertCount=2");
    server.config("AltSSHCertStore[0]=" + Files.readString(dir.resolve("ecdsa")));
    server.config("AltSSHCertStore[1]=" + ed25519);
    server.config("KerberosSPN=host/spn.example@EXAMPLE");
    server.setServerBanner("Welcome to the test server");
    server.setListening(true);
  }

  @AfterAll
  static void stop() {
    server.setListening(false);
  }

  @Test
  void publicKeyLoginRunsExec() throws Exception {
    String result = ssh("publickey", "echo hi");
    assertTrue(result.startsWith("0\nhi\n"), result + errors);
  }

  @Test
  void passwordLoginRunsExecAndShowsTheBanner() throws Exception {
    String result = ssh("secret", "echo hi");
    assertTrue(result.startsWith("0\nhi\n"), result + errors);
    assertTrue(result.contains("Welcome to the test server"), result);
    assertFalse(result.contains("spn.example"), result);
  }

  @Test
  void dataSentAsTheChannelOpensArrives() throws Exception {
    greeting = "hello\n";
    try {
      String result = ssh("publickey", "echo hi");
      assertTrue(result.startsWith("0\nhello\nhi\n"), result + errors);
    } finally {
      greeting = "";
    }
  }

  @Test
  void wrongPasswordIsRefused() throws Exception {
    String result = ssh("wrong", "echo hi");
    assertNotEquals("0", result.split("\n")[0], result);
    assertFalse(result.contains("\nhi\n"), result);
    assertTrue(result.contains("Authentications that can continue: password,publickey"), result);
  }

  @Test
  void outputBeyondTheWindowArrivesBeforeTheClose() throws Exception {
    String result = ssh("publickey", "count 400000", "-o", "RekeyLimit=256K", "-o", "Compression=yes");
    assertTrue(result.startsWith(run("seq", "400000").trim() + "\n\n"), result.length() + " " + errors);
  }

  @ParameterizedTest
  @CsvSource({
      "diffie-hellman-group14-sha256, rsa-sha2-256, aes128-ctr, hmac-sha2-256, no, none",
      "curve25519-sha256, ssh-ed25519, aes256-gcm@openssh.com, hmac-sha2-256, yes, zlib@openssh.com",
      "ecdh-sha2-nistp256, ecdsa-sha2-nistp256, chacha20-poly1305@openssh.com, hmac-sha2-256, no, none",
      "diffie-hellman-group-exchange-sha256, rsa-sha2-512, aes256-ctr, hmac-sha2-256-etm@openssh.com, yes, zlib@openssh.com"})
  void negotiatesWithOpenSsh(String kex, String hostKey, String cipher, String mac, String compress, String zip)
      throws Exception {
    exponentSigns.clear();
    String result = ssh("publickey", "echo hi", "-o", "KexAlgorithms=" + kex, "-o", "HostKeyAlgorithms=" + hostKey, "-o",
        "Ciphers=" + cipher, "-o", "MACs=" + mac, "-o", "Compression=" + compress);
    assertTrue(result.startsWith("0\nhi\n"), result + errors);
    assertTrue(result.contains("kex: algorithm: " + kex) && result.contains("kex: host key algorithm: " + hostKey), result);
    String macName = cipher.contains("@") ? "<implicit>" : mac;
    assertTrue(result.contains("kex: server->client cipher: " + cipher + " MAC: " + macName + " compression: " + zip), result);
    assertEquals(1, exponentSigns.size());
    assertFalse(exponentSigns.contains(-1), "negative DH private exponent");
  }
}
