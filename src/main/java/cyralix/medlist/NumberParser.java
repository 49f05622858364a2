/*
 * Turns typed text such as " 2,5 " into 2.5: it trims the text, swaps every comma for a point,
 * then parses.
 */
package cyralix.medlist;

/** Reads a number the user typed, with a point or a comma before the decimals. */
public class NumberParser
{
	/** Throws NumberFormatException when the text is no number. */
	public static double parse(String text) {
		return Double.parseDouble(text.trim().replace(',', '.'));
	}
}
