/*
 * Declares two callbacks: one takes a buffer and text, another a response string with bytes.
 */
package CyvoVel;

interface ResponseHandler {
  public boolean appendTo(StringBuffer str, String chars);
  public void onPacket(String response, byte[] data);
}
