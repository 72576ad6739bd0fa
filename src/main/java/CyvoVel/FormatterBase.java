package CyvoVel;

/**
 * A formatter of the script language: [attr | name(parameters)] gives the attribute's value as
 * the formatter turns it with its parameters. Its name is PlatformUtils.getFormatterName.
 */
public abstract class FormatterBase implements ExpressionEvaluator {
}
