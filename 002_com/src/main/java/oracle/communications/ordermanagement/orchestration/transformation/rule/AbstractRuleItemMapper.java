/*
 * Applies one mapping rule item by copying a computed value from a source order item onto an
 * attribute of a mapped target order item. Subclasses supply the value through
 * calculateTargetValue and name the source and target properties. map stores the two items, then
 * sends strings, leaf elements or collections of either through mapStringValue. On the way it
 * fills in metadata defaults, places values inside multi-instance groups and records breadcrumbs.
 * Attribute names, metadata maps, the target property and the multi-instance key are resolved
 * lazily and cached in fields, so one instance keeps its first resolved values across later map
 * calls.
 */
package oracle.communications.ordermanagement.orchestration.transformation.rule;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractMappingRuleItemType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingPropertyRefType;
import com.oracle.xmlns.communications.ordermanagement.model.MappingRuleType;
import com.oracle.xmlns.communications.ordermanagement.model.MultiInstanceType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItemProperty;
import oracle.communications.ordermanagement.orchestration.transformation.OrderItems;
import oracle.communications.ordermanagement.orchestration.transformation.OrderTransformationFactory;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.model.AttributeMetadata;
import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel;
import oracle.communications.ordermanagement.orchestration.transformation.model.OrderTransformationModel.MultiInstanceDefinition;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItemProperty;
import oracle.communications.ordermanagement.orchestration.transformation.sequence.MappedOrderItemProperty.AttributeModifiers;
import oracle.communications.ordermanagement.rule.XMLRuleException;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.Element;

public abstract class AbstractRuleItemMapper implements Mapper {
    
    /**
     * Reference sentinel that marks a metadata cache as not yet loaded. It differs from null,
     * which is a valid cached result meaning no metadata.
     */
    private static final Map<String,AttributeMetadata> UNINITIALIZED_METADATA = Collections.emptyMap();
    /**
     * String sentinel for lazily resolved fields. It is always tested with ==, so only this exact
     * instance counts as unset, never an equal string.
     */
    private static final String NOT_SET = "<NOT_SET>";
    
    private final OrderTransformationModel model;
    
    private String sourceAttribute = NOT_SET;
    private String targetAttribute = NOT_SET;
    
    private OrderItem source;
    private final MappingRuleType rule;
    private MappedOrderItem target;
    private MappedOrderItemProperty targetProperty;
    private Breadcrumb breadcrumb;
    /**
     * Set only while mapStringValue replaces an empty value with the target attribute's default.
     * Subclasses read it through isDefaultValue.
     */
    private boolean targetDefault = false;
    /**
     * Records whether the last applySourceDefault call substituted the source attribute's default.
     */
    private boolean sourceDefault = false;
    
    private Map<String,AttributeMetadata> allSourceMetadata = UNINITIALIZED_METADATA;
    private Map<String,AttributeMetadata> allTargetMetadata = UNINITIALIZED_METADATA;
    /**
     * Holds NOT_SET until first resolved. After that, null means the rule item is not
     * multi-instance, and any other value is the key path inside the target property.
     */
    private String multiInstanceKeyPath = NOT_SET;
    /**
     * Filled together with multiInstanceKeyPath from the same definition. It stays null when there
     * is no definition.
     */
    private String multiInstancePath;
    private String multiInstanceKey;
    
    
    
    public AbstractRuleItemMapper(MappingRuleType rule) {
        super();
        
        this.rule = rule;
        
        // The model is taken from the factory singleton once, at construction, and used for every
        // later metadata and multi-instance lookup.
        this.model = OrderTransformationFactory.instance().getModel();
    }

    
    
