package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AtomTest {

  private static final String ATOM = "http://www.w3.org/2005/Atom";

  private static AtomFeed read(String xml) {
    XmlDocument doc = new XmlDocument(null, null);
    doc.parse(xml);
    AtomFeed feed = new AtomFeed();
    feed.setRoot(doc.root);
    return feed;
  }

  @Test
  void buildsFeedWithTwoEntriesAndParsesItBack() {
    AtomFeed feed = new AtomFeed();
    feed.setTitle("News & more");
    feed.setLinkHref("http://127.0.0.1/feed?a=1&b=2");
    feed.setValue("entry[1]/title", "Q&A <live>");
    feed.setValue("entry[2]/title", "Second");
    feed.setValue("entry[2]/author/name", "Smith & Sons");
    // writeTo gives the feed's children; the caller writes the feed element around them. A parsed feed is written back too.
    AtomFeed back = feed;
    for (int i = 0; i < 2; i++) {
      ByteBuffer buffer = new ByteBuffer();
      back.writeTo(buffer);
      back = read("<feed xmlns=\"" + ATOM + "\">" + buffer + "\r\n</feed>");
    }
    assertEquals("News & more", back.getTitle());
    assertEquals(0, back.getTitleType());
    assertEquals("http://127.0.0.1/feed?a=1&b=2", back.getLinkHref());
    assertEquals("Q&A <live>", back.getValue("entry[1]/title"));
    assertEquals("Smith & Sons", back.getValue("entry[2]/author/name"));
  }

  @Test
  void aClonedFeedOrEntryIsEditedApartFromItsOriginal() throws Exception {
    AtomFeed feed = read("<feed xmlns=\"" + ATOM + "\"><title>One</title><link href=\"http://127.0.0.1/a\"/></feed>");
    AtomFeed copy = (AtomFeed) feed.clone();
    copy.setTitle("Two");
    copy.setLinkHref("http://127.0.0.1/b");
    assertEquals("One http://127.0.0.1/a", feed.getTitle() + " " + feed.getLinkHref());
    assertEquals("Two http://127.0.0.1/b", copy.getTitle() + " " + copy.getLinkHref());
    AtomEntry entry = new AtomEntry("One");
    ((AtomEntry) entry.clone()).setTitle("Two");
    assertEquals("One", entry.getTitle());
  }

  @Test
  void readsFeedGivenAsText() {
    AtomFeed feed = read("<?xml version=\"1.0\"?>\n<a:feed xmlns:a=\"" + ATOM + "\">\n"
        + " <a:title type=\"html\">&lt;b&gt;T&lt;/b&gt;</a:title>\n"
        + " <a:link rel=\"alternate\" href=\"http://127.0.0.1/a\"/>\n"
        + " <a:link rel=\"self\" href=\"http://127.0.0.1/s\"/>\n"
        + " <a:entry><a:title>One</a:title></a:entry>\n"
        + " <a:entry><a:title>Two</a:title><a:updated>2024-01-02T03:04:05Z</a:updated></a:entry>\n</a:feed>");
    assertEquals("<b>T</b>", feed.getTitle());
    assertEquals(1, feed.getTitleType());
    assertEquals("http://127.0.0.1/a", feed.getLinkHref());
    assertEquals("http://127.0.0.1/s", feed.getValue("link[@rel='self']@href"));

    XmlElement second = feed.getRoot().findChild("entry[2]");
    AtomEntry entry = new AtomEntry(second, feed.getRoot(), 4, "");
    assertEquals("Two", entry.getTitle());
    assertEquals("2024-01-02T03:04:05Z", entry.getUpdated());
  }

  @Test
  void entryRoundTripKeepsFieldsAndNamespace() {
    AtomEntry entry = new AtomEntry("Title", "<p>Body</p>", "http://127.0.0.1/e?a=1&b=2");
    entry.setContentType(2);
    entry.setAuthorName("Smith & Sons");
    String xml = entry.getContentXml();

    AtomEntry back = new AtomEntry();
    back.parseXml(xml);
    assertEquals("Title", back.getTitle());
    assertEquals("Smith & Sons", back.getAuthorName());
    assertEquals("http://127.0.0.1/e?a=1&b=2", back.getLinkHref());
    assertEquals(2, back.getContentType());
    // Elements added after the parse stand in the namespace of the parsed ones.
    back.setCategoryTerm("t");
    assertEquals(ATOM, back.getRoot().getNamespace());
    assertEquals(ATOM, back.getRoot().findChild("category").getNamespace());
  }

  @Test
  void malformedXmlIsRefused() {
    ComponentException e = assertThrows(ComponentException.class, () -> new AtomEntry().parseXml("<entry><title>x</entry>"));
    assertEquals(101, e.getCode());
  }

  private static ParameterRecord row(String id, String name) {
    ParameterRecord row = new ParameterRecord();
    row.set("Id", id);
    row.set("Name", name);
    row.set("Name@type", "string");
    return row;
  }

  @Test
  void atomXmlWriterWritesRowsAsAtom() throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    ResponseStream out = new ResponseStream(body);
    AtomXmlWriter w = new AtomXmlWriter();
    w.setResult("Kintone", "Apps", "Id", "Name");
    w.writeRow(out, row("1", "A & <B>"));
    w.writeRow(out, row("2", null));
    w.endWrite(out);
    String xml = body.toString(StandardCharsets.UTF_8);
    String m = XmlResultWriter.METADATA_NAMESPACE;
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Apps xmlns=\"" + ATOM + "\" xmlns:m=\"" + m + "\" >\r\n"
        + "  <element m:type=\"Kintone.AppsOutput\">\r\n    <Id>1</Id>\r\n    <Name>A &amp; &lt;B&gt;</Name>\r\n  </element>\r\n"
        + "  <element m:type=\"Kintone.AppsOutput\">\r\n    <Id>2</Id>\r\n    <Name m:null=\"true\"/>\r\n  </element>\r\n</Apps>", xml);
    Process lint = new ProcessBuilder("xmllint", "--noout", "-").redirectErrorStream(true).start();
    lint.getOutputStream().write(body.toByteArray());
    lint.getOutputStream().close();
    String lintOutput = new String(lint.getInputStream().readAllBytes());
    assertEquals(0, lint.waitFor(), lintOutput);

    // * writes each row's own columns, leaving out the @type ones.
    body.reset();
    w = new AtomXmlWriter();
    w.setResult("Kintone", "Apps", "*");
    w.writeRow(out, row("3", "C"));
    w.endWrite(out);
    assertTrue(body.toString(StandardCharsets.UTF_8).endsWith("\">\r\n    <id>3</id>\r\n    <name>C</name>\r\n  </element>\r\n</Apps>"));

    // No columns selected: nothing is written and the request is answered 204, unless it already failed.
    ExecutionContext context = new ExecutionContext(null, new ParameterRecord());
    context.setResponse(out);
    RequestContextHolder.set(context);
    try {
      body.reset();
      w = new AtomXmlWriter();
      w.setResult("Kintone", "Apps", (String[]) null);
      w.endWrite(out);
      assertEquals(204, out.getStatusCode());
      assertEquals(0, body.size());
      out.setStatusCode(500);
      w.endWrite(out);
      assertEquals(500, out.getStatusCode());
    } finally {
      RequestContextHolder.set(null);
    }
  }
}
