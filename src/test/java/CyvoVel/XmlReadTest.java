package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlReadTest {

  @Test
  void collectorPicksValuesByPathFromParseEvents() {
    XmlValueCollector collector = new XmlValueCollector();
    // The path matches by local name: the prefixed and the unprefixed item both count, and the
    // next test shows case does not matter.
    collector.addCollectPath("/list/item");
    assertTrue(collector.parseXml("<?xml version=\"1.0\"?><!DOCTYPE list [<!ENTITY co \"ACME\">]>"
        + "<p:list xmlns:p=\"urn:p\"><p:item>one &co;</p:item><skip>x</skip><item a=\"1\">two</item></p:list>"));
    assertEquals(2, collector.countValues("/list/item"));
    assertEquals("one ACME", collector.getFirstValue("/list/item"));
    assertEquals("two", collector.getValue("/list/item", 1));
    // A path never registered gives null, not an empty list.
    assertNull(collector.getValues("/list/skip"));
  }

  @Test
  void collectorKeepsAChildsTextInTheRegisteredValue() {
    XmlValueCollector collector = new XmlValueCollector();
    collector.addCollectPath("/list/item");
    collector.parseXml("<List><Item>one <b>two</b> three</Item></List>");
    assertEquals("one two three", collector.getFirstValue("/list/item"));
  }

  @Test
  void elementsKnowWhereTheyStandInTheText() {
    // Offsets count chars: the surrogate pair counts two, the '>' inside an attribute value must
    // not end the tag, and CR LF is kept.
    String xml = "<r>\r\n<p:a xmlns:p='urn:p' k=\"v>\">t\uD83D\uDE00\r\n</p:a>\n<b/></r>";
    XmlDocument doc = new XmlDocument(null, null);
    doc.parse(xml);
    XmlElement a = doc.root.findChild("a");
    assertEquals("<p:a xmlns:p='urn:p' k=\"v>\">t\uD83D\uDE00\r\n</p:a>", xml.substring(a.startOffset, a.endOffset));
    XmlElement b = doc.root.getChild(1);
    assertEquals("<b/>", xml.substring(b.startOffset, b.endOffset));
    // The root's span covers the whole text.
    assertEquals(xml, xml.substring(doc.root.startOffset, doc.root.endOffset));
  }

  @Test
  void loadsAFileWhosePathHasASpace(@TempDir Path dir) throws Exception {
    // A space in the path must still load.
    Path file = Files.writeString(dir.resolve("my doc.xml"), "<r><a>1</a></r>");
    XmlDocument doc = new XmlDocument(null, null);
    doc.load(file.toString());
    assertEquals("1", doc.root.findChild("a").getText());
  }
}
