/*
 * Passes data change notification metadata lookups on to the MetaData given with each call:
 * template node lookups go to its order templates, referenced-node checks to its master order
 * template. It holds no state of its own.
 */
package oracle.communications.ordermanagement.notification.impl;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import oracle.communications.ordermanagement.notification.DataChangeNotificationMetadataProvider;

/**
 * Looks up metadata for data change notification processing from the given MetaData.
 */
public class DataChangeNotificationMetadataProviderImpl
	implements DataChangeNotificationMetadataProvider 
{
	public DataChangeNotificationMetadataProviderImpl()
	{
	}
	
	@Override
	public OrderTemplateNode getMasterOrderTemplateNode(MetaData metadata, 
			long orderTypeId, long orderSourceId, long nodeId, String nodeTypeCode)
	{
		// The manager treats a null result as an error and throws OMSException naming the order
		// node id.
		return metadata.getOrderTemplates().findMasterOrderTemplateNode(
					orderTypeId, orderSourceId, nodeId, nodeTypeCode);
	}

	@Override
	public boolean isReferencedNode(MetaData metadata, OrderTemplateNode otNode)
	{
		return metadata.getMasterOrderTemplate().isReferencedNode(otNode);
	}

}