    @Override
    public boolean map(OrderItem source, MappedOrderItem target) throws TransformationException {
        
        // Must run first, because the abstract value calculation and every getter below read
        // source and target from these fields.
        initMap(source, target);

        Object value = calculateTargetValue();
        boolean somethingChanged = false;
        // A null value or an empty collection is treated as nothing to map. It becomes "" only
        // when the target attribute has a default, so mapStringValue can then substitute that
        // default. Otherwise it stays null and nothing is written.
        if ( ( value == null ) || ( ( value instanceof Collection ) &&
             ( Collection.class.cast(value).isEmpty() ) ) ) {
            // This local hides the boolean field of the same name and holds the metadata default
            // string.
            String targetDefault = getTargetDefaultValue();
            value = ( targetDefault == null ) ? null : "";
        }
        if ( value != null ) {
            this.targetDefault = false;
            int initialChangeCount = target.getChangeCount();
            String targetAttr = getTargetAttribute();
            // The entity breadcrumb is built once per instance, from the first source item seen,
            // and reused on later calls.
            if ( breadcrumb == null ) {
                breadcrumb = new BreadcrumbImpl(source, rule);
            }
            
            if ( value instanceof String ) {
            	String strValue = String.class.cast(value);
            	somethingChanged = mapStringValue(targetAttr, strValue);
            	
            } else if ( value instanceof Element ) {
            	somethingChanged = mapElementValue(targetAttr, Element.class.cast(value));
            	
            } else if ( value instanceof Collection ) {
            	Collection<? extends Object> values = Collection.class.cast(value);
            	// The collection cannot be empty here, because empty collections were turned into
            	// "" or null above. Its first element alone decides whether every element is
            	// handled as a string or as an element.
            	Object first = values.iterator().next();
            	if ( first instanceof String ) {
            		mapStringValues(targetAttr, (Collection<String>)value);
            		
            	} else if ( first instanceof Element ) {
            		mapElementValues(targetAttr, (Collection<Element>)value);
            		
            	} else {
            		unexpectedType(first);
            	}
            	
            } else {
            	unexpectedType(value);
            }
            
            // The result comes from the target's change count, not from the helpers' return
            // values, because the private mapStringValue always returns true. For example, a count
            // of 4 before and 4 after gives false.
            somethingChanged = (target.getChangeCount() > initialChangeCount);
        }
        
        return somethingChanged;
    }
    
    
    protected void initMap(OrderItem source, MappedOrderItem target) {
        this.source = source;
        this.target = target;
    }


    /**
     * Always throws. It reports the offending runtime class together with this rule item and the
     * source item id.
     */
    private void unexpectedType(Object value) throws TransformationException {
		throw new TransformationException("Unexpected value type found when applying " +
				this + " to source order item " + source.getId() + ": " +
				value.getClass().getCanonicalName());
	}


	/**
	 * Returns null, a String, an Element, or a non-empty Collection of Strings or Elements. Any
	 * other type makes map throw.
	 */
	protected abstract Object calculateTargetValue() throws TransformationException;
    
    protected boolean isDefaultValue() { 
        return targetDefault; 
    }
    
    protected boolean isSourceDefaultValue() {
        return sourceDefault;
    }
    
    protected String getSourceAttribute() throws TransformationException {
        // Resolved once from the source property reference and kept for the life of this instance.
        if ( sourceAttribute == NOT_SET ) {
            sourceAttribute = OrderItems.getAttributeName( source,
                                                           getSourcePropertyRef() );
        }
        return sourceAttribute;
    }
    
    protected String getTargetAttribute() throws TransformationException {
        // Resolved against the target item held at first use. Later map calls with another target
        // reuse this name.
        if ( targetAttribute == NOT_SET ) {
            targetAttribute = OrderItems.getAttributeName(target, getTargetPropertyRef());
        }
        return targetAttribute;
    }

    protected abstract MappingPropertyRefType getSourcePropertyRef();
    
    protected abstract MappingPropertyRefType getTargetPropertyRef();
    
    /**
     * For a structured name, the property is looked up by its property part and the value is read
     * at its attribute path. For a plain name, the whole property value is used. A missing
     * property gives null, which is then passed to the default handling.
     */
    protected Object getSourceValue() throws TransformationException {
        String srcAttribute = getSourceAttribute();
        boolean structured = OrderItems.isStructured(srcAttribute);
        OrderItemProperty property = source.getProperty(structured ? OrderItems.getPropertyName(srcAttribute) : srcAttribute);
        String result = null;
        if ( property != null ) {
            if ( structured ) {
                result = property.getValue(OrderItems.getAttributePath(srcAttribute));
            } else {
                result = property.getValue();
            }
        }
        
        return applySourceDefault(result);
    }
    
    protected String applySourceDefault(String value) throws TransformationException {
    	// Null and empty are treated alike. Either one is replaced by the metadata default when
    	// there is one; otherwise the original null or empty value is returned unchanged.
    	if ( value == null || value.isEmpty() ) {
            String defaultValue = getSourceDefaultValue();
            sourceDefault = (defaultValue != null);
            if (sourceDefault) {
                return defaultValue;
            }
        } else {
            sourceDefault = false;
        }
    	return value;
    }

