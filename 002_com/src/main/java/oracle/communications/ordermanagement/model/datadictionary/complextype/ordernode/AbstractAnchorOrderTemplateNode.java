package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.model.notification.DataChangeNotificationDef;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinition;
import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

import org.jaxen.XPath;

/**
 * This class is a wrapper of the OrderTemplateNode interface for a complex type anchor. The goal of this abstract class is to be able
 * to act like a OrderTemplateNode for the anchor represantastive and create "hidden" nodes at the same time 
 */
public abstract class AbstractAnchorOrderTemplateNode implements OrderTemplateNode
{
  /**
   * Besides delegating to the wrapped order template node, this wrapper keeps its own order type
   * and order source and serves as its own master order template node.
   */
  private static final long serialVersionUID = -4222763843314253336L;
  
  /** Base OrderTemplateNode node */ 
  private final OrderTemplateNode otNode;
  /** This field shall be true as we are dealing with a complex type */
  private final boolean complexType = true;
  /** This field identifies if we are dealing with a root node or not */
  private final boolean rootComplexType;
  /** This field identifies if we are dealing with a node container of a complex type */
  private final boolean complexTypeContainer;
  
  /**
   * These are fixed when the wrapper is built and are never read from the wrapped node, so they
   * can differ from the base node's values.
   */
  private final long orderType;
  private final long orderSource;

  /**
   * This constructor is used to wrap the base OrderTemplateNode associated to a complex type anchor definition.
   * @param otNode Base OrderTemplateNode associated to a complex type definition.
   */
  public AbstractAnchorOrderTemplateNode(OrderTemplateNode otNode, boolean rootComplexType, boolean complexTypeContainer, long orderType, long orderSource)
  {
    // There is no null check; a null node only fails on the first delegated call.
    this.otNode = otNode;
    this.rootComplexType = rootComplexType;
    this.complexTypeContainer = complexTypeContainer;
    this.orderType = orderType;
    this.orderSource = orderSource;
  }

  /**
   * Returns the unwrapped node, whose flags, order type and order source may differ from the ones
   * this wrapper reports.
   */
  @Override
  public OrderTemplateNode getBaseAnchorNode()
  {
    return otNode;
  }
  /**
   * Returns parent MasterOrderTemplateNode object. 
   */  
  @Override
  public MasterOrderTemplateNode getMotParent()
  {
    // Both parent getters delegate, so the wrapper sits in the wrapped node's tree without being
    // linked into it.
    return otNode.getMotParent();
  }

  /**
   * Returns parent OrderTemplateNode object. 
   */  
  @Override
  public OrderTemplateNode getParent()
  {
    return otNode.getParent();
  }

  /**
   * Returns MotNode ID.
   */  
  @Override
  public long getNodeID()
  {
    return otNode.getNodeID();
  }

  /**
   * Returns node type.
   */  
  @Override
  @Deprecated
  public int getNodeType()
  {
    return otNode.getNodeType();
  }

  /**
   * Returns true if node type is equal to queried type, otherwise false.
   */  
  @Override
  public boolean isNodeType(Type type)
  {
    return otNode.isNodeType(type);
  }

  /**
   * Returns true if node type equals to queried type otherwise false.   
   */  
  @Override
  @Deprecated
  public boolean isNodeType(int type)
  {
    return otNode.isNodeType(type);
  }

  /**
   * Returns node type code.  
   */  
  @Override
  public String getNodeTypeCode()
  {
    return otNode.getNodeTypeCode();
  }

  /**
   * Returns dat type.
   */  
  @Override
  public DataType getDataType()
  {
    return otNode.getDataType();
  }

  /**
   * Returns cartridge ID.
   */  
  @Override
  public long getCartridgeID()
  {
    return otNode.getCartridgeID();
  }

  /**
   * Returns referenced MotNode object.
   */  
  @Override
  public MasterOrderTemplateNode getReferencedMotNode()
  {
    return otNode.getReferencedMotNode();
  }

  /**
   * Reurns mnemonic. 
   */  
  @Override
  public String getMnemonic()
  {
    return otNode.getMnemonic();
  }

  /**
   * Returns node type.
   */  
  @Override
  public int getType()
  {
    return otNode.getType();
  }

  /**
   * Returns true is node type is equal to passed one.
   */  
  @Override
  public boolean isType(int type)
  {
    return otNode.isType(type);
  }

  /**
   * Returns type code.
   */  
  @Override
  public String getTypeCode()
  {
    return otNode.getTypeCode();
  }

  /**
   * Returns business name.
   */  
  @Override
  public String getBusinessName()
  {
    return otNode.getBusinessName();
  }

  /**
   * Returns data length.
   */  
  @Override
  public int getLength()
  {
    return otNode.getLength();
  }

  /**
   * Returns data mask.
   */  
  @Override
  public String getMask() {
    return otNode.getMask();
  }

  @Override
  public Set<Lookup> getLookups() {
    return otNode.getLookups();
  }

  @Override
  public Lookup findLookupByCode(String code) {
    return otNode.findLookupByCode(code);
  }

  /**
   * Returns true if has numeric storage.
   */  
  @Override
  public boolean isNumericStorage()
  {
    return otNode.isNumericStorage();
  }

  /**
   * Returns true if it has text storage.
   */  
  @Override
  public boolean isTextStorage()
  {
    return otNode.isTextStorage();
  }

  /**
   * Returns true if it has clob storage. 
   */  
  @Override
  public boolean isClobStorage()
  {
    return otNode.isClobStorage();
  }

  /**
   * Returns true if node is significant.
   */  
  @Override
  public boolean isSignificant()
  {
    return otNode.isSignificant();
  }

