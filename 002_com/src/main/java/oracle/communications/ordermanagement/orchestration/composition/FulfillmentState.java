/*
 * Value object for a fulfillment state that can sit in a parent-child tree; identity is the pair
 * of name and namespace, so distinct instances with the same pair collapse in sets and pattern
 * lookups. States are built from a FulfillmentStateType model entry, then linked with addChild,
 * which also sets the child's parent so the condition evaluators can walk upward through
 * getParent.
 */
package oracle.communications.ordermanagement.orchestration.composition;

import com.metasolv.oms.orderModel.x2002.x06.x25.I18NDescriptionType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentStateType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class FulfillmentState implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String namespace;
    private String description="";
    private FulfillmentState parent;
    private Set<FulfillmentState> children;
    private int hashCode;
    private String toString;
    /**
     * Sentinel state built through the private constructor; it has no parent unless added as a
     * child.
     */
    public static final FulfillmentState NO_STATE = new FulfillmentState("NO_STATE", "","Default No FulfillmentState.");

    public FulfillmentState(FulfillmentStateType fulfillmentState)
    {
        this.name = fulfillmentState.getName();
        this.namespace = fulfillmentState.getNamespace();

        // Only descriptions without a language attribute are taken; when several have none the
        // last one wins, and with none the description stays the empty string.
        if (ArrayUtils.isNotEmpty(fulfillmentState.getDescriptionArray()))
        {
            for (I18NDescriptionType i18nDescription : fulfillmentState.getDescriptionArray())
            {
                if(i18nDescription.getLang()==null)
                {
                    this.description = i18nDescription.getStringValue();
                }
            }
        }
    }
    private FulfillmentState (String name,String namespace,String description)
    {
        this.name = name;
        this.namespace = namespace;
        this.description=description;       
    }

    public String getName()
    {
        return name;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean addChild(FulfillmentState childFulfillmentState)
    {
        boolean added = false;
        if (null != childFulfillmentState)
        {
            if (children == null)
            {
                children = new HashSet<FulfillmentState>();
            }
            added = children.add(childFulfillmentState);
            // The parent is set even when an equal child was already present and add returned
            // false, so a child added under a second state ends with that state as its parent.
            childFulfillmentState.setParent(this);
        }
        return added;
    }

    public FulfillmentState getParent()
    {
        return parent;
    }

    private void setParent(FulfillmentState parentFulfillmentState)
    {
        this.parent = parentFulfillmentState;
    }

    @Override
    public int hashCode()
    {
        // Zero doubles as the not-yet-computed marker, so a pair whose hash is zero is rehashed on
        // each call; both fields are final, so the cached value stays valid.
        if(hashCode==0)
        {
            hashCode = new HashCodeBuilder().append(this.name)
                    .append(this.namespace)
                    .toHashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Parent, children and description play no part in equality, matching hashCode.
        if (obj instanceof FulfillmentState)
        {
            FulfillmentState other = (FulfillmentState) obj;
            return new EqualsBuilder().append(this.getName(), other.getName())
                    .append(this.getNamespace(), ((FulfillmentState) obj).getNamespace())
                    .isEquals();
        }
        return false;
    }

    @Override
    public String toString()
    {
        // Memoized; name A with namespace N renders as [A][N].
        if (null == toString)
        {
            toString = new StringBuilder().append("[").append(this.name)
                    .append("]")
                    .append("[")
                    .append(this.namespace)
                    .append("]")
                    .toString();
        }
        return toString;
    }
}
