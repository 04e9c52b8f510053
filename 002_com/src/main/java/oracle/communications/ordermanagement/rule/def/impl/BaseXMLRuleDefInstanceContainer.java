/*
 * Keeps rule instance definitions in a two-level map, first by instance name and then by language
 * string, creates them lazily and resolves them for a Locale. getOrCreateInstanceDef fills the map
 * and builds an external, inline or XQuery definition from the requested type the first time a
 * name and language pair is seen. getInstanceDef finds the name's inner map and hands it to
 * getLocalizedInstanceDef, which falls back through four locale keys. Lookups always use
 * lowercased keys while creation stores the language exactly as given, so only lowercase language
 * keys can be found by locale.
 */
package oracle.communications.ordermanagement.rule.def.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.rule.def.InstanceDef;
import oracle.communications.ordermanagement.rule.def.InstanceType;
import oracle.communications.ordermanagement.rule.def.XMLRuleDefInstanceContainer;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.lang3.StringUtils;

public class BaseXMLRuleDefInstanceContainer implements XMLRuleDefInstanceContainer {

    /**
     * Outer map keeps names in insertion order; each inner HashMap maps a language string to the
     * one definition created for it.
     */
    private Map<String, Map<String, AbstractInstanceDef>> allExternalInstanceDefs = null;

    public BaseXMLRuleDefInstanceContainer() {
        allExternalInstanceDefs = new LinkedHashMap<String, Map<String, AbstractInstanceDef>>();
    }

    public InstanceDef getOrCreateInstanceDef(final String name, final String language, final InstanceType type) {
        Validate.isTrue(StringUtils.isNotBlank(name), "Instance name {0} is not valid.", name);
        Validate.isTrue(StringUtils.isNotBlank(name), "Instance language {0} is not valid.", language);
        // The inner map is put before the type is checked, so an unsupported type still leaves an
        // empty entry for the name, and hasInstanceDefs then reports true.
        Map<String, AbstractInstanceDef> localizedExternalInstanceDef = allExternalInstanceDefs.get(name);
        if (localizedExternalInstanceDef == null) {
            localizedExternalInstanceDef = new HashMap<String, AbstractInstanceDef>();
            allExternalInstanceDefs.put(name, localizedExternalInstanceDef);
        }
        // An existing definition is returned as is and the type argument is ignored, so a second
        // call with another type still gets the first object.
        AbstractInstanceDef result = localizedExternalInstanceDef.get(language);
        if (result == null) {
            if (type.getEnumType() == InstanceType.Type.EXTERNAL_INSTANCE) {
                result = new BaseExternalInstanceDef();
            } else if (type.getEnumType() == InstanceType.Type.INLINE_INSTANCE) {
                result = new BaseInlineInstanceDef();
            } else if (type.getEnumType() == InstanceType.Type.XQUERY_INSTANCE) {
                result = new BaseXQueryInstanceDef();
            } else {
                // Nothing is added to the inner map for an unsupported type.
                throw new IllegalArgumentException("XML rule instance type '" + type + "' not supported.");
            }
            // The language is set on the definition before it is stored under that same language
            // key.
            result.setLanguage(language);
            localizedExternalInstanceDef.put(language, result);
        }
        return result;
    }

    @Override
    public InstanceDef getInstanceDef(final String name, final Locale locale) {
        // Returns null for an unknown name; a known name with no usable locale key also yields
        // null from the fallback.
        Map<String, AbstractInstanceDef> localizedExternalInstanceDef = allExternalInstanceDefs.get(name);
        if (localizedExternalInstanceDef != null) {
            return getLocalizedInstanceDef(localizedExternalInstanceDef, locale);
        }
        return null;
    }

    @Override
    public boolean hasInstanceDefs() {
        // True as soon as any name has an entry, even if that name's inner map is still empty.
        return (!allExternalInstanceDefs.isEmpty());
    }

    /**
     * Tries four lowercased keys in order. For locale en_US with JVM default fr_FR it tries
     * "en_us", "en", "fr_fr" and "fr", returning the first hit. It returns null on an empty map or
     * when every key misses.
     */
    protected InstanceDef getLocalizedInstanceDef(final Map<String, AbstractInstanceDef> localizedObjects, final Locale locale) {
        if (!localizedObjects.isEmpty()) {
            // First try full locale
            AbstractInstanceDef result = localizedObjects.get(locale.toString().toLowerCase());
            if (result == null) {
                // Then try only language
                result = localizedObjects.get(locale.getLanguage().toLowerCase());
                if (result == null) {
                    // Then full locale of JVM
                    result = localizedObjects.get(Locale.getDefault().toString().toLowerCase());
                    if (result == null) {
                        // Then only the language of JVM
                        result = localizedObjects.get(Locale.getDefault().getLanguage().toLowerCase());
                    }
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Same four-step fallback as getLocalizedInstanceDef, but for a raw map of any values and
     * usable without an instance.
     */
    public static Object getLocalizedValue(final Map localizedObjects, final Locale locale) {
        if (!localizedObjects.isEmpty()) {
            // First try full locale
            Object result = localizedObjects.get(locale.toString().toLowerCase());
            if (result == null) {
                // Then try only language
                result = localizedObjects.get(locale.getLanguage().toLowerCase());
                if (result == null) {
                    // Then full locale of JVM
                    result = localizedObjects.get(Locale.getDefault().toString().toLowerCase());
                    if (result == null) {
                        // Then only the language of JVM
                        result = localizedObjects.get(Locale.getDefault().getLanguage().toLowerCase());
                    }
                }
            }
            return result;
        }
        return null;
    }

}
