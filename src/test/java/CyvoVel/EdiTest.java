package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EDI schemas from XSD and records files, EDI to XML and back, rules, broken delimiters. */
class EdiTest {

  /**
   * ISA fields are fixed width and space padded, and the '>' before '~' is the component
   * separator. SE01 is 6 because it counts ST, BEG, N1, the two PO1 and SE itself. Each segment
   * ends in "~\n", and the round trips expect those newlines back.
   */
  static final String X12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *230101*1253*U*00401*000000001*0*P*>~\n"
      + "GS*PO*SENDER*RECEIVER*20230101*1253*1*X*004010~\nST*850*0001~\nBEG*00*SA*PO123**20230101~\n"
      + "N1*ST*ACME*92*1234~\nPO1*1*10*EA*9.95**BP*ABC123~\nPO1*2*5*EA*1.50**BP*XYZ789~\nSE*6*0001~\nGE*1*1~\nIEA*1*000000001~\n";
  /**
   * UNA declares ':' component, '+' element, '.' decimal, '?' release, ' ' reserved and '\''
   * terminator. So "ACME?+CO" is read as "ACME+CO". UNT+7 counts UNH through UNT.
   */
  static final String EDIFACT = "UNA:+.? '\nUNB+UNOC:3+SENDER+RECEIVER+230101:1200+1'\nUNH+1+ORDERS:D:96A:UN'\n"
      + "BGM+220+PO123+9'\nDTM+137:20230101:102'\nNAD+BY+5412345000013::9++ACME?+CO'\nLIN+1++4000862141404:SRS'\n"
      + "QTY+21:10'\nUNT+7+1'\nUNZ+1+1'\n";

  /** An X12 850 subset in the annotated XSD form: ST, BEG, a loop of N1 (N103/N104 paired), SE. */
  static TransactionSetDef schema() {
    // root_reference names the element below that is the transaction set's root.
    String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:annotation><xs:appinfo>"
        + "<schemaInfo standard='EDI' root_reference='X12_00401_850' standards_version='00401'/></xs:appinfo></xs:annotation>"
        + "<xs:element name='X12_00401_850'><xs:complexType><xs:sequence>"
        + seg("ST", "", "ST01|ID_3|1", "ST02|AN_9|1")
        + seg("BEG", "", "BEG01|ID_2|1", "BEG02|ID_2|1", "BEG03|AN_60|1")
        + "<xs:element name='N1Loop1' minOccurs='0' maxOccurs='200'><xs:complexType><xs:sequence>"
        + seg("N1", "<xs:annotation><xs:appinfo><recordInfo><Rule qualifier='X12ConditionDesignatorX_Paired'>"
            + "<Subject name='N103'/><Subject name='N104'/></Rule></recordInfo></xs:appinfo></xs:annotation>",
            "N101|ID_2|1", "N102|AN_60|0", "N103|ID_2|0", "N104|AN_60|0")
        + "</xs:sequence></xs:complexType></xs:element>"
        + seg("SE", "", "SE01|N0_10|1", "SE02|AN_9|1") + "</xs:sequence></xs:complexType></xs:element>"
        + type("ID_2", 2, 2) + type("ID_3", 3, 3) + type("AN_9", 4, 9) + type("AN_60", 1, 60) + type("N0_10", 1, 10)
        + "</xs:schema>";
    return new XsdSchemaParser().parseString(xsd);
  }

  /**
   * Each field is "name|type|minOccurs", and the type gets an X12_ prefix, so it must match a
   * type() name. For example, "ST01|ID_3|1" gives ST01 of type X12_ID_3 with minOccurs 1.
   */
  static String seg(String name, String annotation, String... fields) {
    StringBuilder b = new StringBuilder("<xs:element name='" + name + "'>" + annotation + "<xs:complexType><xs:sequence>");
    for (String f : fields) {
      String[] p = f.split("\\|");
      b.append("<xs:element name='" + p[0] + "' type='X12_" + p[1] + "' minOccurs='" + p[2] + "'/>");
    }
    return b + "</xs:sequence></xs:complexType></xs:element>";
  }

  /**
   * Builds a string type limited to min..max characters, e.g. X12_AN_9 takes 4 to 9.
   */
  static String type(String name, int min, int max) {
    return "<xs:simpleType name='X12_" + name + "'><xs:restriction base='xs:string'><xs:minLength value='" + min
        + "'/><xs:maxLength value='" + max + "'/></xs:restriction></xs:simpleType>";
  }

