/*
 * Holds help content for a rule: a topic, an HTML fragment and two flags for automatic rule and
 * type information. Equality and hashing use only the topic and the HTML, so two definitions that
 * differ only in the flags compare equal.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.HelpDef;

public class BaseHelpDef implements HelpDef {
	
	private String helpTopic = null;
	private boolean showRuleInfo = false;
	/**
	 * Type info is on by default and rule info off.
	 */
	private boolean showTypeInfo = true;
	private String helpHtml = "";
	
	public void setShowRuleInfo(final boolean flag) {
		this.showRuleInfo = flag;
	}
	
	public boolean autoHelpRuleInfo() {
		return showRuleInfo;
	}
	
	public void setShowTypeInfo(final boolean flag) {
		this.showTypeInfo = flag;
	}
	
	public boolean autoHelpTypeInfo() {
		return showTypeInfo;
	}
	
	public void setHelpHtml(final String helpHtml) {
		this.helpHtml = helpHtml;
	}
	
	@Override
	public String getHelpHtml() {
		return helpHtml;
	}
	
	public void setHelpTopic(final String helpTopic) {
		this.helpTopic = helpTopic;
	}

	@Override
	public String getHelpTopic() {
		return helpTopic;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// Any HelpDef implementation can be equal to this one; it is compared through its getters.
		if (!(o instanceof HelpDef)) return false;
		
		final HelpDef other = (HelpDef) o;
		
		if ((helpTopic == null ? other.getHelpTopic() == null : helpTopic.equals(other.getHelpTopic())) &&
				(helpHtml == null ? other.getHelpHtml() == null : helpHtml.equals(other.getHelpHtml()))) {
			return true;
		} else return false;
	}

	@Override
	public int hashCode() {
		// With both strings null the hash is 37 * (37 * 17) = 23273.
		int hashCode = 17;
		hashCode = 37 * hashCode + (helpTopic == null ? 0 : helpTopic.hashCode());
		hashCode = 37 * hashCode + (helpHtml == null ? 0 : helpHtml.hashCode());
		
		return hashCode;
	}
	
}
