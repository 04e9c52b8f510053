package oracle.communications.ordermanagement.metadata.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.communications.ordermanagement.metadata.NamedEntityDef;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract implementation of {@link NamedEntityDef} that provides accessors to namespace, version, name, and
 * localized description.  The name, namespace, and version identify the entity definition.
 * Descriptions are locale keyed by just the language.
 */
public abstract class AbstractNamedEntityDefImpl implements NamedEntityDef, Serializable {

	/**
	 * Identity is namespace, version and name; descriptions do not take part in equals or
	 * hashCode.
	 */
	private static final long serialVersionUID = 8311371286737091326L;
	
	private final String namespace;
	private final String version;
	private final String name;
	/**
	 * Stays null until the first non-blank description is set, so that entities without
	 * descriptions allocate no map.
	 */
	private Map<String, String> localizedDescriptions;
	/**
	 * Transient, so it is rebuilt lazily after deserialization.
	 */
	private transient String toString;
	
	/*
	 * Calculates and caches the hash code
	 */	
	private transient volatile int hashCode;
	
	/**
	 * Creates the abstract implementation of {@link NamedEntityDef} specifying just the 
	 * name, namespace and version of the entity.
	 * 
	 * @param namespace the namespace - cannot be null or blank
	 * @param version the version - cannot be null or blank
	 * @param name the name - cannot be null or blank
	 */
	public AbstractNamedEntityDefImpl(String namespace, String version, String name) {
		Validate.isTrue(StringUtils.isNotBlank(name), "Entity name is blank or null: {0}.", name);
		Validate.isTrue(StringUtils.isNotBlank(namespace), "Namespace {0} is not valid for entity {1}.", namespace, name);
		Validate.isTrue(StringUtils.isNotBlank(version), "Version {0} is not valid for entity {1} in namespace {2}.", version, name, namespace);
		this.namespace = namespace;
		this.version = version;
		this.name = name;
	}	

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getName() {
		return name;
	}


	/**
	 * Stores the description for the language of the locale; blank descriptions are ignored.
	 * 
	 * @param locale the locale - if null the default locale is used
	 * @param description the description
	 */
	public void setDescription(Locale locale, String description) {
		if (StringUtils.isNotBlank(description)) {
			this.getLocalizedDescriptionMap(true).put(getKey(locale), description);
		}
	}
	
	@Override
	public String getDescription() {
		// Uses the JVM default locale, so the result can differ between servers.
		return this.getI18NDescription(Locale.getDefault());
	}	

	@Override
	public String getI18NDescription(Locale locale) {
		// Returns null when no description exists for the language; regional variants share one
		// entry, e.g. en_US and en_GB both map to "en".
		return this.getLocalizedDescriptionMap(false).get(getKey(locale));
	}
	
	/**
	 * Returns the key for this locale which is just the lower cased language name.
	 * 
	 * @param locale the locale - if null will get the default locale key
	 * @return the lower cased language
	 */
	private static String getKey(Locale locale) {
		if(locale == null) {
			return getKey(Locale.getDefault());
		}
		return locale.getLanguage().toLowerCase();
	}

	/**
	 * Returns the description map, creating it only when init is true.
	 * 
	 * @param init whether to create the map if it does not exist yet
	 * @return the description map, or an empty map if none exists and init is false
	 */
	private Map<String, String> getLocalizedDescriptionMap(boolean init) {
		if(this.localizedDescriptions == null) {
			if(!init) {
				return Collections.emptyMap();
			}
			this.localizedDescriptions = new HashMap<String, String>();
		}
		return localizedDescriptions;
	}
	
	@Override
	public String toString() {
		if(this.toString == null) {
			// Format name@namespace/version, e.g. "Order@ns/1.0".
			this.toString = this.name + "@" + this.namespace +  "/" + this.version;
		}
		return this.toString;
	}
	
	@Override
	public boolean equals(final Object o) {
		if(this == o) {
			return true;
		}
	    // Subclasses of different types with the same namespace, version and name compare equal.
	    if ( !(o instanceof AbstractNamedEntityDefImpl) ) {
	    	return false;
	    }
		
	    final AbstractNamedEntityDefImpl that = (AbstractNamedEntityDefImpl) o;   
	    return StringUtils.equals(this.namespace, that.namespace) && StringUtils.equals(this.version, that.version) && StringUtils.equals(this.name, that.name);
	}
	
	@Override
	public int hashCode() {
		/*
		 * Multiple threads may invoke #hashCode() at the same time.  It doesn't
		 * matter in what order the contestants finish.  They'll all get the same
		 * result.  The contestant that wins the race will set #hashCode.  From
		 * then on, all threads will see the same hash code.
		 */
	    if(this.hashCode == 0) {
	      int seed = 17;
	      int prime = 37;
	      int result = seed;
	      // Each line overwrites result using seed, not result, so the stored hash is 37 * 17 +
	      // name.hashCode().
	      result = prime * seed + this.namespace.hashCode();
	      result = prime * seed + this.version.hashCode();
	      result = prime * seed + this.name.hashCode();
	      this.hashCode = result;
	    }	    
		return this.hashCode;
	}	
}
