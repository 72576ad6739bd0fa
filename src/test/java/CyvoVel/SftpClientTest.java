package CyvoVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SftpClient against Debian's OpenSSH server and its sftp-server (openssh-server,
 * openssh-sftp-server), started here on 127.0.0.1 with a config, host key and authorized key of its
 * own. The local user "sftptest" logs on; it is created with useradd and given its password with
 * chpasswd (as root) when missing.
 */
class SftpClientTest {

  static final String USER = "sftptest";
  static final String PASSWORD = "Sftp-test-21";
  static Path dir;
  static Path files;
  static Process sshd;
  static int port;
  static SftpClient client;
  static Events events;

  static class Events implements SftpEventSink {
    final List<String> seen = new ArrayList<>();
    boolean refuseKey = false;

    public void onConnected(int code, String description) {
      seen.add("connected");
    }
    public void onDisconnected(int code, String description) {
      seen.add("disconnected");
    }
    public void onServerHostKey(String host, int port, String fingerprint) {
      seen.add(fingerprint);
      if (refuseKey) throw new ComponentException(1101, "Host key refused.");
    }
    public void onDirList(String longName, String fileName, boolean isDirectory, long size, String time, boolean link) {}
    public void onStartTransfer(int direction, String local, String remote) {}
    public void onTransfer(int direction, String local, String remote, long bytes, int percent, byte[] data, boolean[] abort) {}
    public void onEndTransfer(int direction, String local, String remote) {
      seen.add("end " + direction);
    }
    public void onError(int code, String message, String local, String remote) {}
  }

  static String run(String input, String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    process.getOutputStream().write(input.getBytes());
    process.getOutputStream().close();
    String out = new String(process.getInputStream().readAllBytes());
    return process.waitFor() + " " + out;
  }

  static SftpClient connect(Events events, boolean withKey) throws Exception {
    SftpClient sftp = new SftpClient(events, null);
    sftp.setUser(USER);
    if (withKey) {
      sftp.setUserKey(new PublicKeyHolder(0, Files.readAllBytes(dir.resolve("user")), "", "*"));
    } else {
      sftp.setPassword(PASSWORD);
    }
    sftp.sshLogon("127.0.0.1", port);
    return sftp;
  }

  @BeforeAll
  static void start() throws Exception {
    dir = Files.createTempDirectory("sftp");
    Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx--x--x"));
    if (!run("", "id", USER).startsWith("0")) {
      assertTrue(run("", "useradd", "-M", "-d", "/nonexistent", "-s", "/bin/sh", USER).startsWith("0"));
    }
    assertTrue(run(USER + ":" + PASSWORD + "\n", "chpasswd").startsWith("0"));
    assertTrue(run("", "ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", dir.resolve("host").toString()).startsWith("0"));
    assertTrue(run("", "ssh-keygen", "-q", "-t", "rsa", "-m", "PKCS8", "-N", "", "-f", dir.resolve("user").toString()).startsWith("0"));
    Files.copy(dir.resolve("user.pub"), dir.resolve("authorized_keys"));
    files = Files.createDirectory(dir.resolve("files"));
    assertTrue(run("", "chown", USER, files.toString()).startsWith("0"));
    Files.writeString(dir.resolve("sshd_config"), String.join("\n", "ListenAddress 127.0.0.1",
        "HostKey " + dir.resolve("host"), "PidFile " + dir.resolve("sshd.pid"),
        "AuthorizedKeysFile " + dir.resolve("authorized_keys"), "StrictModes no", "UsePAM no",
        "PasswordAuthentication yes", "KbdInteractiveAuthentication no",
        "Subsystem sftp /usr/lib/openssh/sftp-server", ""));
    Files.createDirectories(Path.of("/run/sshd"));
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", dir.resolve("sshd_config").toString(), "-p", "" + port)
        .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
    for (int i = 0; ; i++) {
      try (Socket probe = new Socket("127.0.0.1", port)) {
        break;
      } catch (java.io.IOException e) {
        assertTrue(i < 100 && sshd.isAlive(), "sshd did not start: " + Files.readString(dir.resolve("sshd.log")));
        Thread.sleep(100);
      }
    }
    client = connect(events = new Events(), true);
    client.changeRemotePath(files.toString());
  }

  @AfterAll
  static void stop() throws Exception {
    if (client != null) client.sshLogoff();
    sshd.destroy();
    sshd.waitFor(10, TimeUnit.SECONDS);
  }

  static byte[] randomBytes(int length) {
    byte[] data = new byte[length];
    new Random(length).nextBytes(data);
    return data;
  }

  @Test
  void logsOnWithKeyOrPasswordAndReportsTheHostKey() throws Exception {
    String fingerprint = run("", "ssh-keygen", "-l", "-f", dir.resolve("host.pub").toString()).split(" ")[2];
    for (boolean withKey : new boolean[] {true, false}) {
      Events events = new Events();
      SftpClient sftp = connect(events, withKey);
      assertTrue(sftp.getRemotePath().startsWith("/"), sftp.getRemotePath());
      sftp.sshLogoff();
      assertEquals(List.of(fingerprint, "connected", "disconnected"), events.seen);
    }
    Events refusing = new Events();
    refusing.refuseKey = true;
    assertEquals(1101, assertThrows(ComponentException.class, () -> connect(refusing, true)).getCode());
    assertFalse(refusing.seen.contains("connected"));
  }

