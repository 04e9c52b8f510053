package oracle.communications.ordermanagement.metadata;

import java.util.Set;

/**
 * Reference to a named entity by namespace and name, plus either a version set or a from and to
 * range.
 */
public interface NamedEntityRefDef {

    /**
     * Gets the namespace mnemonic for the named entity.
     * 
     * @return
     */
    String getNamespace();

    /**
     * Gets the versions for the named entity. If the set of versions is null, then
     * a particular version or a range of versions has been specified in the referencing
     * instance for which the <code>getFromVersion()</code> and <code>getToVersion()</code>
     * methods may be called to retrieve the version details.
     * 
     * @return
     */ 
    Set<String> getVersions();

    /**
     * Gets the fromVersion for the named entity.
     * 
     * @return
     */ 
    String getFromVersion();

    /**
     * Gets the toVersion for the named entity.
     * 
     * @return
     */ 
    String getToVersion();

    /**
     * Gets the name of the named entity definition.
     * 
     * @return
     */
    String getName();

    /**
     * Whether the given definition satisfies this reference.
     */
    boolean matches(final NamedEntityDef namedDef);

}
