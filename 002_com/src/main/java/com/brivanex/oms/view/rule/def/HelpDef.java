package com.brivanex.oms.view.rule.def;

/**
 * Help content attached to an information rule; equality is used, so implementations compare topic
 * and HTML.
 */
public interface HelpDef {
	
	/** Returns current value of the help topic, which can be empty or null.
	 * @return The help topic.
	 */
	String getHelpTopic();

	/** Returns a current help HTML element.
	 * @return The help HTML.
	 */
	String getHelpHtml();

	public boolean equals(Object obj);

	public int hashCode();
}
