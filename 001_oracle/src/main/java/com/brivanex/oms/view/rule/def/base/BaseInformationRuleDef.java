/*
 * Keeps localized label and hint XPath expressions, and help definitions, for an information rule.
 * Each kind has its own insertion-ordered map keyed by a lower-cased language string. The setters
 * write these maps by language. The getters read them by Locale through the inherited
 * getLocalizedValue and cast the result, so what a missing entry yields depends on that lookup.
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

/**
 * Rule definition for information rules.
 */
@SuppressWarnings("all")
public class BaseInformationRuleDef extends AbstractViewRuleDef implements InformationRuleDef {

    // localized information
    Map localizedLabels = new LinkedMap();
    Map localizedHints = new LinkedMap();
    Map localizedHelp = new LinkedMap();

    public BaseInformationRuleDef(){
        super();
    }
    
    /**
     * The cast matches what setLabelForLanguage stores, which is only NoNamespaceDOMXPath
     * instances built from the given expression.
     */
    public XPath getLabel(Locale locale) {
        return  (XPath) getLocalizedValue(localizedLabels, locale);
    }

    public XPath getHint(Locale locale) {
        return  (XPath) getLocalizedValue(localizedHints, locale);
    }
    
    public HelpDef getHelp(Locale locale) {
        return  (HelpDef) getLocalizedValue(localizedHelp, locale);
    }

    /**
     * The language is lower-cased, so "EN" and "en" share one entry and a later call replaces the
     * earlier expression. A JaxenException from the expression is thrown before the put, leaving
     * the map unchanged.
     */
    public void setLabelForLanguage(String language, String xpathExpression) throws JaxenException {
        localizedLabels.put(language.toLowerCase(), new NoNamespaceDOMXPath(xpathExpression));
    }

    public void setHintForLanguage(String language, String xpathExpression) throws JaxenException {
        localizedHints.put(language.toLowerCase(), new NoNamespaceDOMXPath(xpathExpression));
    }

    /**
     * The HelpDef is stored as given under the lower-cased language, with no expression to build.
     */
    public void setHelpForLanguage(String language, HelpDef helpDef) throws JaxenException {
        localizedHelp.put(language.toLowerCase(), helpDef);
    }

    /**
     * Prints the expressions, then every label, hint and help entry per language, one per line,
     * each map in its insertion order.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getClass().getName() + " expressions[" + getExpressions() + "] ");
        for (Iterator it = localizedLabels.keySet().iterator(); it.hasNext();) {
            String language = (String) it.next();
            buf.append("language=" + language + ",label=" + localizedLabels.get(language) + "\n");
        }

        for (Iterator it = localizedHints.keySet().iterator(); it.hasNext();) {
            String language = (String) it.next();
            buf.append("language=" + language + ",hint=" + localizedHints.get(language) + "\n");
        }
        
        for (Iterator it = localizedHelp.keySet().iterator(); it.hasNext();) {
            String language = (String) it.next();
            buf.append("language=" + language + ",hint=" + localizedHelp.get(language) + "\n");
        }
        return buf.toString();
    }
}
