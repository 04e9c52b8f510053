/*
 * Supplies an option value string and a locale-dependent description.
 */
package oracle.communications.ordermanagement.model;

import java.util.Locale;

public interface HTMLOptionValue {

	public String getValue();
	public String getDescription(Locale locale);
}
