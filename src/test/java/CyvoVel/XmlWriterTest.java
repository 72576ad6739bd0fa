package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlWriterTest {

  /**
   * Runs twice in one test, so the writer must accept a full document again after endDocument. The
   * second run goes to the file set in between.
   */
  private static void writeDocument(XmlWriter w) {
    w.writeXmlDeclaration("1.0", true, false);
    w.startElement("feed", "urn:a");
    w.writeAttribute("xmlns:p", "", "urn:p");
    w.startElement("p:item", "urn:p");
    w.writeAttribute("id", "", "1 \"q\"");
    w.writeText("a < b & c");
    w.endElement();
    w.startElement("note", "urn:a");
    // p is bound on the root; the child may bind it again for itself.
    w.writeAttribute("p:kind", "urn:other", "x");
    w.writeCdata("<raw>");
    w.endElement();
    w.writeComment("end");
    w.endDocument();
  }

  @Test
  void writesNestedNamespacedXmlToBufferAndFile(@TempDir Path dir) throws Exception {
    // Built with nulls, the writer keeps its output in memory for getResult.
    XmlWriter w = new XmlWriter(null, null);
    writeDocument(w);
    String xml = new String(w.getResult(), StandardCharsets.UTF_8);
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<feed xmlns=\"urn:a\" xmlns:p=\"urn:p\">\r\n"
        + "\t<p:item id=\"1 &quot;q&quot;\">a &lt; b &amp; c</p:item>\r\n"
        + "\t<note p:kind=\"x\" xmlns:p=\"urn:other\"><![CDATA[<raw>]]></note>\r\n\t<!-- end -->\r\n</feed>", xml);

    File file = dir.resolve("out.xml").toFile();
    // After setFilePath the same calls must give the file exactly the bytes the buffer held.
    w.setFilePath(file.getPath());
    writeDocument(w);
    assertEquals(xml, Files.readString(file.toPath()));
    // xmllint must be on the PATH. A nonzero exit fails the test, with the tool's output as the
    // message.
    Process lint = new ProcessBuilder("xmllint", "--noout", file.getPath()).redirectErrorStream(true).start();
    String lintOutput = new String(lint.getInputStream().readAllBytes());
    assertEquals(0, lint.waitFor(), lintOutput);
  }

  @Test
  void refusesEndTagWithNoOpenElementAndPrefixRemappedOnOneElement() {
    XmlWriter w = new XmlWriter(null, null);
    ComponentException e = assertThrows(ComponentException.class, w::endElement);
    assertEquals(401, e.getCode());

    w.startElement("p:a", "urn:p");
    // Unlike the child above, the element that uses p in its own name may not map p to another
    // URI. It is refused with code 401.
    e = assertThrows(ComponentException.class, () -> w.writeAttribute("p:b", "urn:q", "v"));
    assertEquals(401, e.getCode());
  }

  @Test
  void configReadsAndSetsTheQuoteChar() {
    XmlWriter w = new XmlWriter(null, null);
    // "name=value" sets a setting, and the name alone reads it back.
    w.config("QuoteChar='");
    assertEquals("'", w.config("QuoteChar"));
    w.startElement("a", "");
    w.writeAttribute("b", "", "c");
    w.endDocument();
    // An element with no content is closed as " />".
    assertEquals("<a b='c' />", new String(w.getResult(), StandardCharsets.UTF_8));
    assertEquals(201, assertThrows(ComponentException.class, () -> w.config("NoSuchSetting")).getCode());
  }
}
