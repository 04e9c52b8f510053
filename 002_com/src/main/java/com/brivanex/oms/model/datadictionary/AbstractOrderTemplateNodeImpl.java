/*
 * Base for order template nodes tied to a data dictionary id, holding an optional list of key
 * XPath expressions compiled from strings as they are added. The list is created on the first
 * addKey, and getKeys presents it read-only, or as an empty list before any key exists.
 */
package com.brivanex.oms.model.datadictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

public abstract class AbstractOrderTemplateNodeImpl implements
        Serializable {

    private static final long serialVersionUID = 8087224096794268342L;
    private Collection<XPath> keys;
    private final long dataDictionaryId;

    public AbstractOrderTemplateNodeImpl(long dataDictionaryId) {
        this.dataDictionaryId = dataDictionaryId;
    }

    public void addKey(String key) throws JaxenException {
        if (this.keys == null) {
            this.keys = new ArrayList<XPath>();
        }
        // Compiling here means a malformed expression fails with JaxenException at add time, and
        // nothing is added.
        XPath xpath = new NoNamespaceDOMXPath(key);
        this.keys.add(xpath);
    }

    public Collection<XPath> getKeys() {
        Collection<XPath> emptyList;
        if (this.keys == null) {
            emptyList = Collections.emptyList();
        }
        else {
            emptyList = Collections.unmodifiableCollection(this.keys);
        }
        return emptyList;
    }

    public boolean hasKeys() {
        return this.getKeys().size() > 0;
    }

    public long getDataDictionaryID() {
        return this.dataDictionaryId;
    }
}
