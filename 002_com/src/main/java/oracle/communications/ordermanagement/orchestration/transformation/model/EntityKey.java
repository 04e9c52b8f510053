package oracle.communications.ordermanagement.orchestration.transformation.model;

import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Map key of an entity of the transformation model: its name and namespace. An entity, a
 * reference to it, its universal name ("{namespace}name", or the bare name without namespace) and
 * its name and namespace all give equal keys.
 */
public class EntityKey
{
    /**
     * Both fields are final, so a key cannot change while it is held in a hash map.
     */
    private final String name;
    private final String namespace;

    public EntityKey(final String name, final String namespace)
    {
        this.name = name;
        this.namespace = namespace;
    }

    public EntityKey(final String universalName)
    {
        // parts[0] is the name and parts[1] the namespace. For example, "{urn:x}Broadband" gives
        // Broadband and urn:x, so the key equals new EntityKey("Broadband", "urn:x").
        final String[] parts = OrderItems.splitUniversalName(universalName);
        this.name = parts[0];
        this.namespace = parts[1];
    }

    public EntityKey(final EntityType entity)
    {
        this(entity.getName(), entity.getNamespace());
    }

    public EntityKey(final EntityReferenceType ref)
    {
        this(ref.getName(), ref.getNamespace());
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof EntityKey))
        {
            return false;
        }
        final EntityKey otherKey = (EntityKey) other;
        // Both fields are compared null-safely, so a key without a namespace equals only another
        // key without a namespace.
        return new EqualsBuilder()
                .append(name, otherKey.name)
                .append(namespace, otherKey.namespace)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal keys hash alike. Null fields are allowed.
        return new HashCodeBuilder()
                .append(name)
                .append(namespace)
                .toHashCode();
    }

    /**
     * The universal name, for example "{urn:x}Broadband" for name Broadband in namespace urn:x.
     */
    @Override
    public String toString()
    {
        return OrderItems.getUniversalName(name, namespace);
    }
}
