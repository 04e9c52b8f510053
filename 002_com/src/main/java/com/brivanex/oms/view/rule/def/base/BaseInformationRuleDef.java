/*
 * Stores an information rule's labels, hints and help per language. Each kind sits in its own
 * insertion-ordered LinkedMap keyed by the lowercased language string. Setters parse label and
 * hint text into NoNamespaceDOMXPath at once, while getters resolve a Locale through the inherited
 * getLocalizedValue.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.HelpDef;
import com.brivanex.oms.view.rule.def.InformationRuleDef;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.apache.commons.collections4.map.LinkedMap;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

public class BaseInformationRuleDef extends AbstractViewRuleDef implements InformationRuleDef {

	Map localizedLabels = new LinkedMap();
	Map localizedHints = new LinkedMap();
	Map localizedHelp = new LinkedMap();
	
	@Override
	public XPath getLabel(Locale locale) { return (XPath) getLocalizedValue(localizedLabels, locale); }
	@Override
	public XPath getHint(Locale locale) { return (XPath) getLocalizedValue(localizedHints, locale); }
	@Override
	public HelpDef getHelp(Locale locale) { return (HelpDef) getLocalizedValue(localizedHelp, locale); }
	
	public void setLabelForLanguage(String language, String xpathExpression) throws JaxenException {
	 	// Setting a language again replaces its earlier expression; "DE" and "de" share one key.
	 	localizedLabels.put(language.toLowerCase(), new NoNamespaceDOMXPath(xpathExpression));
	}
	public void setHintForLanguage(String language, String xpathExpression) throws JaxenException {
	 	localizedHints.put(language.toLowerCase(), new NoNamespaceDOMXPath(xpathExpression));
	}
	/**
	 * Help is stored as given; unlike the label and hint setters, nothing is parsed here.
	 */
	public void setHelpForLanguage(String language, HelpDef helpDef) throws JaxenException {
	 	localizedHelp.put(language.toLowerCase(), helpDef);
	}
	
	@Override
	public String toString() {
		// Lists the expressions, then each language's labels, hints and help on separate lines, in
		// the order the languages were first set.
		StringBuffer buf = new StringBuffer();
		buf.append(getClass().getName() + " expressions["+ getExpressions() +"] ");
		Iterator it = localizedLabels.keySet().iterator();
		while (it.hasNext()) {
			String language = (String) it.next();
			buf.append("language=" + language + ",label=" + localizedLabels.get(language) + "\n");
		}
		it = localizedHints.keySet().iterator();
		while (it.hasNext()) {
			String language = (String) it.next();
			buf.append("language=" + language + ",hint=" + localizedHints.get(language) + "\n");
		}
		it = localizedHelp.keySet().iterator();
		while (it.hasNext()) {
			String language = (String) it.next();
			buf.append("language=" + language + ",hint=" + localizedHelp.get(language) + "\n");
		}

		return buf.toString();
	}

}
