package CyvoVel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatterTest {

  @Test
  void formattersTurnTheAttributeValue() throws Exception {
    ExpressionEvaluator mailto = new MailtoFunction();
    // The subject is HTML-escaped: '&' becomes "&amp;".
    assertEquals("<a href=\"mailto:x@y?subject=Hi &amp; bye\">Mail</a>", mailto.evaluate("Mail", new String[] { "x@y", "Hi & bye" }));
    assertTrue(mailto.getExpression().contains("[rss:attr | mailto(email[, subject])]"));
    // The email argument is required.
    assertThrows(CatalogException.class, () -> mailto.evaluate("Mail", new String[0]));
    assertEquals("3.14", new RoundAttributeFormatter().evaluate("3.14159", new String[] { "2" }));
    ExpressionEvaluator wrap = new WordWrapFunction();
    // a break right after a line that fits keeps the line whole
    assertEquals("ab cd|efgh", wrap.evaluate("ab cd efgh", new String[] { "5", "|" }));
    // With width 10, "The quick" is 9 characters, and adding " brown" would make 15.
    assertEquals("The quick|brown fox", wrap.evaluate("The quick brown fox", new String[] { "10", "|" }));
    // The third argument "true" splits words longer than the width: the 14-character
    // "woooooooooord." becomes 8 plus 6.
    assertEquals("A very|long|wooooooo|ooord.", wrap.evaluate("A very long woooooooooord.", new String[] { "8", "|", "true" }));
  }

  @Test
  void importFindsTheLibraryAndChecksItsAttributes(@TempDir Path dir) throws Exception {
    Files.createFile(dir.resolve("tools.jar"));
    // tools.jar sits in the element's directory, while the context's directory does not exist.
    // "[name]" becomes "tools" from the item.
    DirectiveElement element = new DirectiveElement("rsb:import", new ScriptConfig(dir.toString()), "lib.rsb:3");
    element.addAttribute("lib", "[name]");
    element.addAttribute("ns", "urn:tools");
    ParameterRecord item = new ParameterRecord();
    item.set("name", "tools");
    ProcessingContext ctx = new ProcessingContext(new ScriptConfig(dir.resolve("none").toString()), item);
    new ImportDirective(element).process(ctx);
    assertArrayEquals(new String[] { dir.resolve("tools.jar").toString(), "urn:tools", null }, ctx.getLoader().getLibraries().get(0));

    DirectiveElement bad = new DirectiveElement("import", new ScriptConfig(dir.toString()), "lib.rsb:4");
    bad.addAttribute("lib", "tools");
    bad.addAttribute("prefix", "t");
    // The prefix-without-ns check runs in the constructor, and the message carries the element's
    // location.
    DirectiveException e = assertThrows(DirectiveException.class, () -> new ImportDirective(bad));
    assertEquals("import: Attribute 'ns' must be specified with the 'prefix' attribute in import. (at lib.rsb:4)", e.getMessage());
  }
}
