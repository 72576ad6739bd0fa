/*
 * Streams query rows as an Atom XML feed into an inherited buffer and sends that buffer to the
 * response in batches. The first writeRow call writes the XML declaration and the root element.
 * Each row then becomes one element entry, and the buffer is sent after every 151 rows. endWrite
 * closes the root only if it was opened, sets status 204 when no columns are selected, and sends
 * what is left. headerWritten and entryCount carry this state between calls and headerWritten is
 * never reset, so one instance serves one result.
 */
package CyvoVel;

import java.util.Vector;

public class AtomXmlWriter extends XmlResultWriter
  {
  protected boolean headerWritten;
  protected int entryCount;

  public AtomXmlWriter()
    {
    headerWritten = false;
    this.entryCount = 0;
    }

  @Override
  public void endWrite(ResponseStream out) throws CatalogException
    {
    // An empty result leaves headerWritten false, so no closing tag is written without a matching
    // root.
    if (this.headerWritten) writeFooter();
    	// 204 when no columns are selected
    	if (selection == null || selection.columns.size() <= 0)
      setResultCode(204);
    this.writeBuffer(out);
    }

  @Override
  public void writeRow(ResponseStream out, ParameterRecord rs)
    throws CatalogException
    {
    if (!this.headerWritten) {
      writeHeader();
      this.headerWritten = true;
    }
    writeElement(rs);

    // The counter reaches 151 on the 151st row since the last send, which triggers the send; it
    // then restarts from zero.
    this.entryCount += 1;
    if (this.entryCount > 150)
      {
      this.writeBuffer(out);
      this.entryCount = 0;
      }
    }

  protected void writeHeader()
    {
    this.buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    this.buffer.append("<" + this.entityName + " xmlns=\"" + "http://www.w3.org/2005/Atom" + "\" ");
    this.buffer.append("xmlns:m=\"" + getMetadataNamespace() + "\" >\r\n");
    }

  protected void writeElement(ParameterRecord rs)
    throws CatalogException
    {
    // For namespace NS and entity Orders the type attribute reads "NS.OrdersOutput".
    String elmName = "\"" + this.namespaceName + "." + this.entityName + "Output" + "\"";
    this.buffer.append(this.indent + "<element m:type=" + elmName + ">\r\n");

    	if (selectsAllColumns(selection)) {
      // An all-columns selection takes every name the row reports; names ending in @type are
      // skipped below, and a null value becomes an empty element marked m:null="true".
      Vector allCols = new Vector(java.util.Arrays.asList(rs.findNames("*")));
      int colCount = 0;
      for (int j = 0; j < allCols.size(); j++) {
        String colName = (String)allCols.get(j);
        if (!colName.endsWith("@type")) {
          String value = rs.get(colName);
          if (value != null) {
            this.buffer.append(this.innerIndent + "<" + colName + ">");
            this.buffer.append(escapeXmlText(value));
            this.buffer.append("</" + colName + ">\r\n");
          }
          else {
            this.buffer.append(this.innerIndent + "<" + colName + " m:null=\"true\"/>\r\n");
          }
          colCount++;
        }
      }
    }
    else {
      for (int i = 0; i < selection.columns.size(); i++) {
        OutputColumn c = selection.columns.get(i);
        String cname = c.name;
        String value = rs.get(cname);
        if (value != null) {
          this.buffer.append(this.innerIndent + "<" + cname + ">");
          this.buffer.append(escapeXmlText(value));
          this.buffer.append("</" + cname + ">\r\n");
        }
        else {
          this.buffer.append(this.innerIndent + "<" + cname + " m:null=\"true\"/>\r\n");
        }
      }
    }
    this.buffer.append(this.indent + "</element>\r\n");
  }

  /**
   * Replaces the five XML special characters with entities, e.g. a<b & c becomes a&lt;b &amp; c;
   * every other character passes through.
   */
  private static String escapeXmlText(String value)
    {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      switch (ch) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
    }

  protected void writeFooter()
    {
    this.buffer.append("</" + this.entityName + ">");
    }

  /**
   * Leaves the status alone when there is no current execution context or the response already
   * carries a code of 400 or more.
   */
  protected void setResultCode(int result_code)
    {
    ExecutionContext msg = RequestContextHolder.current();
    	if ((msg != null) && msg.getResponse().getStatusCode() < 400)
      msg.getResponse().setStatusCode(result_code);
    }
}
