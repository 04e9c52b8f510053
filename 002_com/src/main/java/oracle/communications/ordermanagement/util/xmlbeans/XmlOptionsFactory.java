package oracle.communications.ordermanagement.util.xmlbeans;

import org.apache.xmlbeans.XmlOptions;

/**
 * This class creates XmlOptions.
 */
public class XmlOptionsFactory {

	/**
	 * Kinds of XmlOptions this factory can create.
	 */
	public enum XMLOptions {
		SYNCRONIZED_DOMAIN, UNSYNCRONIZED_METHODS
	}

	public static XmlOptions getXmlOptions(XMLOptions option) {
		XmlOptions opts = new XmlOptions();
		// A null option throws NullPointerException here. Any constant without a case gets default
		// options.
		switch (option) {
		case SYNCRONIZED_DOMAIN:
			// Copies get their own synchronization domain instead of sharing the source's.
			opts.setCopyUseNewSynchronizationDomain(true);
			break;
		case UNSYNCRONIZED_METHODS:
			opts.setUnsynchronized();
			break;
		}
		return opts;
	}

}
