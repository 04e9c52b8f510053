package oracle.communications.ordermanagement.model.workgroup;

import com.metasolv.oms.orderModel.x2002.x06.x25.CreateChildOrderTaskType;
import com.metasolv.oms.orderModel.x2002.x06.x25.TaskDocument;
import com.metasolv.oms.orderModel.x2002.x06.x25.TaskType;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class CreateChildOrderTaskProvider extends XmlEntityProvider
{
  /**
   * Class logger.
   */
  private static Log log = LogFactory.getLog(CreateChildOrderTaskProvider.class); 

  /**
   * Provider type.
   */
  public static final String XML_TYPE = "task";

  /**
   * The configured list of createChildOrderTasks.
   */
  private List<CreateChildOrderTaskType> tasks = Collections.emptyList();
  
  /**
   * Name of the namespace attribute on the CreateChildOrder XML Object
   */
  private static final QName namespaceQName = new QName("namespace");
  
  /**
   * Name of the version attribute on the CreateChildOrder XML Object
   */
  private static final QName versionQName = new QName("version");

  
  /**
   * Protected constructor, called by XmlObjectMetaData.
   */
  protected CreateChildOrderTaskProvider()
  {
    super(XML_TYPE);
  }

  /**
   * Set the List of tasks to the tasks that are CreateChildOrder Tasks
   */
  @Override
  protected void setXmlObjects(List<? extends XmlObject> data)
  {
    List<CreateChildOrderTaskType> newRules = new ArrayList<CreateChildOrderTaskType>();
    
    // Every element is cast to TaskDocument, so any other document type in the data throws
    // ClassCastException and the previously loaded list stays in place.
    for( XmlObject obj : data )
    {
      TaskDocument taskDocument = (TaskDocument) obj;
      TaskType task = taskDocument.getTask();
      // Only create-child-order tasks are kept; every other task kind is dropped silently.
      if ( task instanceof CreateChildOrderTaskType )
      {
        newRules.add( (CreateChildOrderTaskType)task );
      }
    }
    
    // The list is replaced as a whole and read-only, so readers see either the old list or the new
    // one, never a partly built one.
    tasks = Collections.unmodifiableList( newRules );
    
    if (log.isTraceEnabled())
    {
      log.trace("exit setXmlObjects");
    }

  }

  /**
   * Return the list of CreateChildOrderTaskType objects
   */
  protected List<CreateChildOrderTaskType> getAllTasks()
  {
    return tasks;
  }
  
  /**
   * Return the CreateChildOrderTaskType representation that corresponds to the supplied taskType
   * Matching the cartridge id and the mnemonic
   */
  protected CreateChildOrderTaskType getCreateChildOrderTaskType( CreateOrderTask taskType )
  {
    CreateChildOrderTaskType childOrderTaskType = null;

    // This is a linear scan that returns the first match, so if two tasks have the same cartridge
    // and a name that differs only by case, the one listed earlier wins.
    for ( CreateChildOrderTaskType t : getAllTasks() )
    {
      // The cartridge is compared by numeric id, and the name comparison ignores case, so "Foo"
      // matches mnemonic "FOO".
      if ( getCartridgeId( t ) == taskType.getCartridgeID() && t.getName().equalsIgnoreCase(taskType.getMnemonic()) )
      {
        childOrderTaskType = t;
        break;
      }
    }

    // This is null when no configured task matches.
    return childOrderTaskType;
  }
  
  /**
   * Return the Cartridge ID corresponding to this CreateChildOrderTaskType
   * @param createOrderTask
   * @return the cartridgeID
   */
  private long getCartridgeId( CreateChildOrderTaskType createOrderTask )
  {
    // Both attributes must be present: if selectAttribute returns null here, the call throws
    // NullPointerException.
    String namespace = createOrderTask.selectAttribute(namespaceQName).getDomNode().getNodeValue();
    String version = createOrderTask.selectAttribute(versionQName).getDomNode().getNodeValue();
    
    // The id is resolved from namespace and version on every call, so each match test queries the
    // metadata.
    return getMetaData().getCartridge(namespace, version).getID();
  }
  
  /**
   * Return the MetaData
   * @return metadata
   */
  private MetaData getMetaData()
  {
    return MetaDataManager.getMetaData();
  }

}
