/*
 * Compares doubles by decimal value and parses decimal text with the default locale's symbols.
 */
package nz.co.norrivio.paymypark.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

public class NumberHelper {

	public static boolean doubleEquals( double d1, double d2 ){
		
		// BigDecimal.valueOf goes through Double.toString, and compareTo ignores scale, so 0.0 and
		// -0.0 are equal while 0.1 + 0.2 and 0.3 are not; NaN throws NumberFormatException.
		return BigDecimal.valueOf( d1 ).compareTo( BigDecimal.valueOf( d2 ) ) == 0;
	}


	public static Double parseDoubleTL( String decimal ) {
		DecimalFormat df = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.getDefault()));

		// Uses the default locale's decimal separator and stops at the first character it cannot
		// use; text with no leading number returns 0.0.
		try { return df.parse( decimal ).doubleValue(); }
		catch (ParseException e) { return 0.0d; }
	}
}
