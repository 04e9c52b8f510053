package oracle.communications.ordermanagement.orchestration.execution;

import java.io.Serializable;

/**
 * Describes one attribute-level mapping inside a MappingContext; Serializable so it can travel
 * with that context.
 */
public interface AttributeMappingContext extends Serializable {

  /**
   * Returns the source attribute path
   * @return the source attribute path
   */
  public String getSourceAttributePath(); 
  
  /**
   * Returns the target attribute path
   * @return the target attribute path
   */
  public String getTargetAttributePath();
  
  /**
   * Returns the name of the mapping rule item attribute
   * @return the name of the mapping rule item attribute
   */
  public String getMappingRuleItemName();
  
  /**
   * Returns the Value of the header or available category to be part of Mapping Context
   * @return the instance key value
   */
  public String getInstanceKeyValue();

  
  /**
   * Returns the Path of the header or available category to be part of Mapping Context
   * @return the Path identifier  attribute
   */
  public String getInstanceKeyPath();
  
  /**
   * Returns if its multiInstanceAttribute
   * @return True if attribute is multiInstance
   */
  public boolean isMultiInstance();
  
}
