/*
 * Output sink with begin, finish and close calls alongside raw byte, boolean, number, text and XML
 * element writes, plus a flag setter named for attribute mode.
 */
package CyvoVel;

import java.io.IOException;

interface EventWriter
{
  void begin() throws ComponentException, IOException;
  void close() throws IOException;
  void finish() throws ComponentException, IOException;
  void setFlag(boolean attributeMode);
  void write(byte[] value, int offset, int length) throws IOException;
  void writeBoolean(boolean b) throws IOException;
  void writeElement(XmlWriteable node) throws IOException, ComponentException;
  void writeInt(int i);
  void writeLong(long l);
  void writeText(String text);
  
}
