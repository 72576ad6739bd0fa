/*
 * Rounds an attribute value to a number of decimal places. getExpression returns the descriptor
 * markup naming the formatter and its one optional integer parameter. evaluate does the rounding,
 * defaulting to 2 places.
 */
package CyvoVel;

public class RoundAttributeFormatter extends FormatterBase implements ExpressionEvaluator {
	@Override
	public String getExpression() {
		return new StringBuilder()
				.append("<rsb:info title='[rss:attr | ")
				.append(PlatformUtils.getFormatterName(this))
				.append("([integer_value])]' desc='Returns the numeric attribute value rounded to the number of decimal places specified by the parameter.'>")
				.append("<ns prefix=Math             name=http://formatters.example/formatters/math />")
				.append("<input name='value' desc='The optional number of decimal places. Default is 2.' default='2' />")
				.append("<output desc='Result of rounding the attribute value to the specified number of decimal places.'/>")
				.append("</rsb:info>").toString();
	}

	@Override
	public String evaluate(String fieldValue, String[] args)
			throws CatalogException {

		// The default of 2 applies when no argument is given, and parseInt falls back to 2 for an
		// argument it cannot read.
		int places = 2;
		if (args != null && args.length > 0) {
			places = PlatformUtils.parseInt(args[0], 2);
		}

		// Scales, rounds to a long and scales back: "3.14159" with 2 places is 314.159, rounded to
		// 314, divided by 100 gives 3.14; a value that cannot be read as a number counts as 0.0.
		return PlatformUtils.formatDouble(Math.round(PlatformUtils.toDouble(fieldValue, 0.0)
				* Math.pow(10, places)) / Math.pow(10, places));
	}
}