	protected Collection<Element> getSourceValues() throws TransformationException {
		// A missing property yields an empty list rather than null. A plain, non-structured
		// attribute yields its whole property element as a single item.
		Collection<Element> result = Collections.<Element>emptyList();
		String srcAttribute = getSourceAttribute();
		OrderItemProperty property = getSource().getProperty(OrderItems.getPropertyName(srcAttribute));
		if ( property != null ) {
			if ( OrderItems.isStructured(srcAttribute) ) {
				result = OrderItems.getElementsByPath(property.getElement(), OrderItems.getAttributePath(srcAttribute));
			} else {
				result = Collections.<Element>singleton(property.getElement());
			}
		}
		return result;
	}
	
    protected String getSourceDefaultValue() throws TransformationException {
        AttributeMetadata metadata = getAttributeMetadata(getSource(), getSourceAttribute());
        return (metadata == null) ? null : metadata.getDefaultValue();
    }
    
    protected String getTargetDefaultValue() throws TransformationException {
    	AttributeMetadata metadata = getAttributeMetadata(getTarget(), getTargetAttribute());
    	return (metadata == null) ? null : metadata.getDefaultValue();
    }
    
	/**
	 * Metadata is keyed by the attribute path part of the name. The result is null when the map is
	 * null or has no entry for that path.
	 */
	protected AttributeMetadata getAttributeMetadata(OrderItem orderItem, String attribute) throws TransformationException {
		Map<String, AttributeMetadata> allAttributeMetadata = getAllAttributeMetadata(orderItem, attribute);
		return (allAttributeMetadata == null) ? null : allAttributeMetadata.get(OrderItems.getAttributePath(attribute));
	}

	protected Map<String, AttributeMetadata> getAllAttributeMetadata(OrderItem orderItem, String attribute) throws TransformationException {
		// Returns null when there is no attribute name or the item has no spec reference. Only the
		// current source and target, compared by identity, get their maps cached.
		if ( (attribute != null) && (orderItem.getOrderItemSpecRef() != null)) {
        	
            if ( (orderItem == getTarget()) && (allTargetMetadata != UNINITIALIZED_METADATA) ) {
            	return allTargetMetadata;
            } else if ( (orderItem == getSource()) && (allSourceMetadata != UNINITIALIZED_METADATA) ) {
            	return allSourceMetadata;
            } else {
                // The model returns metadata for the whole property named by the attribute. A null
                // result is cached too, since null is not the sentinel.
                Map<String, AttributeMetadata> result = getModel().getAttributeMetadata(orderItem, OrderItems.getPropertyName(attribute));
	            if ( orderItem == getTarget() ) {
	            	allTargetMetadata = result;
	            } else if ( orderItem == getSource() ) {
	            	allSourceMetadata = result;
	            }
	            return result;
            }
        }

		return null;
	}

    
    @Override
    public String toString() {
        return getMappingRuleItemDescription(rule, getRuleItem());
    }

    /**
     * Builds a label from the rule item name and the rule's universal name. It is used in every
     * exception message through toString.
     */
    public static String getMappingRuleItemDescription(MappingRuleType rule, AbstractMappingRuleItemType ruleItem) {
        return "Mapping Rule Item \"" + ruleItem.getName() + "\" in Mapping Rule \"" + OrderItems.getUniversalName(rule.getName(), rule.getNamespace()) + "\"";
    }

    public OrderItem getSource() {
        return source;
    }

    public abstract AbstractMappingRuleItemType getRuleItem();
    

    public MappedOrderItem getTarget() {
        return target;
    }
    
    public MappingRuleType getMappingRule() {
        return rule;
    }
    
    
    
