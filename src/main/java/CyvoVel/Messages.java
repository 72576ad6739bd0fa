package CyvoVel;

/**
 * The driver's user messages. The driver carries no translations, so a message is given as written.
 */
public class Messages {

  public static String translate(String message) {
    // The message comes back unchanged, whatever language it is written in.
    return message;
  }
}
