package oracle.communications.ordermanagement.model.datadictionary.complextype.ordernode;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.rule.impl.XQueryExpression;

import org.jaxen.XPath;

/**
 * This class is a wrapper of the MasterOrderTemplateNode interface for a complex type anchor. The goal of this abstract class is to be able
 * to act like a MasterOrderTemplateNode for the anchor represantastive and create "hidden" nodes at the same time 
 */
public abstract class AbstractAnchorMasterOrderTemplateNode implements MasterOrderTemplateNode
{
  /**
   * Every member not overridden in a subclass answers from the wrapped node, except the complex
   * type flags, which come from this wrapper, and the two tree mutators, which always throw.
   */
  private static final long serialVersionUID = 6707823559769981861L;
  
  /** Base MasterOrderTemplateNode node */ 
  private final MasterOrderTemplateNode motNode;
  /** This field shall be true as we are dealing with a complex type */
  private final boolean complexType = true;
  /** This field identifies if we are dealing with a root node or not */
  private final boolean rootComplexType;
  /** This field identifies if we are dealing with a node container of a complex type */
  private final boolean complexTypeContainer;

  /**
   * This constructor is used to wrap the base MasterOrderTemplateNode associated to a complex type anchor definition.
   * @param motNode Base MasterOrderTemplateNode associated to a complex type definition.
   */
  public AbstractAnchorMasterOrderTemplateNode(MasterOrderTemplateNode motNode, boolean rootComplexType, boolean complexTypeContainer)
  {
    // The wrapped node is stored as given with no null check; a null here only fails later, on the
    // first delegated call.
    this.motNode = motNode;
    this.rootComplexType = rootComplexType;
    this.complexTypeContainer = complexTypeContainer;
  }

  /**
   * Gives callers the unwrapped node, for example when they need its own complex type flags rather
   * than the ones this wrapper reports.
   */
  public MasterOrderTemplateNode getBaseAnchorNode()
  {
    return motNode;
  }

  /**
   * Returns parent MasterOrderTemplateNode object. 
   */  
  @Override
  public MasterOrderTemplateNode getMotParent()
  {
    // The parent is the wrapped node's parent, so the tree above this anchor is shared with the
    // base node rather than rebuilt.
    return motNode.getMotParent();
  }

  /**
   * Returns MotNode ID.
   */  
  @Override
  public long getNodeID()
  {
    // Identity is taken from the wrapped node, so the wrapper and its base report the same node ID
    // and cartridge ID.
    return motNode.getNodeID();
  }

  /**
   * Returns node type.
   */  
  @Override
  @Deprecated
  public int getNodeType()
  {
    return motNode.getNodeType();
  }

  @Override
  public boolean isNodeType(Type type)
  {
    return motNode.isNodeType(type);
  }

  /**
   * Returns true if node type equals to queried type otherwise false.   
   */  
  @Override
  @Deprecated
  public boolean isNodeType(int type)
  {
    return motNode.isNodeType(type);
  }

  /**
   * Returns node type code.  
   */  
  @Override
  public String getNodeTypeCode()
  {
    return motNode.getNodeTypeCode();
  }

  /**
   * Returns dat type.
   */  
  @Override
  public DataType getDataType()
  {
    return motNode.getDataType();
  }

  /**
   * Returns cartridge ID.
   */  
  @Override
  public long getCartridgeID()
  {
    return motNode.getCartridgeID();
  }

  /**
   * Returns referenced MotNode object.
   */  
  @Override
  public MasterOrderTemplateNode getReferencedMotNode()
  {
    return motNode.getReferencedMotNode();
  }

  /**
   * Reurns mnemonic. 
   */  
  @Override
  public String getMnemonic()
  {
    return motNode.getMnemonic();
  }

  /**
   * Returns node type.
   */  
  @Override
  public int getType()
  {
    return motNode.getType();
  }

