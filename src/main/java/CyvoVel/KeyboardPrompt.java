package CyvoVel;

/** One prompt of keyboard-interactive authentication (RFC 4256): its text and whether the answer echoes. */
public class KeyboardPrompt {

  private final String prompt;
  /**
   * When false, the answer is not shown as typed, as for a password.
   */
  private final boolean echo;

  public KeyboardPrompt(String prompt, boolean echo) {
    this.prompt = prompt;
    this.echo = echo;
  }

  public String getPrompt() {
    return prompt;
  }

  public boolean isEcho() {
    return echo;
  }
}
