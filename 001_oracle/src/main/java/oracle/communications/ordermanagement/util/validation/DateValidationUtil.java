package oracle.communications.ordermanagement.util.validation;

import java.text.DateFormat;

import oracle.communications.ordermanagement.util.locale.I18NResources;

/**
 * Date Validation utility methods
 *
 */
public final class DateValidationUtil {

	/**
	 * Default contructor. Utility methods only.
	 */
	private DateValidationUtil() {

	}
	
	/**
	 * Gets a date formatter
	 * @param formatholder
	 * @return DateFormat
	 */
	public static DateFormat getDateFormatter(DateFormatHolder formatholder) {
		// A null holder throws NullPointerException. Both methods pass the holder's pattern and
		// locale unchanged with the same false flag, and differ only in the I18NResources lookup
		// they use.
		return I18NResources.getDateFormat(formatholder.getDateFormat(), false, formatholder.getLocale());
	}
	
	/**
	 * Gets a no map date formatter
	 * @param formatholder
	 * @return DateFormat
	 */
	public static DateFormat getNoMapDateFormatter(DateFormatHolder formatholder) {
		return I18NResources.getNoMapDateFormat(formatholder.getDateFormat(), false, formatholder.getLocale());
	}
}
