/*
 * Holds a constraint rule's severity and its message XPath expressions, grouped by language.
 * Messages live in an insertion-ordered LinkedMap keyed by the lowercased locale or language
 * string, so Locale en_US and the string "EN_US" share the key "en_us". Builders either replace a
 * language's collection with setMessages or append one parsed XPath at a time with addMessage.
 * getMessages resolves the locale through the inherited getLocalizedValue and returns a read-only
 * view.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.ConstraintRuleDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.apache.commons.collections4.map.LinkedMap;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

public class BaseConstraintRuleDef extends AbstractViewRuleDef implements ConstraintRuleDef {

	int severity = 0;
	
	Map messagesForAllLocales =  null;
	
	public BaseConstraintRuleDef() {
		messagesForAllLocales = new LinkedMap();
	}

	@Override
	public int getSeverity() { return severity; }
	
	@Override
	public Collection getMessages(Locale locale) {
		Collection result = getMessagesModifiable(locale);
		// A locale with no entry yields an empty list rather than null, so callers can iterate
		// without a check.
		if(result == null) return Collections.EMPTY_LIST;
		return Collections.unmodifiableCollection(result);
	}
	
	private Collection getMessagesModifiable(Locale locale) {
		return (Collection) getLocalizedValue(messagesForAllLocales, locale);
	}

	public void setMessages(Locale locale, Collection messages) {
		// Replaces any collection already stored for the language; the given collection itself is
		// stored, so later changes to it show through.
		messagesForAllLocales.put(locale.toString().toLowerCase(), messages);
	}

	public void addMessage(Locale locale, String xpathExpression) throws JaxenException {
		addMessage(locale.toString().toLowerCase(), xpathExpression);
	}
	
	public void addMessage(String language, XPath xpath) {
		Collection localizedMessages = (Collection) messagesForAllLocales.get(language.toLowerCase());
		// The first message for a language creates its list; later ones append in call order.
		if(localizedMessages == null) {
			localizedMessages = new ArrayList();
			messagesForAllLocales.put(language.toLowerCase(), localizedMessages);
		}
		localizedMessages.add(xpath);
	}
	
	public void addMessage(String language, String xpathExpression) throws JaxenException {
	 	// Parsing happens here, so an invalid expression throws before anything is stored.
	 	XPath xpath = new NoNamespaceDOMXPath(xpathExpression);
	 	addMessage(language, xpath);
	}
	
	public void setSeverity(int severity) { this.severity = severity; }
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getName() + " severity["+ getSeverity() +"], expressions["+ getExpressions() +"] ");
		Iterator it = messagesForAllLocales.keySet().iterator();
		while (it.hasNext()) {
			String language = (String) it.next();
			buf.append("messages{language=" + language + "}[" + messagesForAllLocales.get(language) + "]");
		}
		return buf.toString();
	}

}
