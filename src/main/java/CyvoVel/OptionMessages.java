/*
 * Holds fixed message texts for option errors; two carry a {0} slot for the option concerned.
 */
package CyvoVel;

class OptionMessages {

	static String longOptionMissing =
		"The long option is missing.";

	static String longOrShortOptionMissing =
		"Either the long or short option is missing.";

	static String unrecognizedOption =
		"Unrecognized option: {0}.";

	static String missingOptionArgument =
		"Missing argument for option: {0}.";
}
