package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import box.BoxStandIn;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BoxFileClient against the Box API stand-in (stubs/box). */
class BoxFileClientTest {

	private static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port. client() reads the chosen port back from the
		// server address.
		server = BoxStandIn.start(0);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static BoxFileClient client() {
		BoxFileClient box = new BoxFileClient(null, null);
		String host = "http://127.0.0.1:" + server.getAddress().getPort();
		box.config("BaseURL=" + host + "/2.0");
		box.config("UploadBaseURL=" + host + "/api/2.0");
		box.config("Authorization=Bearer any-token");
		return box;
	}

	private static String upload(BoxFileClient box, String name, String folder, String text) {
		// uploadFile takes its content from the request body, so the body must be set right before
		// the call.
		box.setRequestBody(text.getBytes(StandardCharsets.UTF_8));
		return box.uploadFile(name, folder);
	}

	private static ResourceInfo resource(BoxFileClient box, int index) {
		return (ResourceInfo) box.getResources().get(index);
	}

	@Test
	void readsAccountInfo() {
		BoxFileClient box = client();
		box.fetchAccount();
		assertEquals("user@example.com", box.getAccount().getLogin());
		assertEquals(2, box.getAccount().getRole());
		// 5368709120 is 5 × 1024³, which is 5 GiB.
		assertEquals("5368709120", box.config("AccountMaxFileSize"));
	}

	@Test
	void uploadsListsAndDownloadsAFile() {
		BoxFileClient box = client();
		String folder = box.createFolder("Reports", "");
		// Folder ids start with "d:", while file ids look like "f:…" (see
		// missingItemGivesTheServerErrorCode).
		assertTrue(folder.startsWith("d:"));
		String file = upload(box, "q1.txt", folder, "first quarter\n");
		box.listResources(folder);
		assertEquals(1, box.getResources().size());
		assertEquals(file, resource(box, 0).getId());
		assertEquals("q1.txt", resource(box, 0).getName());
		// "first quarter" is 13 characters, plus the newline that makes 14 bytes.
		assertEquals(14, resource(box, 0).getSize());
		// Empty the body first so the assertion below sees only the downloaded bytes.
		box.setRequestBody(new byte[0]);
		box.downloadFile(file);
		assertEquals("first quarter\n", new String(box.getRequestBody(), StandardCharsets.UTF_8));
	}

	@Test
	void chunkedUploadIsCommittedAndDownloadedBack(@TempDir Path dir) throws Exception {
		BoxFileClient box = client();
		// Two full parts plus 12345 bytes makes the last chunk shorter than PART_SIZE. The fixed
		// seed keeps the data the same on every run.
		byte[] data = new byte[BoxStandIn.PART_SIZE * 2 + 12345];
		new Random(7).nextBytes(data);
		Path local = dir.resolve("big.bin");
		Files.write(local, data);
		box.config("ChunkedUploads=true");
		box.config("LocalFile=" + local);
		String file = box.uploadFile("big.bin", box.createFolder("Chunked", ""));
		// With LocalFile cleared, the download is read back through getRequestBody.
		box.config("LocalFile=");
		box.downloadFile(file);
		assertArrayEquals(data, box.getRequestBody());
	}

	@Test
	void movesCopiesRenamesDeletesAndRestores() {
		BoxFileClient box = client();
		String a = box.createFolder("Moves A", "");
		String b = box.createFolder("Moves B", "");
		String file = upload(box, "plan.txt", a, "plan");
		box.moveResource(file, b, "");
		String copy = box.copyResource(file, a, "plan copy.txt");
		box.moveResource(copy, a, "renamed.txt");
		box.listResources(a);
		// The original was moved to b, so the renamed copy is the only entry left in a.
		assertEquals("renamed.txt", resource(box, 0).getName());
		box.listResources(b);
		box.deleteResource(file);
		box.listResources(b);
		assertEquals(0, box.getResources().size());
		// A trashed item can still be fetched by id, and it fills slot 0 of the resource list.
		box.fetchResource(file);
		assertTrue(resource(box, 0).isTrashed());
		// With an empty folder and name, the item goes back to where it was, which is folder b.
		box.restoreResource(file, "", "");
		box.listResources(b);
		assertEquals(file, resource(box, 0).getId());
		assertFalse(resource(box, 0).isTrashed());
	}

	@Test
	void createsASharedLink() {
		BoxFileClient box = client();
		String file = upload(box, "shared.txt", box.createFolder("Links", ""), "share me");
		String url = box.createSharedLink(file);
		assertTrue(url.startsWith("https://app.box.com/s/"), url);
		box.fetchResource(file);
		assertEquals(url, resource(box, 0).getSharedLinkUrl());
		// Indexed config values report flags as the string "True".
		assertEquals("True", box.config("ResourceSharedLinkCanDownload[0]"));
	}

	@Test
	void setsAndReadsMetadata() {
		BoxFileClient box = client();
		String file = upload(box, "meta.txt", box.createFolder("Meta", ""), "m");
		MetadataEntry entry = new MetadataEntry();
		entry.setParentId(file);
		entry.setScope("global");
		entry.setTemplate("properties");
		entry.setName("project");
		entry.setValue("apollo");
		entry.setOperation(1);
		box.getMetadataOps().add(entry);
		box.createMetadata(file, "", "");
		box.listMetadata(file, "", "");
		entry = (MetadataEntry) box.getMetadataOps().get(0);
		assertEquals(file + " project apollo", entry.getParentId() + " " + entry.getName() + " " + entry.getValue());
		entry.setValue("gemini");
		entry.setOperation(2);
		box.updateMetadata(file, "", "");
		box.listMetadata(file, "global", "properties");
		assertEquals("gemini", ((MetadataEntry) box.getMetadataOps().get(0)).getValue());
	}

	@Test
	void missingItemGivesTheServerErrorCode() {
		ComponentException e = assertThrows(ComponentException.class, () -> client().fetchResource("f:999999"));
		// 600 is the code for an error the server reported. The message carries the server's error
		// code in brackets.
		assertEquals(600, e.getCode());
		assertTrue(e.getMessage().startsWith("Server Error [not_found]"), e.getMessage());
	}

	@Test
	void downloadKeepsTheCallersHeaders() {
		BoxFileClient box = client();
		String file = upload(box, "h.txt", box.createFolder("Headers", ""), "0123456789");
		// The download must leave headers set by the caller unchanged.
		box.setHeaders("X-Trace: 42\r\n");
		box.downloadFile(file);
		assertEquals("X-Trace: 42\r\n", box.getHeaders());
	}
}
