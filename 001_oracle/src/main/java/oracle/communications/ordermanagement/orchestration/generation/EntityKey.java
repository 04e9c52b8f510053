package oracle.communications.ordermanagement.orchestration.generation;

import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.xmlbeans.SchemaType;

/**
 *  Encapsulates the logical identity of an entity's name, namespace, and the type.
 */
public class EntityKey implements Comparable<EntityKey> {

	private final String name;
	private final String namespace;
    private final SchemaType type;
    
    /**
     * Cached hash; 0 means not yet computed. A key whose real hash is 0 recomputes on every call,
     * which gives the same value because the fields are final.
     */
    private int hashCode = 0;
    
	/**
	 * Creates a new EntityKey.  Sets its name, namespace, and type.
	 * @param name - name of the entity.
	 * @param namespace - namespace of the entity.
	 * @param type - type of the entity.
	 */
	public EntityKey (final String name, final String namespace, final SchemaType type) {
		this.name = name;
		this.namespace = namespace;
	    this.type = type;
	}

	/**
	 * @return name of the entity.
	 */
	public String getName () {
		return name;
	}

	/**
	 * @return namespace of the entity.
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * @return type of the entity.
	 */
	public SchemaType getType() {
		return type;
	}

	@Override
	public int hashCode() {
        
        if( hashCode == 0 ) {
            hashCode =  new HashCodeBuilder()
                     .append(getName())
                     .append(getNamespace())
                     .append(getType())
                     .toHashCode();
        }
        
        return hashCode;
	}	

	@Override
	public boolean equals(final Object other) {
	    
	    // Also returns false for null. Subclasses count as equal when all three fields match.
	    if( !(other instanceof EntityKey) )
	        return false;
	    
	    if( this == other )
	        return true;
	        
	    EntityKey otherKey = (EntityKey) other;
		 
		return new EqualsBuilder()
					.append(getName(), otherKey.getName())
					.append(getNamespace(), otherKey.getNamespace())
					.append(getType(), otherKey.getType())
					.isEquals();
	}

    /**
     * Orders by name, then namespace, then type, matching the fields used by equals. A null
     * argument throws NullPointerException.
     */
    @Override
    public int compareTo( final EntityKey otherKey ) {
        
        return new CompareToBuilder()
                .append(getName(), otherKey.getName())
                .append(getNamespace(), otherKey.getNamespace())
                .append(getType(), otherKey.getType(), Comparator.comparing((SchemaType t) -> String.valueOf(t)))
                .toComparison();
    }
    
    @Override
    public String toString() {
        
        return new ToStringBuilder( this )
        .append( "name", getName() )
        .append( "namespace", getNamespace() )
        .append( "type", getType() )
        .toString();
    }


}
