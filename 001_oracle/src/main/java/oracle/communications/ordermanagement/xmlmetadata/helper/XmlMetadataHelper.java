package oracle.communications.ordermanagement.xmlmetadata.helper;

import com.metasolv.oms.orderModel.x2002.x06.x25.I18NDescriptionType;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import oracle.communications.ordermanagement.metadata.NamedEntityDef;
import oracle.communications.ordermanagement.metadata.NamedEntityRefDef;
import oracle.communications.ordermanagement.metadata.impl.AbstractNamedEntityDefImpl;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper methods for building metadata from XML.
 */
public class XmlMetadataHelper {

    private static final Log log = LogFactory.getLog(XmlMetadataHelper.class);

    /**
     * Constructor.
     */
    protected XmlMetadataHelper() {
    }

    /**
     * Add entity descriptions to an entity.
     * 
     * @param entity
     *            the entity to which descriptions are added
     * @param descriptions
     *            the descriptions
     */
    public static void addDescriptions(AbstractNamedEntityDefImpl entity, List<I18NDescriptionType> descriptions) {
        for (I18NDescriptionType description : descriptions) {
            String value = description.getStringValue();
            if (StringUtils.isNotBlank(value)) {
                Locale locale;
                String lang = description.getLang();
                // A blank language falls back to the JVM default locale, so a later description
                // with the same locale overwrites an earlier one.
                if (StringUtils.isBlank(lang)) {
                    locale = Locale.getDefault();
                } else {
                    // The language string is used as a language code only. A value such as "en_US"
                    // is not split into language and country.
                    locale = new Locale(description.getLang());
                }
                entity.setDescription(locale, value);
            }
        }
    }

    /**
     * Resolve a reference to an actual entity.
     * 
     * @param ref
     *            the entity reference
     * @param entities
     *            the entities to resolve against
     * @return the resolved entity, or {@code null} if not resolved
     */
    public static NamedEntityDef resolveReference(NamedEntityRefDef ref, Collection<? extends NamedEntityDef> entities) {
        for (NamedEntityDef entity : entities) {
            if (ref.matches(entity)) {
                return entity;
            }
        }
        // An unresolved reference is logged and returned as null, so callers must check for it. An
        // empty collection always gives null.
        log.warn("Unable to resolve reference for " + ref.toString());
        return null;
    }
}
