/*
 * getExpression returns fixed descriptor text that names the formatter and its email input and
 * optional subject input. evaluate builds an HTML anchor whose href is mailto: plus the first
 * parameter, with ?subject= and the second parameter appended when there is one; the attribute
 * value becomes the link text. Example: value Write, parameters sales and Q&A give <a
 * href="mailto:sales?subject=Q&amp;A">Write</a>.
 */
package CyvoVel;

/**
 * Creates a mailto link based on the email address.
 */
public class MailtoFunction
        extends FormatterBase
        implements ExpressionEvaluator
{
  @Override
  public String getExpression()
  {
    StringBuilder mailto = new StringBuilder();

    mailto.append("<rsb:info title='[rss:attr | ");
    mailto.append(PlatformUtils.getFormatterName(this));
    mailto.append("(email[, subject])]' desc='Creates a mail-to link to the email address specified by the parameter. The text represented by the attribute value is displayed as a hyperlink.'>");
    mailto.append("<ns prefix=HTML             name=http://www.formatters.example/formatters/html />");
    mailto.append("<input name='email' desc='The email address of the recipient.' required='true' />");
    mailto.append("<input name='subject' desc='The optional default subject to use for the email.' />");
    mailto.append("<output desc='The text represented by the attribute value displayed as a hyperlink.' />");
    mailto.append("</rsb:info>");

    return mailto.toString();
  }

  @Override
  public String evaluate(String value, String[] parms)
          throws CatalogException
  {
    // An empty parameter array is rejected, because the first parameter supplies the address.
    if (parms.length < 1)
    {
      throw new CatalogException(PlatformUtils.getFormatterName(this),
              "You must set at least one parameter.");
    }

    if (parms.length > 1)
    {
      return "<a href=\"mailto:" + escapeHtml(parms[0]) + "?subject=" + escapeHtml(parms[1]) + "\">" + escapeHtml(value) + "</a>";
    }

    return "<a href=\"mailto:" + escapeHtml(parms[0]) + "\">" + escapeHtml(value) + "</a>";
  }

  /**
   * Replaces &, <, >, double and single quotes with entities, so each value stays inside the
   * double-quoted href or the element text. Every other character is copied unchanged.
   */
  private static String escapeHtml(String text)
  {
    if (text == null)
    {
      // Concatenating this null into the anchor prints the text null, so a null value shows as
      // null in the link.
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
