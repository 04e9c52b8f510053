package oracle.communications.ordermanagement.xmlmetadata;

import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.xmlbeans.SchemaType;

/**
 * Key for entities, based on name, namespace and type.
 */
public class EntityKey implements Comparable<EntityKey>{
	private final String name;
	private final String namespace;
	private final SchemaType type;
	private int hashCode = 0;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            the entity name
	 * @param namespace
	 *            the entity namespace
	 * @param type
	 *            the entity type
	 */
	public EntityKey(String name, String namespace,SchemaType type) {
		this.name = name;
		this.namespace = namespace;
		this.type = type;
	}

	/**
	 * Gets the entity name.
	 * 
	 * @return the entity name
	 */	
	public String getName() {
		return name;
	}

	/**
	 * Gets the entity namespace.
	 * 
	 * @return the entity namespace
	 */	
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Gets the entity type.
	 * 
	 * @return the entity type
	 */
	public SchemaType getType() {
		return type;
	}

	@Override
	public int hashCode() {
		// The hash is computed once and cached, since the fields it reads are final. A key whose
		// real hash is zero is simply recomputed on every call.
		if(hashCode==0){
			hashCode = new HashCodeBuilder()
					.append(getName())
					.append(getNamespace())
					.append(getType())
					.toHashCode();
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object other) {
		// A null argument fails this instanceof test, so null is never equal to a key.
		if (!(other instanceof EntityKey)) {
			return false;
		}
		if (this == other) {
			return true;
		}
		EntityKey otherKey = (EntityKey) other;

		return new EqualsBuilder()
				.append(getName(), otherKey.getName())
				.append(getNamespace(), otherKey.getNamespace())
				.append(getType(), otherKey.getType())
				.isEquals();
	}

	@Override
	public int compareTo(EntityKey otherKey) {
		// Keys order by name, then namespace, then type. Two keys that are equal under equals
		// compare as zero.
		return new CompareToBuilder()
				.append(getName(), otherKey.getName())
				.append(getNamespace(), otherKey.getNamespace())
				.append(getType(), otherKey.getType(), Comparator.comparing((SchemaType t) -> String.valueOf(t)))				
				.toComparison();		
	}

	
	@Override
	public String toString()  {
		return new ToStringBuilder(this)
				.append("name", getName())
				.append("namespace", getNamespace())
				.append("type", getType())				
				.toString();
	}	
}
