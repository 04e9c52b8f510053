package oracle.communications.ordermanagement.metadata;

import java.util.Locale;

/**
 * The definition of a named entity.
 * Provides information about the namespace,
 * version, name and description of a named entity.
 * 
 */
public interface NamedEntityDef {

    /**
     * Gets the namespace mnemonic for the named entity.
     * 
     * @return
     */
    String getNamespace();

    /**
     * Gets the version of the named entity.
     * 
     * @return
     */
    String getVersion();

    /**
     * Gets the name of the named entity definition.
     * 
     * @return
     */
    String getName();

    /**
     * Gets the description of the entity definition.
     * 
     * @return
     */
    String getDescription();

    /**
     * Gets the localized description of the entity definition.
     * 
     * @param locale
     * @return
     */
    String getI18NDescription(Locale locale);

    /**
     * @param other
     *            accessor to compare
     * @return is equal to other
     */
    @Override
    boolean equals(Object other);

    /**
     * @return a distinct value for the accessor
     */
    @Override
    int hashCode();

}
