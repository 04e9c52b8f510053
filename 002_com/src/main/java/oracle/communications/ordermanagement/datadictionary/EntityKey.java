/*
 * Identifies an entity by name, namespace and XMLBeans schema type, and builds equality, hashing
 * and ordering from those three values in that order.
 */
package oracle.communications.ordermanagement.datadictionary;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.xmlbeans.SchemaType;

/**
 * A logical key of entity
 */
public class EntityKey implements Comparable<EntityKey> {

	
	private String name;

	private String namespace;

	private SchemaType type;
	
	private transient int hashCodeValue =0;

	public EntityKey(String name, String namespace, SchemaType type) {
		// A null or empty name or namespace becomes "", so keys built either way are equal; the
		// setters store values unchanged.
		this.name = StringUtils.defaultIfEmpty(name, ""); 
		this.namespace = StringUtils.defaultIfEmpty(namespace, "");
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public SchemaType getType() {
		return type;
	}

	public void setType(SchemaType type) {
		this.type = type;
	}
	
	@Override
	public int hashCode() {
		// The hash is computed on the first call and kept; a result of zero is recomputed on every
		// call.
		if(hashCodeValue == 0){
			hashCodeValue =
					new HashCodeBuilder().append(getName()).append(getNamespace())
							.append(getType()).toHashCode();
		}
		return hashCodeValue;
	}

	/**
	 * Two keys are equal only when name, namespace and type all match.
	 */
	@Override
	public boolean equals(Object other) {

		Boolean equals = Boolean.FALSE;
		if (other instanceof EntityKey) {
			EntityKey otherKey = (EntityKey) other;
			EqualsBuilder equalsBuilder =
				new EqualsBuilder().append(getName(), otherKey.getName())
									.append(getNamespace(), otherKey.getNamespace())
										.append(getType(), otherKey.getType());
			equals = equalsBuilder.isEquals();
		}
		return equals;
	}


	/**
	 * Names are compared first, so names "a" and "b" put "a" first whatever the namespaces are.
	 */
	@Override
	public int compareTo(EntityKey otherKey) {
		// SchemaType values are not Comparable, so they are ordered by their string form when
		// names and namespaces are equal.
		return new CompareToBuilder().append(getName(), otherKey.getName())
							.append(getNamespace(), otherKey.getNamespace())
								.append(getType(), otherKey.getType(),
										Comparator.comparing((SchemaType t) -> String.valueOf(t)))
								.toComparison();
	}

	@Override
	public String toString() {

		return new ToStringBuilder(this)
				.append("name", getName())
				.append("namespace", getNamespace())
				.append("type", getType())
				.toString();
	}
	
	/**
	 * Builds a key whose type is the ComplexType schema type, so it equals only keys made with
	 * that same type.
	 */
	public static EntityKey createEntityKey(String name, String namespace){
		return new EntityKey(name, namespace, ComplexType.type);
	}
}
