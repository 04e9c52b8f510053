package com.brivanex.oms.model.order;

import com.brivanex.oms.util.IDGenerator;
import com.brivanex.oms.view.rule.def.HelpDef;
import com.brivanex.oms.view.rule.def.LayoutDef;
import com.brivanex.oms.view.rule.def.LocationDef;

import java.util.Collection;
import java.util.Map;

/**
 * Display state of a data instance: styles, CSS classes, label, hint, help, layout, location,
 * event actions and a flag for changes since last display. Each style setter accepts either a map
 * or a string form.
 */
public interface VisualDataInstance extends DataInstance
{
  /**
   * Gets the Web ID of this visual data instance.
   * @return The Web ID of this visual data instance.
   */
  public String getWebID();
  
  /**
   * Sets the ID generator for this visual data instance.
   * @param idGenerator The ID generator.
   */
  public void setIDGenerator(IDGenerator idGenerator);
  
  /**
   * Gets the ID generator for this visual data instance.
   * @return The ID generator.
   */
  public IDGenerator getIDGenerator();
  
  /**
   * Gets the layout scheme to use when displaying this visual data instance.
   * @return The default layout scheme for this visual data instance.
   */
  public LayoutDef getDefaultLayout();
  
  /**
   * Gets the location scheme to use when displaying this visual data instance.
   * @return The default location scheme for this visual data instance.
   */
  public LocationDef getDefaultLocation();
  
  /**
   * Gets the default CSS class to use when displaying this visual data instance. 
   * @return The default CSS class name for this visual data instance.
   */
  public String getDefaultCSSClassName();
  
  /**
   * Gets the default CSS class for labels.
   * @return The default CSS class name.
   */
  public String getDefaultLabelCSSClassName();
  
  /**
   * Gets the default hint CSS class.
   * @return The hint CSS class name.
   */
  public String getDefaultHintCSSClassName();
  
  /**
   * Gets the default help CSS class.
   * @return The help CSS class name.
   */
  public String getDefaultHelpCSSClassName();
  
  /**
   * Gets the default appearance.
   * @return The default appearance.
   */
  public int getDefaultAppearance();
  
  /**
   * Sets all visual style to the default.
   */
  void resetToDefaultStyle();
  
  /**
   * Checks if this visual data instance has any lookups.
   * @return <code>true</code> if this visual data instance has any lookups, <code>false</code> if not. 
   */
  @Override
  public boolean hasLookups();
  
  /**
   * Sets the CSS style scheme to use for this visual data instance. Use this method when the parameters are in a map.
   * @param style The CSS style scheme to use for this visual data instance.
   */ 
  public void setStyle(Map style);
  
  /**
   * Sets the CSS style scheme to use for this visual data instance. Use this method when the parameters are in a string.
   * @param style The CSS style scheme to use for this visual data instance.
   */
  public void setStyle(String style);
  
  /**
   * Gets the style string for this visual data instance.
   * @return The style string for this visual data instance.
   */
  public String getStyleAsString();
  
  /**
   * Sets the CSS class name to use for this visual data instance.
   * @param cssClassName The CSS class name to use for this visual data instance.
   */
  public void setCSSClassName(String cssClassName);
  
  /**
   * Gets the CSS class name for this visual data instance.
   * @return The CSS class name for this visual data instance.
   */
  public String getCSSClassName();
  
  /**
   * Gets the CSS class name for this visual data instance, HTML escaped.
   * @return The CSS class name for this visual data instance, HTML escaped.
   */
  public String getCSSClassName_HTMLEscaped();
  
  /**
   * Sets the label CSS style scheme to use for this visual data instance's label. Use this method when the parameters are in a map.
   * @param labelStyle The CSS style scheme to use for this visual data instance's label.
   */ 
  public void setLabelStyle(Map labelStyle);
  
  /**
   * Sets the label CSS style scheme to use for this visual data instance's label. Use this method when the parameters are in a string.
   * @param labelStyle The CSS style scheme to use for this visual data instance's label.
   */
  public void setLabelStyle(String labelStyle);
  
  /**
   * Gets the label style string for this visual data instance.
   * @return The style string for this visual data instance's label.
   */
  public String getLabelStyleAsString();
  
  /**
   * Sets the label CSS class name to use for this visual data instance's label.
   * @param labelCSSClassName The CSS class name to use for this visual data instance's label.
   */
  public void setLabelCSSClassName(String labelCSSClassName);
  
  /**
   * Gets the label CSS class name for this visual data instance.
   * @return The label CSS class name for this visual data instance.
   */
  public String getLabelCSSClassName();
  
  /**
   * Gets the label CSS class name for this visual data instance, HTML escaped.
   * @return The label CSS class name for this visual data instance, HTML escaped.
   */
  public String getLabelCSSClassName_HTMLEscaped();
  