    /**
     * Picks the attribute modifiers, writes the value through the protected overload, and then
     * updates the entity and attribute breadcrumbs for the element that was written.
     */
    private boolean mapStringValue(String targetAttribute, String value) throws TransformationException {
    	AttributeMetadata metadata = getAttributeMetadata(getTarget(), targetAttribute);
    	boolean multiValue = (metadata == null) ? false : metadata.supportsMultivalue();
        // Cleared first so a default flagged by an earlier value does not carry over to this one.
        this.targetDefault = false;
        String targetValue = value;
        // An empty string, including the "" placed by map when nothing was calculated, is replaced
        // by the target default when one exists.
        if ( value.isEmpty() ) {
            String defaultValue = getTargetDefaultValue();
            if ( defaultValue != null ) {
            	targetValue = defaultValue;
                targetDefault = true;
            }
        }
        EnumSet<AttributeModifiers> modifiers;
        if ( isDefaultValue() ) {
			modifiers = targetDefault ? MappedOrderItemProperty.TARGET_DEFAULT_MODIFIER : MappedOrderItemProperty.SOURCE_DEFAULT_MODIFIER;
			if (multiValue) {
				// The shared static modifier set is copied before MULTI_VALUE is added, so the
				// constant is never changed.
				modifiers = EnumSet.copyOf(modifiers);
				modifiers.add(AttributeModifiers.MULTI_VALUE);
			}
        } else {
        	modifiers = multiValue ?  MappedOrderItemProperty.MULTI_VALUE : MappedOrderItemProperty.NO_MODIFIERS;
        }
        Element mappedElement = mapStringValue(targetAttribute, targetValue, metadata, modifiers);
        if ( mappedElement != null) {
        	target.getBreadcrumbsManager().addEntityMapping(breadcrumb);
        	
        	AttributeBreadcrumb attributeBreadcrumb = getAttributeBreadcrumb();
        	// With no attribute breadcrumb, any mapping already recorded for this element is
        	// removed. This keeps the element from holding a stale breadcrumb.
        	if ( attributeBreadcrumb == null ) {
        		target.getBreadcrumbsManager().removeAttributeMapping(mappedElement);
        	} else {
        		target.getBreadcrumbsManager().addAttributeMapping(breadcrumb, attributeBreadcrumb, mappedElement);
        	}
        	
        }
        return true;
    }

	protected Element mapStringValue(String targetAttribute, String value, AttributeMetadata metadata, EnumSet<AttributeModifiers> modifiers) throws TransformationException {
		// In multi-instance mode the value is written under the matching instance group. If the
		// target is the key attribute itself, the written text must equal the instance key, or an
		// exception is thrown.
		if ( isMultiInstance() ) {
		    Element mappedTo = getTargetProperty().mapAttributeValue(value, targetAttribute, modifiers,
		                                           getMultiInstanceParent(targetAttribute));
		    if ( getMultiInstanceKeyPath().equals(OrderItems.getAttributePath(targetAttribute)) &&
		         !getMultiInstanceKeyValue().equals(mappedTo.getTextContent()) ) {
		        throw new TransformationException("Mapped key value \"" + mappedTo.getTextContent() + "\" should be the same as instance key \"" + getMultiInstanceKeyValue() + "\" for " + this);
		    }
		    return mappedTo;
		} else {
			// Outside multi-instance mode, an attribute whose metadata allows a multi-value parent
			// is rejected, because no instance is known to put it in.
			if ( (metadata != null) && metadata.supportsMultivalueParent() ) {
				throw new TransformationException("Cannot have multi instance parent for mapping " + this);
			}
			return getTargetProperty().mapAttributeValue(value, targetAttribute, modifiers);
		}
	}

	protected AttributeBreadcrumb getAttributeBreadcrumb() throws TransformationException {
		AttributeBreadcrumb result = null;
		boolean forwardDataPropagation = false;
		boolean reverseDataPropagation = false;
		AttributeMetadata sourceMetadata;
		AttributeMetadata targetMetadata;
		// A breadcrumb is only recorded for single-valued attributes that propagate data forward or in reverse
		if ( 
				rule.getSupportsDataPropagation() && 
				(this instanceof DataPropagationMapper) && ( (
						((sourceMetadata = getAttributeMetadata(getSource(), getSourceAttribute())) != null) && 
						(forwardDataPropagation = sourceMetadata.supportsForwardPropagation()) && 
						(sourceMetadata.getMaxOccurs() == 1) && 
						!sourceMetadata.supportsMultivalueParent() ) || 
				(
						((targetMetadata = getAttributeMetadata(getTarget(), getTargetAttribute())) != null) &&
						(reverseDataPropagation = targetMetadata.supportsReversePropagation() && 
						(targetMetadata.getMaxOccurs() == 1) && 
						(!targetMetadata.supportsMultivalueParent() || isMultiInstance()))
				) )
		) {
		    AttributeMetadata targetMetadata1;
		    // Forward propagation is already known to hold here. If the target also allows reverse
		    // propagation, the mapping is rejected, because one mapping cannot propagate both
		    // ways.
		    if ( forwardDataPropagation && 
		         (targetMetadata1 = getAttributeMetadata(getTarget(), getTargetAttribute())) != null &&
		          targetMetadata1.supportsReversePropagation() ) {
		        throw new TransformationException("Cannot use reverse data propagation and forward data propagation for same mapping. " + this + " from source order item " + getSource().getId() + " to target order item " + getTarget().getId());
		    }
		    // Multi-instance breadcrumbs also carry the key path and key value, so the exact
		    // instance can be found again.
		    if ( isMultiInstance() ) {
		        result = new AttributeBreadcrumbImpl(getSourceAttribute(), getTargetAttribute(), getRuleItem().getName(), getMultiInstanceKeyPath(), getMultiInstanceKeyValue(), forwardDataPropagation, reverseDataPropagation);
		    } else {
		        result = new AttributeBreadcrumbImpl(getSourceAttribute(), getTargetAttribute(), getRuleItem().getName(), forwardDataPropagation, reverseDataPropagation);
		    }
		}
		return result;
	}
    
