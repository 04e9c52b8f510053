/*
 * Refers to a named entity definition by namespace and name. It can be narrowed either to a set of
 * discrete versions or to a from/to range, and the setters refuse to mix the two. matches first
 * requires the same namespace and name, and it accepts any version when no restriction is set.
 * Otherwise each call builds a new evaluator that tests the entity's version against the set or
 * the range. Equality and hashing cover every field, including the version restriction.
 */
package oracle.communications.ordermanagement.metadata.impl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.communications.ordermanagement.metadata.NamedEntityDef;
import oracle.communications.ordermanagement.metadata.NamedEntityRefDef;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class NamedEntityRefDefImpl implements NamedEntityRefDef,Serializable  {
	
	private static final long serialVersionUID = 2407889893386599018L;

	private final String namespace;
	
	private final String name;
	
	/**
	 * Null until the first addVersion call; getVersions returns an empty set or a read-only view,
	 * never this set itself.
	 */
	private Set<String> versions;
	
	/**
	 * fromVersion and toVersion only ever hold non-blank values, because their setters ignore
	 * blank input.
	 */
	private String fromVersion;
	
	private String toVersion;
		
	public NamedEntityRefDefImpl(String namespace, String name) {
		
		Validate.isTrue(StringUtils.isNotBlank(name), "Named Entity Reference name is blank or null: {0}.", name);
		Validate.isTrue(StringUtils.isNotBlank(namespace), "Namespace {0} is not valid for Named Entity Reference {1}.",namespace, name);
		this.namespace = namespace;
		this.name = name;
	}
	
	@Override
	public String getNamespace() {		
		return this.namespace;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * A null version is ignored; any other version fails Validate.isTrue once either range bound
	 * has been set.
	 */
	public void addVersion(String version) {
		if(version != null) {
			Validate.isTrue(this.fromVersion == null && this.toVersion == null, "Cannot specify a discrete version {0} when either version range from {1} or version range to {2} has already been specified."
					, version, this.fromVersion, this.toVersion);	
			if(this.versions == null) {
				this.versions = new HashSet<String>();				
			}
			this.versions.add(version);
		}
	}

	@Override
	public Set<String> getVersions() {
		if(this.versions == null) {
			return Collections.emptySet();
		}
		else {
			return Collections.unmodifiableSet(this.versions);
		}
	}

	public void setFromVersion(String fromVersion) {
		// A blank bound is ignored and leaves any earlier value in place; a non-blank bound is
		// rejected once discrete versions exist.
		if(StringUtils.isNotBlank(fromVersion)) {
			Validate.isTrue(CollectionUtils.isEmpty(this.versions), 
					"Cannot specify \"from version\" {0} when discrete version collection {1} has already been specified.", fromVersion, this.versions);
			this.fromVersion = fromVersion;
		}
	}

	@Override
	public String getFromVersion() {		
		return this.fromVersion;
	}

	public void setToVersion(String toVersion) {
		if(StringUtils.isNotBlank(toVersion)) {
			Validate.isTrue(CollectionUtils.isEmpty(this.versions), 
					"Cannot specify \"to version\" {0} when discrete version collection {1} has already been specified.", toVersion, this.versions);
			this.toVersion = toVersion;
		}
	}

	@Override
	public String getToVersion() {
		return this.toVersion;
	}
	
	@Override
	public boolean matches(NamedEntityDef namedEntityDef) {
		// A null definition raises NullPointerException, and a blank namespace or name fails
		// validation before any comparison.
		if(namedEntityDef == null) {
			//runtime exception as developer error
			throw new NullPointerException("Named Entity Definition is null.  Cannot evaluate against entity reference definition: " + this.toString());
		}
		final String namespace = namedEntityDef.getNamespace();
		Validate.isTrue(StringUtils.isNotBlank(namespace), "Named Entity Reference Definition namespace {0} is null or blank. Cannot evaluate against entity reference definition: {1}", namespace, this.toString());
		//scopes don't match - short circuit evaluation
		final String name = namedEntityDef.getName();
		Validate.isTrue(StringUtils.isNotBlank(name), "Named Entity Definition name {0} is null or blank.  Cannot evaluate against entity reference definition: {1}", name, this.toString());
		if(!namespace.equals(this.namespace) || !name.equals(this.name)) {
			return false;
		}
		//check the version matching based on reference - discrete versions, ranges or none specified
		if(CollectionUtils.isEmpty(this.versions) && StringUtils.isEmpty(this.fromVersion) && StringUtils.isBlank(this.toVersion)) {
			return true;
		}
		return new NamedEntityReferenceVersionEvaluator(namedEntityDef, this).matches();
	}
	
	@Override
	public boolean equals(final Object o) {
		if(this == o) return true;
		if(!(o instanceof NamedEntityRefDefImpl)) return false;
		
		final NamedEntityRefDefImpl other = (NamedEntityRefDefImpl) o;
		return this.namespace.equals(other.getNamespace()) && this.name.equals(other.name) 
				&& Objects.equals(this.fromVersion, other.fromVersion) 
				&& Objects.equals(this.toVersion, other.toVersion)
				&& Objects.equals(this.versions, other.versions);
	}
	
	/**
	 * Versions and bounds are mutable, so the hash changes after addVersion or a setter alters
	 * them.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 37 * result + this.namespace.hashCode();
		result = 37 * result + this.name.hashCode();
		result = 37 * result + (this.versions == null ? 0 : this.versions.hashCode());		
		result = 37 * result + (this.fromVersion == null ? 0 : this.fromVersion.hashCode());
		result = 37 * result + (this.toVersion == null ? 0 : this.toVersion.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		// Shows the discrete versions if there are any; otherwise it shows the range, with "[not
		// set]" for a missing bound, such as "x@ns; version range: from=1.0, to=[not set]".
		StringBuilder sb = new StringBuilder(this.name).append("@").append(this.namespace);
		if(CollectionUtils.isNotEmpty(this.versions)) {
			sb.append("; versions=").append(this.versions); 
		}
		else if(StringUtils.isNotBlank(this.fromVersion) || StringUtils.isNotBlank(this.toVersion)) {
			String from = StringUtils.isNotBlank(this.fromVersion) ? this.fromVersion : "[not set]";
			String to = StringUtils.isNotBlank(this.toVersion) ? this.toVersion : "[not set]";
			sb.append("; version range: from=").append(from).append(", to=").append(to);
		}
		return sb.toString();
	}
	
	/**
	 * Evaluates whether the version of an entity definition satisfies the discrete versions
	 * or the version range of a reference definition.  Numeric dotted versions are compared
	 * token by token, anything else is compared as strings.
	 */
	private static class NamedEntityReferenceVersionEvaluator {
		
		/**
		 * Matches only strings of digits and dots that start and end with a digit, such as 2.10.1;
		 * only such bounds and versions are split into integer tokens.
		 */
		private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d)+(\\.*(\\d+))*$");
		
		private static final Pattern VERSION_TOKEN_PATTERN = Pattern.compile("\\.");
		
		private final NamedEntityDef entityDef;
		
		private final NamedEntityRefDef referenceDef;
		
		private Set<String> versions;
		
		private String versionBegin;
		
		/**
		 * Null when the bound is absent or not numeric; versionBegin, and likewise versionEnd,
		 * tells these two cases apart.
		 */
		private int[] versionBeginTokens;
		
		private String versionEnd;
		
		private int[] versionEndTokens;
		
		private enum VersionMatchType {
			ALL,
			SET,
			RANGE
		}
		
		public NamedEntityReferenceVersionEvaluator(NamedEntityDef entityDef, NamedEntityRefDef referenceDef) {
			this.entityDef = entityDef;
			this.referenceDef = referenceDef;
		}
		
		public boolean matches() {
			// A non-empty set from the reference is copied; otherwise each non-blank bound is
			// stored and, if it matches VERSION_PATTERN, also split into tokens.
			final Collection<String> versions = this.referenceDef.getVersions();
			if(CollectionUtils.isNotEmpty(versions)) {
				this.versions = new HashSet<String>(versions);
			}
			else {
				final String fromVersion = this.referenceDef.getFromVersion();
				if(!StringUtils.isBlank(fromVersion)) {
					this.versionBegin = fromVersion;
					Matcher matcher = VERSION_PATTERN.matcher(this.versionBegin);
					if(matcher.matches()) {
						String[] tokens = VERSION_TOKEN_PATTERN.split(this.versionBegin);
						this.versionBeginTokens = stringToInt(tokens);
					}
					else {
						this.versionBeginTokens = null;
					}
				}
				final String toVersion = this.referenceDef.getToVersion();
				if(StringUtils.isNotBlank(toVersion)) {
					this.versionEnd = toVersion;
					Matcher matcher = VERSION_PATTERN.matcher(this.versionEnd);
					if(matcher.matches()) {
						String[] tokens = VERSION_TOKEN_PATTERN.split(this.versionEnd);
						this.versionEndTokens = stringToInt(tokens);
					}
					else {
						this.versionEndTokens = null;
					}
				}
			}
			switch(this.getVersionMatchType()) {
				case SET:
					// Here versions is the local collection read from the reference.
					return versions.contains(this.entityDef.getVersion());
				case RANGE:
					return this.isVersionInRange(this.entityDef.getVersion());
				default:
					return true;
			}
		}
		
		private boolean isVersionInRange(String version) {
			// When neither bound is numeric, the whole check is a string comparison.
			if(this.versionBeginTokens == null && this.versionEndTokens == null) {
				return this.compareVersionsAsStrings(version);
			}
			Matcher matcher = VERSION_PATTERN.matcher(version);
			if(matcher.matches()) {
				String[] tokens = VERSION_TOKEN_PATTERN.split(version);
				int[] versionTokens = stringToInt(tokens);
				// Lower bound: the first differing token decides, so 1.3 passes a begin of 1.2.5
				// and 1.1.9 fails. With equal leading tokens, a version shorter than the bound
				// fails, such as 1.2 against 1.2.1.
				if(this.versionBeginTokens != null) {
					//non numeric end of range - fall back to string comparison
					if(this.versionEndTokens == null && this.versionEnd != null) {
						return this.compareVersionsAsStrings(version);
					}
					int minLength = Math.min(this.versionBeginTokens.length, versionTokens.length);
					boolean equal = true;
					for(int i = 0; i < minLength; i++) {
						if(versionTokens[i] > this.versionBeginTokens[i]) {
							equal = false;
							break;
						}
						if(versionTokens[i] < this.versionBeginTokens[i]) {
							return false;
						}
					}
					//equal prefix but shorter than the beginning of the range
					if(equal && this.versionBeginTokens.length > versionTokens.length) {
						return false;
					}
				}
				if(this.versionEndTokens != null) {
					//non numeric beginning of range - fall back to string comparison
					if(this.versionBeginTokens == null && this.versionBegin != null) {
						return this.compareVersionsAsStrings(version);
					}
					// Upper bound: the first differing token decides, and a version whose shared
					// tokens all equal the end's passes, so 1.2 and 1.2.5 both pass an end of 1.2.
					int minLength = Math.min(this.versionEndTokens.length, versionTokens.length);
					for(int i = 0; i < minLength; i++) {
						if(versionTokens[i] < this.versionEndTokens[i]) {
							return true;
						}
						if(versionTokens[i] > this.versionEndTokens[i]) {
							return false;
						}
					}
					return true;
				}
				return true;
			}
			// A non-numeric entity version is checked against both bounds as strings.
			return this.compareVersionsAsStrings(version);
		}
		
		private boolean compareVersionsAsStrings(String version) {
			// Uses String.compareTo order, so "10" sorts before "9"; a missing bound leaves that
			// side open.
			return (this.versionBegin == null || this.versionBegin.compareTo(version) <= 0)
					&& (this.versionEnd == null || this.versionEnd.compareTo(version) >= 0);
		}
		
		/**
		 * SET when discrete versions were copied, ALL when there are no bounds, and RANGE when at
		 * least one bound is present.
		 */
		private VersionMatchType getVersionMatchType() {
			if(this.versions != null) {
				return VersionMatchType.SET;
			}
			if(this.versionBegin == null && this.versionEnd == null) {
				return VersionMatchType.ALL;
			}
			return VersionMatchType.RANGE;
		}
		
		/**
		 * Called only after VERSION_PATTERN has matched the string being split; each token goes
		 * through Integer.parseInt.
		 */
		private static int[] stringToInt(String[] in) {
			int[] out = new int[in.length];
			for(int i = 0; i < in.length; i++) {
				out[i] = Integer.parseInt(in[i]);
			}
			return out;
		}
	}
	
}