  /**
   * Sets the help CSS style scheme to use for this visual data instance's help. Use this method when the parameters are in a map.
   * @param helpStyle The CSS style scheme to use for this visual data instance's help.
   */ 
  public void setHelpStyle(Map helpStyle);
  
  /**
   * Sets the help CSS style scheme to use for this visual data instance's help. Use this method when the parameters are in a string.
   * @param helpStyle The CSS style scheme to use for this visual data instance's help.
   */
  public void setHelpStyle(String helpStyle);
  
  /**
   * Gets the help style string for this visual data instance.
   * @return The style string for this visual data instance's help.
   */
  public String getHelpStyleAsString();
  
  /**
   * Sets the help CSS class name to use for this visual data instance's help.
   * @param helpCSSClassName The CSS class name to use for this visual data instance's help.
   */
  public void setHelpCSSClassName(String helpCSSClassName);
  
  /**
   * Gets the help CSS class name for this visual data instance.
   * @return The help CSS class name for this visual data instance.
   */
  public String getHelpCSSClassName();
  
  /**
   * Gets the help CSS class name for this visual data instance, HTML escaped.
   * @return The help CSS class name for this visual data instance, HTML escaped.
   */
  public String getHelpCSSClassName_HTMLEscaped();
  
  /**
   * Sets the appearance that should be used when this visual data instance is displayed. 
   * @param appearance The appearance that should be used when this visual data instance is displayed. 
   */
  public void setAppearance(int appearance);
  
  /**
   * Gets the appearance that should be used when this visual data instance is displayed.
   * @return The appearance that should be used when this visual data instance is displayed.
   */
  public int getAppearance();
  
  /**
   * Sets the actions to perform for user-triggered events.
   * @param eventActions An action mapping (event -&gt; action).
   */
  public void setEventActions(Map eventActions);
  
  /**
   * Gets the actions to perform for user-triggered events on this instance.
   * @return An action mapping (event -&gt; action).
   */
  public Map getEventActions();
  
  /**
   * Sets the label for this visual data instance.
   * @param label The label to use for this visual data instance.
   */
  public void setLabel(String label);
  
  /**
   * Gets the label to use when displaying this visual data instance.
   * @return The label for this visual data instance.
   */
  public String getLabel();

  /**
   * Sets the hint for this visual data instance.
   * @param hint The hint to use for this visual data instance.
   */
  public void setHint(String hint);
  
  /**
   * Gets the hint to use when displaying this visual data instance.
   * @return The hint for this visual data instance.
   */
  public String getHint();
  
  /**
   * Sets whether this visual data instance is to start on a new line.
   * @param startOnNewLine New line flag.
   */
  public void setStartOnNewLine(boolean startOnNewLine);
  
  /**
   * Checks whether this visual data instance is to start on a new line.
   * @return The new line flag.
   */
  public boolean isStartOnNewLine();
  
  /**
   * Checks if this visual data instance has a specific help definition associated with it. 
   * @return <code>true</code> if this data instance has a specific help definition, and <code>false</code> if not.
   */
  public boolean hasSpecificHelpDef();
  
  /**
   * Gets the help definition for the display rule.
   * @return The help definition.
   */
  public HelpDef getHelpDef();
  
  /**
   * Sets the help definition for the display rule.
   * @param helpDef The help definition.
   */
  public void setHelpDef(HelpDef helpDef);
  
  /**
   * Gets the location definition for this data instance.
   * @return The location definition.
   */
  public LocationDef getLocationDef();
  
  /**
   * Sets a location definition for this data instance.
   * @param locationDef The location definition.
   */
  public void setLocationDef(LocationDef locationDef);
  
  /**
   * Gets the layout definition for this data instance.
   * @return The layout definition.
   */
  public LayoutDef getLayoutDef();
  
  /**
   * Sets a layout definition for this data instance.
   * @param layoutDef The layout definition.
   */
  public void setLayoutDef(LayoutDef layoutDef);
  
  /**
   * Marks this data instance as a secret field.
   * @param secretField Secret flag.
   */
  public void setSecretField(boolean secretField);
  
  /**
   * Checks if this data instance is marked as a secret field.
   * @return <code>true</code> if this data instance is marked as a secret field, and <code>false</code> if not.
   */
  public boolean isSecretField();
  
  /**
   * Sets the constraint check results of this data instance.
   * @param constraintResults The constraint check results.
   */
  public void setConstraintResults(Collection constraintResults);
  
  /**
   * Resets the state of this data instance so that it is no longer "modified" with respect to this point in time.
   */
  void resetModifiedSinceLastDisplay();

  /**
   * Sets the state of this data instance so that it is "modified" or not, as specified. 
   * @param modified <code>true</code> if the data instance has been modified, otherwise <code>false</code>.
   */
  void resetModifiedSinceLastDisplay(final boolean modified);

  /**
   * Determines if this data instance has been modified since the reset method was last invoked.
   * @return <code>true</code> if the data instance has been modified, otherwise <code>false</code>.
   */
  public boolean isModifiedSinceLastDisplay();
  
}