  @Override
  public List<String> getSchema()
  {
    return otNode.getSchema();
  }
  
  @Override
  public List<URI> getSchemaURI()
  {
    return otNode.getSchemaURI();
  }
  
  @Override
  public List<XQueryExpression> getInsignificantSelectors() {
    return otNode.getInsignificantSelectors();
  }

  /**
   * Returns data dictionary ID.
   */  
  @Override
  public long getDataDictionaryID()
  {
    return otNode.getDataDictionaryID();
  }
  
  /**
   * Returns data position.
   */  
  @Override
  public int getPosition()
  {
    return otNode.getPosition();
  }

  /**
   * Returns a Collection of XPath defining the key associated to the node.
   */
  @Override
  public Collection<XPath> getKeys()
  {
    return otNode.getKeys();
  }

  /**
   * Returns true if keys are defined for the node.
   */
  @Override
  public boolean hasKeys()
  {
    return otNode.hasKeys();
  }
  
  @Override
  public Collection<DataChangeNotificationDef> getDataChangeNotifications()
  {
    return otNode.getDataChangeNotifications();
  }
  
  @Override
  public boolean hasDataChangeNotifications()
  {
    return otNode.hasDataChangeNotifications();
  }

  /**
   * Returns the mnemonic path of this node.
   */
  @Override
  public MnemonicPath getMnemonicPath()
  {
    return otNode.getMnemonicPath();
  }
  
  /**
   * Add a node as a child of this node.
   */
  @Override
  public void addMotChild(MasterOrderTemplateNode node)
  {
    // Editing the tree through the wrapper is refused; every call throws.
    throw new UnsupportedOperationException("addMotChild should not be call directly from AbstractAnchorOrderTemplateNode.");
  }

  /**
   * Set the passed-in node as a parent of this node.
   */
  @Override
  public void setMotParent(MasterOrderTemplateNode parent)
  {
    throw new UnsupportedOperationException("setMotParent should not be call directly from AbstractAnchorOrderTemplateNode.");
  }

  /**
   * Returns the referenced order template node.
   */
  @Override
  public OrderTemplateNode getReferencedOrderTemplateNode()
  {
    return otNode.getReferencedOrderTemplateNode();
  }

  /**
   * Returns true is node is of Complex Type.
   */ 
  @Override
  public boolean isComplexType()
  {
    // Always true, whatever the wrapped node reports.
    return complexType;
  }

  /**
   * Returns true is node is a Complex Type root. 
   */ 
  @Override
  public boolean isRootComplexType()
  {
    // Fixed at construction, not read from the wrapped node.
    return rootComplexType;
  }

  /**
   * Returns true is node is a Complex Type container. 
   */ 
  @Override
  public boolean isComplexTypeContainer()
  {
    return complexTypeContainer;
  }


  /**
   * Returns order type ID.
   */  
  @Override
  public long getOrderType()
  {
    // Returns the constructor's value, not the wrapped node's order type.
    return orderType;
  }
  
  /**
   * Returns order source ID.
   */  
  @Override
  public long getOrderSource()
  {
    return orderSource;
  }

  /**
   * Returns MasterOrderTemplateNode object. 
   */  
  @Override
  public MasterOrderTemplateNode getMasterOrderTemplateNode()
  {
    // Returns the wrapper itself rather than the wrapped node's master node, so callers keep the
    // wrapper's own flags and its findChild search.
    return this;
  }

  /**
   * Finds the desendant of this MOT node.
   * @param mnPath The mnemonic path to find, relative to the current node.
   */
  @Override
  public MasterOrderTemplateNode findMotDescendant(MnemonicPath mnPath, long otCartridgeID)
  {
    // Routes the MOT lookup to findDescendant as implemented for this wrapper, so master and order
    // views resolve a path the same way.
    return findDescendant(mnPath, otCartridgeID);
  }

  /**
   * Finds this MOT node's child for the mnemonic and data type.
   * @param mnemonic The mnemonic of orderTemplateNode to retrieve child.
   */
  @Override
  public MasterOrderTemplateNode findMotChild(String mnemonic, String typeCode, String nsPrefix, long cartridgeID)
  {
    // Routes the MOT lookup to the four-argument findChild as implemented for this wrapper, not
    // the one-argument search below.
    return findChild(mnemonic, typeCode, nsPrefix, cartridgeID);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isComplexTypeChildElement()
  {
    return otNode.isComplexTypeChildElement();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getElementContext()
  {
    return otNode.getElementContext();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public OrderTemplateNode findChild(String mnemonic)
  {
    // Searches getChildren as this wrapper defines it, not the wrapped node's children. Only the
    // mnemonic is compared, so the first child with a matching mnemonic wins, whatever its type or
    // namespace.
    for(OrderTemplateNode node : getChildren())
    {
      // A child with a null mnemonic makes this throw a NullPointerException; a null argument
      // instead just never matches.
      if (node.getMnemonic().equals(mnemonic))
      {
        return node;
      }      
    }
    // Returns null when nothing matches, including when there are no children.
    return null;
  }

  /* (non-Javadoc)
   * @see com.brivanex.oms.model.datadictionary.OrderTemplateNode#getOrderJeopardyDefinitions()
   */
  @Override
  public Collection<OrderJeopardyDefinition> getOrderJeopardyDefinitions()
  {
    return otNode.getOrderJeopardyDefinitions();
  }

  /* (non-Javadoc)
   * @see com.brivanex.oms.model.datadictionary.OrderTemplateNode#hasOrderJeopardyDefinitions()
   */
  @Override
  public boolean hasOrderJeopardyDefinitions() {
    return otNode.hasOrderJeopardyDefinitions();
  }

}
