/*
 * Finds, on first request, the create-child-order task definition whose cartridge ID and mnemonic
 * match this task, and caches it on the instance. A single provider, held statically, is created
 * and registered with the XML metadata the first time any instance asks.
 */
package oracle.communications.ordermanagement.model.workgroup;

import com.metasolv.oms.orderModel.x2002.x06.x25.CreateChildOrderTaskType;
import com.brivanex.oms.model.workgroup.Task;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.xmlmetadata.XmlObjectMetaData;

public class CreateOrderTask extends Task {

  private static final long serialVersionUID = -8712734881177181154L;
  
  private CreateChildOrderTaskType xmlCreateChildOrderTask = null;
  
  /**
   * Shared by every instance; stays null until the first lookup builds and registers it.
   */
  private static CreateChildOrderTaskProvider provider = null;

  public CreateOrderTask(long tid, String type, String description, String mnemonic, String durationType, IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor,  short priorityOffset)
  {
    super(tid, type, description, mnemonic, durationType, cartridgeMetaDataAccessor, priorityOffset);
  }

  public CreateChildOrderTaskType getCreateChildOrderTaskType()
  {
    // A null result is not cached, so a task with no matching definition repeats the lookup on
    // every call.
    if (xmlCreateChildOrderTask == null)
    {
      
      /* Register provider */
      if (provider == null) {
        XmlObjectMetaData metadata = XmlObjectMetaData.instance();
        provider = new CreateChildOrderTaskProvider();
        metadata.registerProvider(provider);
      }

      // Matches on cartridge ID and on the mnemonic ignoring case, returning the first hit or
      // null.
      xmlCreateChildOrderTask = provider.getCreateChildOrderTaskType(this);
    }

    return xmlCreateChildOrderTask;
  }

}
