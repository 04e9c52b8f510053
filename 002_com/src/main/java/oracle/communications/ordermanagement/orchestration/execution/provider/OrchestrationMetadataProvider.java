/*
 * Declares metadata lookups: an order item specification found by namespace and CDT name, a local
 * property reference of a specification for one Property kind, and an EntityType resolved from an
 * XMLBeans SchemaType by node path and name, by attribute name and namespace, or by QName.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider;

import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.w3c.dom.Node;

public interface OrchestrationMetadataProvider {

    OrderItemSpec getItemSpecByCdtType(String namespace, String cdtName);

    LocalOrderItemPropertyRef getPropertyRef(OrderItemSpec itemSpec, Property property);

    EntityType getEntity(SchemaType ot, List<Node> path, String name);

    EntityType getEntity(SchemaType ot, String attrName, String ns);

    EntityType getEntity(SchemaType ost, QName name);

    /**
     * The three kinds getPropertyRef can be asked for.
     */
    public enum Property {FULFILLMENT_PATTERN, ID, NAME}
}
