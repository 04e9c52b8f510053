/*
 * Loads orchestration model XML documents and builds lookups from them. One map finds an item
 * specification by the complex data type it references. The other finds each specification's name,
 * fulfillment pattern and ID property references. setXmlObjects rebuilds both maps, the combined
 * Model and the XQueryEntityResolver from scratch, so lookups reflect only the latest load. Entity
 * lookups delegate to that resolver. Maps and resolver are null until setXmlObjects has run.
 */
package oracle.communications.ordermanagement.orchestration.execution.provider.impl;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexDataTypeRefType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityType;
import com.oracle.xmlns.communications.ordermanagement.model.LocalOrderItemPropertyRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationModelType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderItemSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.orchestration.execution.provider.OrchestrationMetadataProvider;
import oracle.communications.ordermanagement.orchestration.generation.Model;
import oracle.communications.ordermanagement.orchestration.generation.XQueryEntityResolver;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Node;

/**
 * An implementation of a {@link OrchestrationMetadataProvider} which loads
 * orchestration-specific information out of XML documents into convenient
 * lookups.
 *
 */
public class OrchestrationMetadataProviderImpl extends
        XmlEntityProvider implements OrchestrationMetadataProvider {
    
    /**
     * Passed to the superclass constructor as the XML type this provider registers for.
     */
    private static final String XML_TYPE = "orchestrationModel";
    private static final Log LOG = LogFactory.getLog(OrchestrationMetadataProviderImpl.class);
    
    /**
     * Built from every orchestration model in the most recent load.
     */
    private Model model;
    /**
     * {@code MultiKey<ComplexDataTypeRefType>} to {@link OrderItemSpec} map.
     */
    private Map<MultiKey<?>, OrderItemSpec> itemSpecsByCdt;
    
    /**
     * {@code MultiKey<OrderItemSpec, Property>} to
     * {@link LocalOrderItemPropertyRef} map.
     */
    private Map<MultiKey<?>, LocalOrderItemPropertyRef> itemSpecProperties;
    
    private XQueryEntityResolver entityResolver;

    /**
     * Simple constructor which delegates to
     * {@link XmlEntityProvider#XmlEntityProvider(String)} and passes
     * {@value #XML_TYPE} as the registered XML type for this provider.
     */
    public OrchestrationMetadataProviderImpl() {
        super(XML_TYPE);
    }

    @Override
    public OrderItemSpec getItemSpecByCdtType(String typeNamespace, String typeName) {
        // Key parts are name, namespace and schema type, in the same order used when loading, so
        // the parameters are swapped to match. It matches only when the stored reference's
        // schemaType() equals ComplexDataTypeRefType.type; otherwise the result is null.
        return itemSpecsByCdt.get(createKey(typeName, typeNamespace, ComplexDataTypeRefType.type));
    }
    
    @Override
    public LocalOrderItemPropertyRef getPropertyRef(OrderItemSpec itemSpec,
            Property property) {
        // The key pairs the item spec's own name, namespace and type key with the property; an
        // unknown pair returns null.
        return itemSpecProperties.get(createKey(itemSpec, property));
    }

    @Override
    public EntityType getEntity(SchemaType type, List<Node> propElems,
            String defaultNamespace) {
        return entityResolver.findEntity(type, propElems, defaultNamespace);
    }
    
    @Override
    public EntityType getEntity(SchemaType type, QName name) {
        // A null QName returns null without consulting the resolver.
        if(name != null){
            return getEntity(type, name.getNamespaceURI(), name.getLocalPart());
        }
        
        return null;
    }
    
    @Override
    public EntityType getEntity(SchemaType type, String namespace, String name){
    	return entityResolver.getEntity(type, namespace, name);
    }

    @Override
    protected void setXmlObjects(List<? extends XmlObject> data) {
        List<OrchestrationModelType> models = new ArrayList<>(data.size());
        // Fresh maps replace the previous ones, so entries from an earlier load do not survive.
        itemSpecsByCdt = new HashMap<>();
        itemSpecProperties = new HashMap<>();
        
        for (XmlObject obj : data) {
            // Objects that are not orchestration model documents are ignored.
            if (obj instanceof OrchestrationModelDocument) {
                OrchestrationModelDocument modelDoc = (OrchestrationModelDocument) obj;
                OrchestrationModelType model = modelDoc.getOrchestrationModel();
                models.add(model);

                // Any additional derived metadata should load here.
                loadItemSpecsByCdt(model);
            }
        }
        
        // The model and resolver are built after the loop, so the resolver sees every loaded
        // document.
        this.model = new Model(models);
        entityResolver = new XQueryEntityResolver(this.model);
    }
    
    
    /**
     * Specs without a complex data type are left out of the type map but still have their property
     * references loaded. When two specs share a key, the later one wins and an error is logged.
     */
    private void loadItemSpecsByCdt(OrchestrationModelType model) {
        for (OrderItemSpec itemSpec : model.getOrderItemSpecArray()) {
            if (itemSpec.isSetComplexDataType()) {
                ComplexDataTypeRefType cdtRef = itemSpec.getComplexDataType();
                MultiKey<?> cdtKey = createKey(cdtRef);
                if (itemSpecsByCdt.put(cdtKey, itemSpec) != null) {
                    LOG.error("Duplicate order item specification '"
                            + getUniversalName(itemSpec) + "' encountered; overwriting.");
                }
            }
            
            loadItemSpecProps(itemSpec);
        }
    }
    
    /**
     * Adds three entries per spec: name, fulfillment pattern and ID. HashMap.put returns the
     * previous value, so a duplicate is logged only when the earlier value was non-null.
     */
    private void loadItemSpecProps(OrderItemSpec itemSpec) {
        if (itemSpecProperties.put(createKey(itemSpec, Property.NAME),
                itemSpec.getItemNameProperty()) != null) {
            LOG.error("Duplicate 'name' property encountered on order item "
                    + "specification '" + getUniversalName(itemSpec) + "'; overwriting.");
        }
        
        if (itemSpecProperties.put(createKey(itemSpec, Property.FULFILLMENT_PATTERN),
                itemSpec.getProductSpecMappingProperty()) != null) {
            LOG.error("Duplicate 'fulfillment pattern mapping' property encountered on "
                    + "order item specification '" + getUniversalName(itemSpec) + "'; "
                    + "overwriting.");
        }
        
        if (itemSpecProperties.put(createKey(itemSpec, Property.ID), itemSpec
                .getItemIdProperty()) != null) {
            LOG.error("Duplicate 'ID' property encountered on order item specification '"
                    + getUniversalName(itemSpec) + "'; overwriting.");
        }
    }
    
    /**
     * A null entity or reference yields a null key instead of a MultiKey.
     */
    private static MultiKey<?> createKey(EntityType entity) {
        if (entity != null) {
            return createKey(entity.getName(), entity.getNamespace(), entity.schemaType());
        }
        
        return null;
    }
    
    private static MultiKey<?> createKey(EntityReferenceType entityRef) {
        if (entityRef != null) {
            return createKey(entityRef.getName(), entityRef.getNamespace(), 
                    entityRef.schemaType());
        }
        
        return null;
    }
    
    private static MultiKey<?> createKey(OrderItemSpec itemSpec, Property prop) {
        return new MultiKey<>(createKey(itemSpec), prop);
    }
    
    /**
     * MultiKey compares its parts by position, so every caller must pass name, namespace and type
     * in this order; for example, ("Item", "ns", T) never equals ("ns", "Item", T).
     */
    private static MultiKey<?> createKey(String name, String namespace, SchemaType type) {
        return new MultiKey<>(name, namespace, type);
    }
    
    /**
     * A namespace of "urn:x" and a name of "Item" produce "{urn:x}Item".
     */
    private static String getUniversalName(EntityType entity) {
        return "{" + entity.getNamespace() + "}" + entity.getName();
    }
}
