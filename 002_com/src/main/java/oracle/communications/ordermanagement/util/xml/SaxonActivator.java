/*
 * Rebuilds license text from an encoded constant once, when the class loads, and hands that same
 * text to three Saxon entry points. Those entry points are a JAXP TransformerFactory attribute, a
 * ProfessionalConfiguration license reader and an s9api Processor configuration property.
 */
package oracle.communications.ordermanagement.util.xml;

import com.saxonica.config.ProfessionalConfiguration;

import java.io.BufferedReader;
import java.io.StringReader;

import javax.xml.transform.TransformerFactory;

import net.sf.saxon.s9api.Processor;

/**
 * Supplies the Saxon OEM license data to Saxon factories, configurations and processors.
 */
public final class SaxonActivator {

	private SaxonActivator() {}

	/**
	 * Used as the key for both the factory attribute and the processor property.
	 */
	private static final String OEM_DATA_PROP = "http://saxonica.com/oem-data";
	private static final String KEY = "k03ba0q0f0q0f0b0v0f03bj0v0kb303bkb900bk0fbk0b0kb3b90bbv0kbk0j00bb030q0a0j0f030a0b0f0k0a0fbkb9bbbf0k000bbfb009bk0v0k03b30k0a0v03bkba00030v0j0k0a0v0f0j0a03bfbkbq0k0003bf0b0f0k0a00bk0a000r093kj9jbjf3w3j3q309zaza30q0a0f0r00jqjf3bb9303w3f3w393bjw3q3f3rbza30q0a0f0r00jqjf3bb93b3f3kjj3aj99zakj933j93w3r0w3d3q3bjf3kjq3ajvj9bzad3w3r0w3d3q3bjf39j$3f33j9bzaf0a0a0a0a9r0kj930j99zaj0a0v0a0a0a039r0$3f3q3kj9309za39r00j93q3kj9309zab0k0rk30a0rk00f0a0k0r0b3939j0j0jqbza0j93qjr039fb09za0j93qjr0f9fb09za0j93qjr0b9fb09za9b9br0w3d3q3bjq3b39bzar3d303wk93$303f3kjd3abw3w39jk3wk93$3$393v303q3r3r0$3q3f3r39bza93$303f3kjdbakrb9bdbr0qjw3f3ajr3d30bzaw3w39jkbak93$3$393v303q3rbr093930jw39303q3$bzaf303q3w3d3vjf309r0kjd30jw39303q3$b";
	/**
	 * Only the static block writes this buffer, and it finishes before any method can read it;
	 * decoding turns two key characters into one, so half the capacity goes unused.
	 */
	private static final StringBuffer OEM_DATA_BUFFER = new StringBuffer(KEY.length());

	static {
		// Decode the key from the end, two characters at a time; each character
		// gives a nibble by its position in the alphabet below.
		String hex = "afk0b93jvqz;$rwd";
		int length = KEY.length();
		// The pair at i and i-1 yields one character, so output is built from the key's end
		// backwards.
		for (int i = length - 1; i >= 0; i -= 2) {
			int nib0 = hex.indexOf(KEY.charAt(i));
			int nib1 = hex.indexOf(KEY.charAt(i - 1));
			// For example, alphabet positions 3 at i and 4 at i-1 give (3 << 4) | 4 = 52.
			int deEncodedChar = (nib0 << 4) | nib1;
			OEM_DATA_BUFFER.append((char) deEncodedChar);
		}
	}

	public static final String getOemData() {
		return OEM_DATA_BUFFER.toString();
	}

	public static final void activate(TransformerFactory theFactory) {
		theFactory.setAttribute(OEM_DATA_PROP, OEM_DATA_BUFFER.toString());
	}

	public static final void activate(ProfessionalConfiguration theConfiguration) {
		// Here the text is fed through a reader instead of being set as a property.
		theConfiguration.supplyLicenseKey(new BufferedReader(new StringReader(OEM_DATA_BUFFER.toString())));
	}

	public static final void activate(Processor theProcessor) {
		theProcessor.setConfigurationProperty(OEM_DATA_PROP, OEM_DATA_BUFFER.toString());
	}
}
