package oracle.communications.ordermanagement.order.cache.compensation;

/**
 * toString() returns the lowercase xml value ("self", "descendant"), not the constant name.
 */
public enum CompensationWorkItem {
	Self("self"), Descendant("descendant");

	private final String xmlValue;

	CompensationWorkItem(String xmlValue) {
		this.xmlValue = xmlValue;
	}

	/**
	 * Get a xml string value of this compensation work item
	 *
	 * @return xml value
	 */
	public String xmlValue() {
		return xmlValue;
	}

	@Override
	public String toString() {
		return xmlValue();
	}
}
