package oracle.communications.ordermanagement.orchestration.transformation.sequence;

import oracle.communications.ordermanagement.orchestration.transformation.OrderItem;
import oracle.communications.ordermanagement.orchestration.transformation.TransformationException;
import oracle.communications.ordermanagement.orchestration.transformation.rule.Breadcrumb;
import oracle.communications.ordermanagement.orchestration.transformation.rule.BreadcrumbManager;

import org.w3c.dom.Element;

/**
 * Specialization of the MappedOrderItem that supports the properties needed for sequential
 * transformation.
 */
public interface MappedOrderItem extends OrderItem, oracle.communications.ordermanagement.orchestration.transformation.MappedOrderItem
{
	//
	// Methods
	//
	
	/**
	 * Adds a property to the order item.
	 * @param path path of the property
	 * @return newly created property
	 * @throws TransformationException in case the property could not be added.
	 */
	MappedOrderItemProperty addProperty(String path) throws TransformationException;
	
	/**
	 * Gets the property with the given path
	 * @param path path of the property
	 * @return property instance, or null if no such property exists.
	 */
	@Override
	MappedOrderItemProperty getProperty(String path);
	
	/**
	 * Gets the change count. A change to the order item is any change in attribute values, e.g. adding or removing source or target properties.
	 * @return the change count
	 */
	int getChangeCount();
	
	/**
	 * Indicate that the order item has been changed in order to increase the change count.
	 */
	void changed();
	
	//
	// Convenience Methods
	//
	
	/**
	 * Propagates data by creating target properties from source properties. 
	 * @param sourceNode source data tree
	 * @param rootBreadcrumb breadcrumb path corresponding with the root of the data propagation rule
	 * @return created properties for given path, or null.
	 * @throws TransformationException if properties can not be created
	 */
	MappedOrderItemProperty mapProperty(Element sourceNode, Breadcrumb rootBreadcrumb) throws TransformationException;

	/**
	 * 
	 * @return breadcrumbs manager
	 */
	BreadcrumbManager getBreadcrumbsManager();
    
}
