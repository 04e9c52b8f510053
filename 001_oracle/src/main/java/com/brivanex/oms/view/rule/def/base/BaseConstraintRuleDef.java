/*
 * Defines a constraint rule as a severity plus, for each language key, a collection of message
 * XPath expressions. Messages live in an insertion-ordered LinkedMap whose keys are always
 * lower-cased language strings. Reads by Locale go through the inherited getLocalizedValue, and
 * callers get either a read-only view or an empty list. toString prints each language key with its
 * messages in the order the languages were first added.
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

/**
 * Rule definition for constraint rules.
 */
@SuppressWarnings("all")
public class BaseConstraintRuleDef extends AbstractViewRuleDef implements ConstraintRuleDef {

    int severity = 0;

    //Map with collection of messages for each language
    Map messagesForAllLocales = null;

    /**
     * The map is created here rather than at the field, and its LinkedMap keeps language keys in
     * first-insertion order, which toString relies on.
     */
    public BaseConstraintRuleDef(){
        super();
        messagesForAllLocales = new LinkedMap();
    }
    
    public int getSeverity() {
        return severity;
    }

    /**
     * When the lookup finds nothing, Collections.EMPTY_LIST is returned instead of null, so
     * callers can iterate without a check. Otherwise the stored collection is wrapped read-only
     * and still reflects later addMessage calls.
     */
    public Collection getMessages(Locale locale) {
        Collection result = getMessagesModifiable(locale);

        if (result == null) {
            return Collections.EMPTY_LIST;
        } else {
            return Collections.unmodifiableCollection(result);
        }
    }

    private Collection getMessagesModifiable(Locale locale) {
        return  (Collection) getLocalizedValue(messagesForAllLocales, locale);
    }

    public void setMessages(Locale locale, Collection messages) {
        // The key is locale.toString() lower-cased, e.g. "en_US" becomes "en_us", matching the
        // keys addMessage writes. The passed collection replaces any earlier one for that key.
        messagesForAllLocales.put(locale.toString().toLowerCase(), messages);
    }

    public void addMessage(Locale locale, String xpathExpression) throws JaxenException {
        addMessage(locale.toString().toLowerCase(), xpathExpression);
    }

    /**
     * The list for a language is created on its first message, so calls for "EN" and then "en"
     * append to one list under "en".
     */
    public void addMessage(String language, XPath xpath) {
        Collection localizedMessages = (Collection) messagesForAllLocales.get(language.toLowerCase());
        if (localizedMessages == null) {
            localizedMessages = new ArrayList();
            messagesForAllLocales.put(language.toLowerCase(), localizedMessages);
        }
        localizedMessages.add(xpath);
    }

    /**
     * A JaxenException from an invalid expression is thrown before anything is added, so the map
     * is unchanged.
     */
    public void addMessage(String language, String xpathExpression) throws JaxenException {
        XPath xpath = new NoNamespaceDOMXPath(xpathExpression);
        addMessage(language, xpath);
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append(getClass().getName() + " severity[" + getSeverity() + "], " +
                "expressions[" + getExpressions()+ "] ");

        for (Iterator it = messagesForAllLocales.keySet().iterator(); it.hasNext();) {
            String language = (String) it.next();
            buf.append("messages{language=" + language + "}[" + messagesForAllLocales.get(language) + "]");
        }

        return buf.toString();
    }
}