    /**
     * Each string is mapped separately to the same target attribute.
     */
    private boolean mapStringValues(String targetAttribute, Collection<String> values) throws TransformationException {
    	boolean somethingChanged = false;
    	for ( String value : values ) {
    		if ( mapStringValue(targetAttribute, value)) {
    			somethingChanged = true;
    		};
    	}
    	return somethingChanged;
    }
	
	private boolean mapElementValue(String targetAttribute, Element value) throws TransformationException {
		// Only leaf elements are accepted, and their text is mapped as a string. Any element with
		// structure makes the mapping fail, and the message shows its XML.
		if ( XMLHelper.isLeaf(value) ) {
			return mapStringValue(targetAttribute, value.getTextContent());
		} else {
			throw new TransformationException("Expected simple type for source when applying " + this + " to source order item " + source.getId() + ", not " + XMLHelper.asXML(value, false, true));
		}
    }
	
    private boolean mapElementValues(String targetAttribute, Collection<Element> values) throws TransformationException {
    	boolean somethingChanged = false;
    	for ( Element value : values ) {
    		if ( mapElementValue(targetAttribute, value)) {
    			somethingChanged = true;
    		};
    	}
    	return somethingChanged;
    }

    /**
     * Finds or creates the instance group for the current key and returns the element that should
     * contain the target attribute.
     */
    protected Element getMultiInstanceParent(String targetAttribute) throws TransformationException {
        String keyPath = getMultiInstanceKeyPath();
        String keyValue = getMultiInstanceKeyValue();
        String targetPath = OrderItems.getAttributePath(targetAttribute);
        String instancePath = getInstancePath(targetPath);
        Element existingKey = getExistingKey(keyPath, keyValue);
        Element instance = null;
        // Walks up from the matching key element, trimming one path step per parent, until the
        // path equals the instance path. For example, key path a/b/key with instance path a/b
        // trims to a/b after one step, so the key's parent is the instance.
        if ( existingKey != null ) {
            instance = existingKey;
            String path = keyPath;
            while ( !path.equals(instancePath) ) {
                instance = (Element)instance.getParentNode();
                path = path.substring(0, path.lastIndexOf('/'));
            }
        } else {
            // No key element holds this value yet, so a new instance group is created with the key
            // already written.
            instance = createInstance(instancePath, keyPath, keyValue);
        }
        return getParentRelativeToInstance(instance, instancePath, targetPath);
    }

    private Element getParentRelativeToInstance(Element instance, String instancePath, String targetPath) throws TransformationException {
        // Every component after the instance path except the last one is resolved as a group
        // beneath the instance. The last component is the attribute itself, and its parent is what
        // gets returned.
        String[] pathComponentsFromInstanceToTarget = OrderItems.getPathComponents(targetPath.substring(instancePath.length()));
        Element targetParent = instance;
        for (int i = 0; i < pathComponentsFromInstanceToTarget.length-1; i++) {
            targetParent = getTargetProperty().getGroup(pathComponentsFromInstanceToTarget[i], targetParent, MappedOrderItemProperty.NO_MODIFIERS);
        }
        return targetParent;
    }

