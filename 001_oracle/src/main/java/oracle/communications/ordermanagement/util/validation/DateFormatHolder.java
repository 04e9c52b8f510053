package oracle.communications.ordermanagement.util.validation;

import java.util.Locale;

/**
 * Holds a date format pattern and the locale it is applied in.
 */
public interface DateFormatHolder {

	/**
	 * @return the SimpleDateFormat pattern
	 */
	String getDateFormat();

	/**
	 * @return the locale of the format
	 */
	Locale getLocale();
}