  @Test
  void listsADirectory() throws Exception {
    Path listed = Files.createDirectories(files.resolve("listed/sub"));
    Files.write(listed.resolveSibling("one.txt"), randomBytes(10));
    Files.write(listed.resolveSibling("two.bin"), randomBytes(70000));
    client.changeRemotePath("listed");
    client.setRemoteFile("");
    try {
      client.listDirectory();
      List<String> entries = ((List<DirectoryEntry>) client.getDirectoryEntries()).stream()
          .map(e -> e.getFileName() + (e.isDirectory() ? "/" : " " + e.getFileSize())).sorted().collect(Collectors.toList());
      assertEquals(List.of("../", "./", "one.txt 10", "sub/", "two.bin 70000"), entries);
    } finally {
      client.changeRemotePath("..");
    }
  }

  @Test
  void uploadsAFileAndDownloadsItBackByteForByte() throws Exception {
    byte[] data = randomBytes(300000);
    Path local = dir.resolve("up.bin");
    Files.write(local, data);
    client.setLocalFile(local.toString());
    client.setRemoteFile("up.bin");
    events.seen.clear();
    client.upload();
    client.config("AsyncTransfer=false");
    try {
      client.setRemoteFile("up2.bin");
      client.upload();
    } finally {
      client.config("AsyncTransfer=true");
    }
    assertArrayEquals(data, Files.readAllBytes(files.resolve("up.bin")));
    assertArrayEquals(data, Files.readAllBytes(files.resolve("up2.bin")));
    client.setLocalFile(dir.resolve("down.bin").toString());
    client.download();
    assertArrayEquals(data, Files.readAllBytes(dir.resolve("down.bin")));
    // The end of each transfer is reported in its direction: 0 up (async and not), 1 down.
    assertEquals(List.of("end 0", "end 0", "end 1"), events.seen);
  }

  @Test
  void changesToAnAbsolutePathFromASubdirectory() throws Exception {
    Files.createDirectories(files.resolve("absolute"));
    client.changeRemotePath("absolute");
    client.changeRemotePath(files.toString());
    assertEquals(files.toRealPath().toString(), client.getRemotePath().replaceAll("/$", ""));
  }

  @Test
  void resumesADownload() throws Exception {
    byte[] data = randomBytes(100000);
    Files.write(files.resolve("resume.bin"), data);
    Path local = dir.resolve("resume.bin");
    Files.write(local, java.util.Arrays.copyOf(data, 40000));
    client.setLocalFile(local.toString());
    client.setRemoteFile("resume.bin");
    client.setStartByte(40000);
    client.download();
    assertArrayEquals(data, Files.readAllBytes(local));
  }

  @Test
  void renamesDeletesAndMakesAndRemovesDirectories() throws Exception {
    Files.writeString(files.resolve("old.txt"), "text");
    client.setRemoteFile("old.txt");
    client.renameFile("new.txt");
    assertTrue(Files.exists(files.resolve("new.txt")) && !Files.exists(files.resolve("old.txt")));
    client.deleteFile("new.txt");
    assertFalse(Files.exists(files.resolve("new.txt")));
    client.makeDirectory("made/deeper");
    assertTrue(Files.isDirectory(files.resolve("made/deeper")));
    client.removeDirectory("made/deeper");
    client.removeDirectory("made");
    assertFalse(Files.exists(files.resolve("made")));
  }

  @Test
  void readsAttributes() throws Exception {
    Path file = files.resolve("attrs.bin");
    Files.write(file, randomBytes(1234));
    Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r-----"));
    client.setRemoteFile("attrs.bin");
    FileAttributes attributes = client.getFileAttributes();
    assertEquals(1234, attributes.size);
    assertEquals(0640, attributes.permissions & 0777);
    assertEquals(Files.getLastModifiedTime(file).toMillis() / 1000, attributes.modifiedTime / 1000);
    assertFalse(attributes.isDirectory);
  }

  @Test
  void aFileThatDoesNotExistIsAnError() {
    client.setLocalFile(dir.resolve("never.bin").toString());
    client.setRemoteFile("missing.bin");
    ComponentException error = assertThrows(ComponentException.class, client::download);
    assertEquals(1103, error.getCode(), error.getMessage());
    assertTrue(error.getMessage().contains("No such file"), error.getMessage());
  }

  /** Without FXP_STAT the attributes are looked up in a listing: of the directory of the name given. */
  @Test
  void attributesWithoutStatAreThoseOfTheNamedFile() throws Exception {
    Files.createDirectories(files.resolve("nostat"));
    Files.write(files.resolve("nostat/inner.bin"), randomBytes(777));
    client.config("UseFxpStat=false");
    try {
      client.setRemoteFile("nostat/inner.bin");
      assertEquals(777, client.getFileAttributes().size);
    } finally {
      client.config("UseFxpStat=true");
    }
  }
}