    private Element createInstance(String instancePath, String keyPath, String keyValue) throws TransformationException {
        // The group is requested with MULTI_VALUE so that a new instance is produced for this key.
        // The key value is then written at the key path inside it.
        Element instance = getTargetProperty().getGroup(instancePath, null, MappedOrderItemProperty.MULTI_VALUE);
        getTargetProperty().mapAttributeValue(keyValue, keyPath, MappedOrderItemProperty.NO_MODIFIERS, getParentRelativeToInstance(instance, instancePath, keyPath));
        return instance;
    }

    private Element getExistingKey(String keyPath, String keyValue) throws TransformationException {
        // Returns the first key element whose text equals the key value exactly, or null when none
        // matches.
        for ( Element key : OrderItems.getElementsByPath(getTargetProperty().getElement(), keyPath) ) {
            if ( key.getTextContent().equals(keyValue) ) {
                return key;
            }
        }
        return null;
    }

    private String getInstancePath(String targetPath) throws TransformationException {
        // Called only for its side effect of loading multiInstancePath from the model definition.
        getMultiInstanceKeyPath();
        if ( multiInstancePath == null ) {
            throw new TransformationException("No instance path found for " + this);
        }
        // A target path equal to the instance path would put the value directly on the instance
        // group, so it is rejected.
        if ( targetPath.equals(multiInstancePath) ) {
            throw new TransformationException("Invalid multi-instance mapping for " + this + ". The target path " + targetPath + " cannot be the same as the instance path");
        }
        return multiInstancePath;
    }

    protected boolean isMultiInstance() throws TransformationException {
        return getMultiInstanceKeyPath() != null;
    }

    protected String getMultiInstanceKeyPath() throws TransformationException {
        if ( multiInstanceKeyPath == NOT_SET ) {
            MultiInstanceDefinition def = model.getMultiInstanceDefinition(getRuleItem(), getTarget());
            if ( def == null ) {
                // A rule item that declares multi-instance but has no model definition is an
                // error. Without that declaration, null is cached to mark single-instance mode.
                if ( getRuleItem().isSetMultiInstance() ) {
                    throw new TransformationException("No multi-instance key path found for " + this);
                }
                multiInstanceKeyPath = null;
            } else {
                multiInstanceKeyPath = def.getInstanceKeyPath();
                multiInstancePath = def.getInstancePath();
            }
        }
        return multiInstanceKeyPath;
    }

    protected String getMultiInstanceKeyValue() throws TransformationException {
        // Once found, the key is cached. Later map calls on this instance reuse it even if the
        // source changes.
        if ( multiInstanceKey != null ) {
            return multiInstanceKey;
        }
        MultiInstanceType multiInstance = getRuleItem().getMultiInstance();
        String value = null;
        // The key comes either from a source property, which may be structured, or from an XQuery
        // expression evaluated against the source element. A rule item with neither is malformed.
        if ( multiInstance.isSetKeyValuePropertyRef() ) {
            String attributeName = OrderItems.getAttributeName(multiInstance.getKeyValuePropertyRef());
            OrderItemProperty property = getSource().getProperty(OrderItems.getPropertyName(attributeName));
            if ( property != null ) {
                value = OrderItems.isStructured(attributeName) ? property.getValue(OrderItems.getAttributePath(attributeName)) : property.getValue();
            }
        } else if ( multiInstance.isSetKeyValueExpression() ) {
            try {
                value = getModel().getXqueryExpressionRuleHelper().evaluateString(multiInstance.getKeyValueExpression(), getSource().getElement(), null); 
            } catch (XMLRuleException e) {
                throw new TransformationException("Failed to evaluate key value expression for " + this, e);
            }
        } else {
            throw new TransformationException("Malformed multi-instance rule item has neither property ref nor expression: " + this);
        }
        // An empty or missing key is rejected so that it can never match or create an instance.
        if ( value == null || value.isEmpty() ) {
            throw new TransformationException("Invalid instance key \"" + value + "\" for " + this);
        }
        multiInstanceKey = value;
        return value;
    }

    protected OrderTransformationModel getModel() {
        return model;
    }
    
    public MappedOrderItemProperty getTargetProperty() throws TransformationException {
		// The target property is added on first use and reused afterwards, so one instance writes
		// to a single property object.
		if ( targetProperty == null ) {
			targetProperty = getTarget().addProperty(getTargetAttribute());
		}
		return targetProperty;
	}


}