  /**
   * Returns true is node type is equal to passed one.
   */  
  @Override
  public boolean isType(int type)
  {
    return motNode.isType(type);
  }

  /**
   * Returns type code.
   */  
  @Override
  public String getTypeCode()
  {
    return motNode.getTypeCode();
  }

  /**
   * Returns business name.
   */  
  @Override
  public String getBusinessName()
  {
    return motNode.getBusinessName();
  }

  /**
   * Returns data length.
   */  
  @Override
  public int getLength()
  {
    return motNode.getLength();
  }

  /**
   * Returns data mask.
   */  
  @Override
  public String getMask() {
    return motNode.getMask();
  }

  /**
   * The lookup set is returned as the wrapped node hands it over; this class makes no copy of it.
   */
  @Override
  public Set<Lookup> getLookups() {
    return motNode.getLookups();
  }

  @Override
  public Lookup findLookupByCode(String code) {
    return motNode.findLookupByCode(code);
  }

  /**
   * Returns true if has numeric storage.
   */  
  @Override
  public boolean isNumericStorage()
  {
    return motNode.isNumericStorage();
  }

  /**
   * Returns true if it has text storage.
   */  
  @Override
  public boolean isTextStorage()
  {
    return motNode.isTextStorage();
  }

  /**
   * Returns true if it has clob storage. 
   */  
  @Override
  public boolean isClobStorage()
  {
    return motNode.isClobStorage();
  }

  /**
   * Returns true if node is significant.
   */  
  @Override
  public boolean isSignificant()
  {
    return motNode.isSignificant();
  }

  @Override
  public List<String> getSchema()
  {
    return motNode.getSchema();
  }
  
  @Override
  public List<URI> getSchemaURI()
  {
    return motNode.getSchemaURI();
  }
  
  @Override
  public List<XQueryExpression> getInsignificantSelectors() {
    return motNode.getInsignificantSelectors();
  }

  /**
   * Returns data dictionary ID.
   */  
  @Override
  public long getDataDictionaryID()
  {
    return motNode.getDataDictionaryID();
  }
  
  /**
   * Returns data position.
   */  
  @Override
  public int getPosition()
  {
    return motNode.getPosition();
  }

  /**
   * Returns a Collection of XPath defining the key associated to the node.
   */
  @Override
  public Collection<XPath> getKeys()
  {
    return motNode.getKeys();
  }

  /**
   * Add a node as a child of this node.
   */
  @Override
  public void addMotChild(MasterOrderTemplateNode node)
  {
    // The anchor tree cannot be edited through the wrapper, so children added here would never
    // reach the wrapped node; every call fails.
    throw new UnsupportedOperationException("addMotChild should not be call directly from AbstractAnchorMasterOrderTemplateNode.");
  }

  /**
   * Set the passed-in node as a parent of this node.
   */
  @Override
  public void setMotParent(MasterOrderTemplateNode parent)
  {
    // Reparenting is refused too, because the parent is always read from the wrapped node.
    throw new UnsupportedOperationException("setMotParent should not be call directly from AbstractAnchorMasterOrderTemplateNode.");
  }

  /**
   * Returns true is node is of Complex Type.
   */ 
  @Override
  public boolean isComplexType()
  {
    // Always true, whatever the wrapped node says, since the wrapper exists only for complex type
    // anchors.
    return complexType;
  }

  /**
   * Returns true is node is a Complex Type root. 
   */ 
  @Override
  public boolean isRootComplexType()
  {
    // Fixed at construction, not read from the wrapped node, so two wrappers of one base node can
    // report different values.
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
   * Returns true if the node is a complex type child element. 
   */
  @Override
  public boolean isComplexTypeChildElement()
  {
    // Unlike the other complex type flags, this one is delegated, so it follows the wrapped node.
    return motNode.isComplexTypeChildElement();
  }

  /**
   * Returns the context of the node when it is a complex type child element. 
   */
  @Override
  public String getElementContext()
  {
    return motNode.getElementContext();
  }
}