  @Test
  void recordsFileTranslatesAsTheXsd(@TempDir File dir) throws Exception {
    // The grammar below imports recorddefs from records004010, so this file name must match that
    // import.
    Files.writeString(new File(dir, "records004010.py").toPath(), "from bots.botsconfig import *\nrecorddefs = {\n"
        + "'ST':[['BOTSID','M',3,'AN'],['ST01','M',(3,3),'ID'],['ST02','M',(4,9),'AN']],\n"
        + "'BEG':[['BOTSID','M',3,'AN'],['BEG01','M',(2,2),'ID'],['BEG02','M',(2,2),'ID'],['BEG03','M',(1,60),'AN']],\n"
        + "'N1':[['BOTSID','M',3,'AN'],['N101','M',(2,2),'ID'],['N102','C',(1,60),'AN'],['N103','C',(2,2),'ID'],\n"
        + "      ['N104','C',(1,60),'AN']],  # a comment\n"
        + "'SE':[['BOTSID','M',3,'AN'],['SE01','M',(1,10),'N0'],['SE02','M',(4,9),'AN']],\n}\n");
    File grammar = new File(dir, "850004010.py");
    Files.writeString(grammar.toPath(), "from bots.botsconfig import *\nfrom records004010 import recorddefs\n"
        + "structure = [\n{ID:'ST',MIN:1,MAX:1,LEVEL:[\n  {ID:'BEG',MIN:1,MAX:1},\n  {ID:'N1',MIN:0,MAX:200},\n"
        + "  {ID:'SE',MIN:1,MAX:1},\n  ]}\n]\n");
    EdiTranslator records = new EdiTranslator();
    records.setRecordsFile(grammar.getPath());
    EdiTranslator xsd = new EdiTranslator();
    xsd.setSchema(schema());
    String xml = records.toXml(X12);
    // The records file and the XSD describe the same segments, so the XML must be identical.
    assertEquals(xsd.toXml(X12), xml);
    assertEquals(X12, records.toEdi(xml));
  }

  @Test
  void ediToXml() {
    EdiTranslator translator = new EdiTranslator();
    translator.setSchema(schema());
    XmlDocument x12 = new XmlDocument(null, null);
    x12.parse(translator.toXml(X12));
    // ISA06 keeps its padding spaces.
    assertEquals("SENDER         ", x12.root.findChild("Meta/ISA06").getText());
    // PO1 is not in the schema, yet its elements are still read.
    XmlElement set = x12.root.findChild("FunctionalGroup/TransactionSet/TX-850");
    assertEquals("0001", set.findChild("Meta/ST02").getText());
    assertEquals("PO123", set.findChild("BEG/BEG03").getText());
    assertEquals("1234", set.findChild("N1/N104").getText());
    assertEquals("ABC123", set.findChild("PO1/PO107").getText());

    XmlDocument edifact = new XmlDocument(null, null);
    edifact.parse(new EdiTranslator().toXml(EDIFACT));
    // The UNA characters come back as the Delimiters attribute.
    assertEquals(":+.? '", edifact.root.getAttribute("Delimiters"));
    assertEquals("3", edifact.root.findChild("Meta/UNB01/UNB0102").getText());
    // No schema was set, so the message element is TX-NoSchema.
    XmlElement message = edifact.root.findChild("TransactionSet/TX-NoSchema");
    assertEquals("ORDERS", message.findChild("Meta/UNH02/UNH0201").getText());
    assertEquals("20230101", message.findChild("DTM/DTM01/DTM0102").getText());
    assertEquals("ACME+CO", message.findChild("NAD/NAD04").getText());
  }

  @Test
  void xmlBackToEdiGivesTheInput() {
    EdiTranslator translator = new EdiTranslator();
    translator.setSchema(schema());
    assertEquals(X12, translator.toEdi(translator.toXml(X12)));
    // The trailers are made anew from the counts, not copied.
    String xml = translator.toXml(EDIFACT);
    // UNT is left out of the XML, so toEdi must rebuild it with the count 7.
    assertFalse(xml.contains("UNT"));
    assertEquals(EDIFACT, translator.toEdi(xml));
  }

  @Test
  void pairedRuleReportsTheMissingElement() {
    CompositeNode n1 = schema().findSegment("N1");
    List<String> errors = new ArrayList<>();
    ValidationErrorHandler handler = (code, message, position, name, ref, segmentCode, elementCode, line, column,
        offset) -> errors.add(code + " " + elementCode + " " + message);
    // Only the second text lacks N104, so exactly one error is expected, with code 40.
    for (String text : new String[] { "N1*ST*ACME*92*1234~", "N1*ST*ACME*92~" }) {
      SegmentParser parser = new SegmentParser();
      parser.setDelimiters(new X12Handler().getDelimiters());
      parser.setSchema(n1);
      parser.parse(null, text);
      parser.finish();
      n1.getRules().get(0).validate(parser.getInterchange(), 4, "N1", 1, 1, 0, handler);
    }
    assertEquals(List.of("40 1 Paired rule validation failed. The following elements are missing from this container: N104"),
        errors);
  }

  @Test
  void brokenDelimitersAreRefused() {
    // From ISA02 on the elements are split by '|', not by the '*' after "ISA".
    String broken = X12.substring(0, 4) + X12.substring(4, 106).replace('*', '|') + X12.substring(106);
    // ISA is 106 characters up to and including its '~'. Only the header changes, and GS and later
    // segments keep '*'. The mismatch is refused with code 1102.
    ComponentException e = assertThrows(ComponentException.class, () -> new EdiTranslator().toXml(broken));
    assertEquals(1102, e.getCode());
  }
}
