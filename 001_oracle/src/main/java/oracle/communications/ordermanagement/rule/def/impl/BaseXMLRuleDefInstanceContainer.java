/*
 * Stores instance definitions by instance name and then by language. It creates each definition on
 * first request, choosing the external, inline or XQuery implementation from the instance type.
 * Lookups by Locale step through four keys in order: the full locale, its language, the default
 * locale, and the default language. Every key is lowercased, so only definitions registered under
 * lowercase language keys can be found this way.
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

public class BaseXMLRuleDefInstanceContainer implements
        XMLRuleDefInstanceContainer {

    /**
     * Outer key is the instance name and keeps insertion order; inner key is the language string
     * exactly as passed to getOrCreateInstanceDef.
     */
    private Map<String, Map<String, AbstractInstanceDef>> allExternalInstanceDefs = null;

    public BaseXMLRuleDefInstanceContainer() {
        allExternalInstanceDefs = new LinkedHashMap<String, Map<String, AbstractInstanceDef>>();
    }

    public InstanceDef getOrCreateInstanceDef(String name, String language,
            InstanceType type) {

        Validate.isTrue(StringUtils.isNotBlank(name),
                "Instance name {0} is not valid.", name);
        Validate.isTrue(StringUtils.isNotBlank(name),
                "Instance language {0} is not valid.", language);

        // The first request for a name creates its empty language map, so hasInstanceDefs becomes
        // true even if creating the definition then throws for an unsupported type.
        Map<String, AbstractInstanceDef> localizedExternalInstanceDef = allExternalInstanceDefs.get(name);
        if (localizedExternalInstanceDef == null) {
            localizedExternalInstanceDef = new HashMap<String, AbstractInstanceDef>();
            allExternalInstanceDefs.put(name, localizedExternalInstanceDef);
        }

        // A definition that already exists is returned as-is, whatever type is requested; type is
        // only used when creating a new one.
        AbstractInstanceDef result = localizedExternalInstanceDef.get(language);
        if (result == null) {
            if (type.getEnumType() == InstanceType.Type.EXTERNAL_INSTANCE) {
                result = new BaseExternalInstanceDef();
            } else if (type.getEnumType() == InstanceType.Type.INLINE_INSTANCE) {
                result = new BaseInlineInstanceDef();
            } else if (type.getEnumType() == InstanceType.Type.XQUERY_INSTANCE) {
                result = new BaseXQueryInstanceDef();
            } else {
                throw new IllegalArgumentException("XML rule instance type '"
                        + type + "' not supported.");
            }

            // The language is stored on the definition so it can be part of the external instance
            // cache key.
            result.setLanguage(language);

            localizedExternalInstanceDef.put(language, result);
        }

        return result;
    }

    /**
     * Returns null for an unknown name, and also when none of the four fallback keys matches.
     */
    public InstanceDef getInstanceDef(String name, Locale locale) {
        Map<String, AbstractInstanceDef> localizedExternalInstanceDef = allExternalInstanceDefs.get(name);
        if (localizedExternalInstanceDef != null) {
            return getLocalizedInstanceDef(localizedExternalInstanceDef, locale);
        }
        return null;
    }

    public boolean hasInstanceDefs() {
        return !allExternalInstanceDefs.isEmpty();
    }

    protected InstanceDef getLocalizedInstanceDef(Map<String, AbstractInstanceDef> localizedObjects,
            Locale locale) {
        if (!localizedObjects.isEmpty()) {
            // Example: locale fr_CA with default en_US tries "fr_ca", then "fr", then "en_us",
            // then "en", and returns the first match.
            AbstractInstanceDef result = localizedObjects.get(locale.toString().toLowerCase());
            if (result == null) {
                result = localizedObjects.get(locale.getLanguage().toLowerCase());
                if (result == null) {
                    result = localizedObjects.get(Locale.getDefault().toString().toLowerCase());
                    if (result == null) {
                        result = localizedObjects.get(Locale.getDefault().getLanguage().toLowerCase());
                    }
                }
            }

            return result;
        }
        return null;
    }

    /**
     * Applies the same four-step lowercase fallback to an untyped map, returning null for an empty
     * map or when no key matches.
     */
    public static Object getLocalizedValue(Map localizedObjects, Locale locale) {
        if (!localizedObjects.isEmpty()) {
            Object result = localizedObjects.get(locale.toString().toLowerCase());
            if (result == null) {
                result = localizedObjects.get(locale.getLanguage().toLowerCase());
                if (result == null) {
                    result = localizedObjects.get(Locale.getDefault().toString().toLowerCase());
                    if (result == null) {
                        result = localizedObjects.get(Locale.getDefault().getLanguage().toLowerCase());
                    }
                }
            }

            return result;
        }
        return null;
    }

}
