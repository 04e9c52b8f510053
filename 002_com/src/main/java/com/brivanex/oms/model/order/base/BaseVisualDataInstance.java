package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.InvalidDataValue;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.VisualDataInstance;
import com.brivanex.oms.util.IDGenerator;
import com.brivanex.oms.util.StringUtil;
import com.brivanex.oms.view.rule.base.LookupResultCursor;
import com.brivanex.oms.view.rule.def.HelpDef;
import com.brivanex.oms.view.rule.def.LayoutDef;
import com.brivanex.oms.view.rule.def.LocationDef;
import com.brivanex.oms.view.rule.def.base.BaseLayoutDef;
import com.brivanex.oms.view.rule.def.base.BaseLocationDef;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.model.order.ViewNode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A view-side data instance that tracks whether anything visible about it changed since it was
 * last displayed. Setters compare old and new values and raise a sticky dirty flag; only
 * resetModifiedSinceLastDisplay clears it.
 */
@SuppressWarnings("serial" )
public class BaseVisualDataInstance
        extends BaseDataInstance
        implements VisualDataInstance {
    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog(BaseVisualDataInstance.class);
    
    /**
     * Reference the IDGenerator which we will
     * use to generate IDs.
     */
    private IDGenerator idGenerator;

    /**
     * Basic constructor takes the viewNode
     * associated with the instance.
     * 
     * @param viewNode
     */
    public BaseVisualDataInstance(ViewNode viewNode, long index, long parentIndex, boolean isInstanceLocked) {
        super(viewNode, index, parentIndex, isInstanceLocked);
        // Runs after the superclass constructor, so the node type and type that pick the default
        // location, layout and appearance are already known. Every style field starts non-null
        // except the class names, which stay null so the getters fall back to type-based defaults.
        resetToDefaultStyle();
    }

    @Override
    public void addChild(DataInstance child) {
        super.addChild(child);
        // Adding always marks the node dirty, even if the child was already present, because
        // super.addChild gives no result to compare.
        setModifiedSinceLastDisplay(true, "addChild");
    };

    @Override
    public boolean removeChild(DataInstance child) {
        boolean removed = super.removeChild(child);
        // Only a child that was really removed marks the node dirty; removing an absent child
        // leaves the flag as it was.
        setModifiedSinceLastDisplay(removed, "removeChild");
        return removed;
    }

    @Override
    public void setDataValue(DataValue value) {
        // The old value is read before super.setDataValue replaces it, so the comparison sees the
        // previous value. ObjectUtils.equals treats two nulls as equal, so null to null does not
        // dirty the node.
        DataValue oldValue = getDataValue();
        setModifiedSinceLastDisplay(!ObjectUtils.equals(oldValue, value),
        "setDataValue" + " [old=" + oldValue + ";new=" + value + "]");
        super.setDataValue(value);
    };

    @Override
    public void setTempDisplayValue(String tempDisplayValue) {
        // The same read-before-write order as setDataValue; the old and new strings go into the
        // debug reason only.
        String oldTempDisplayValue = getTempDisplayValue();
        setModifiedSinceLastDisplay(!ObjectUtils.equals(oldTempDisplayValue,
        tempDisplayValue), "setTempDisplayValue" + " [old="
        + oldTempDisplayValue + ";new=" + tempDisplayValue + "]");
        super.setTempDisplayValue(tempDisplayValue);
    };

    @Override
    public void setReadOnly(boolean readonly) {
        // The comparison must run before super.setReadOnly, otherwise isReadOnly would already
        // return the new value and nothing would ever change.
        setModifiedSinceLastDisplay(isReadOnly() != readonly, "setReadOnly");
        super.setReadOnly(readonly);
    };

    @Override
    public void setRelevant(boolean relevant) {
        // The same order matters here: isRelevant is read before the superclass stores the new
        // flag.
        setModifiedSinceLastDisplay(isRelevant() != relevant, "setRelevant");
        super.setRelevant(relevant);
    }

    @Override
    public void setLookupResultCursor(LookupResultCursor lookupResultCursor) {
        // The four null/non-null cases of the old and new cursor are handled apart. Null to null
        // does nothing, and moving between null and a cursor always marks the node dirty.
        if (getLookupResultCursor() == null) {
            if (lookupResultCursor == null) {
                ;
            } else {
                setModifiedSinceLastDisplay(true, "setLookupResultCursor");
                super.setLookupResultCursor(lookupResultCursor);
            }
        } else {
            if (lookupResultCursor == null) {
                setModifiedSinceLastDisplay(true, "setLookupResultCursor");
                super.setLookupResultCursor(null);
            } else {
                // The first time a cursor is replaced, no snapshot exists yet. The old cursor's
                // results are read as a baseline and the node is marked dirty without comparing.
                // The new cursor's results are not stored, so the next replacement compares
                // against the old cursor's results.
                if (currentLookups == null) {
                    try {
                        currentLookups = getLookupResultCursor()
                        .retrieveAllLookupResults();
                    } catch (Exception ex) {
                        // A failed read leaves currentLookups null, so the next replacement takes
                        // this branch again.
                        ;
                    }
                    setModifiedSinceLastDisplay(true, "setLookupResultCursor");
                    super.setLookupResultCursor(lookupResultCursor);
                } else {
                    // If reading the new results fails, newLookups stays null. That null becomes
                    // the new snapshot, so the next replacement again reads a baseline.
                    List newLookups = null;
                    try {
                        newLookups = lookupResultCursor.retrieveAllLookupResults();
                    } catch (Exception ex) {
                        ;
                    }
                    // The node is dirty only when the results differ as multisets; the same
                    // elements in another order count as equal.
                    setModifiedSinceLastDisplay(newLookups == null
                            || !CollectionUtils.isEqualCollection(currentLookups,
                            newLookups), "setLookupResultCursor");
                    currentLookups = newLookups;
                    super.setLookupResultCursor(lookupResultCursor);
                }
            }
        }
    }

    /**
     * For each V-DataInstance we generate a web ID.
     * 
     * @return The web ID.
     */
    public String getWebID() {
        // The ID is made lazily and only once, from the root's generator. If no generator is set
        // yet, null is returned and not cached, so a later call can still assign an ID once a
        // generator exists.
        if (webID == null) {
            webID = getIDGenerator() != null ? getIDGenerator().nextID() : null;
        }
        return webID;
    }

    /**
     * Set this for the data instance root only.
     * 
     * @param generator
     */
    public void setIDGenerator(IDGenerator generator) {
        // Only the root stores the generator. A call on any other node is passed to the root, so
        // the whole tree shares one ID sequence.
        if (getParent() == null) {
            idGenerator = generator;
        } else {
            ((VisualDataInstance) getRoot()).setIDGenerator(generator);
        }
    }

    /**
     * @return Returns the IDGenerator trapped from the data instance root
     */
    public IDGenerator getIDGenerator() {
        if (getParent() == null)
            return idGenerator;

        // Non-root nodes never use their own idGenerator field; they always ask the root.
        return ((VisualDataInstance) getRoot()).getIDGenerator();
    }

    // ///////////////////////////////////////////////////
    // Hint settings
    //
    /**
     * Defines how the hint will appear in a pull down node.
     */
    private String hint = null;

    /**
     * Define a hint for the given node.
     * 
     * @param hint
     */
    public void setHint(String hint) {
        setModifiedSinceLastDisplay(!StringUtils.equals(hint, this.hint),
                "setHint");
        this.hint = hint;
    }

    /**
     * @return the hint.
     */
    public String getHint() {
        return hint;
    }

    // ///////////////////////////////////////////////////
    // Helpdef settings
    //
    private transient HelpDef helpDef = null;

    /**
     * @return Returns true if an instance specific helpDef
     * was assigned
     */
    public boolean hasSpecificHelpDef() {
        // This ignores inherited help; getHelpDef may still return a parent's value when this
        // returns false.
        return helpDef != null;
    }

    /**
     * @see VisualDataInstance#getHelpDef()
     */
    public HelpDef getHelpDef() {
        HelpDef contextSensitiveHelpDef = null;
        // With no help of its own, the node takes the nearest ancestor's help, walking up the tree
        // until some node has one or the root is reached.
        if (helpDef == null) {
            VisualDataInstance parent = (VisualDataInstance) getParent();
            if (parent != null) {
                contextSensitiveHelpDef = parent.getHelpDef();
            }
        } else {
            contextSensitiveHelpDef = helpDef;
        }
        return contextSensitiveHelpDef;
    }

    public void setHelpDef(HelpDef helpDef) {
        setModifiedSinceLastDisplay(!ObjectUtils.equals(helpDef, this.helpDef),
                "setHelpDef");
        this.helpDef = helpDef;
    }

    // ///////////////////////////////////////////////////
    // Style and Style Class Attributes
    //

    /**
     * A style -- allows you to define one-time style
     * for this particular node. Will collapse to a class
     * if saved ...
     */
    private String style;

    /**
     * The defined class name -- may reference a CSS
     * class name.
     */
    private String className;

    /**
     * The location within the page placement --
     * specifically the view position name.
     */
    private transient LocationDef locationDef = null;

    /**
     * The associated order def to layout on the page.
     */
    private transient LayoutDef layoutDef = null;

    /**
     * A label style -- allow you to define a one-time
     * style for the label of this particular node. Will
     * collapse to a class if saved...
     */
    private String labelStyle;

    /**
     * The defined label class name -- may reference a
     * CSS definition for the label class name
     */
    private String labelClassName;

    /**
     * A help style -- allows you to define a one-time style
     * for the help for this particular node. Will
     * collapse to a class if saved...
     */
    private String helpStyle;

    /**
     * The defined help class name -- may reference a
     * CSS definition for the help class name
     */
    private String helpClassName;

    /**
     * The alternative label for this instance.
     */
    private String label = null;

    /**
     * Allows the label to be decoration with the
     * appearance in the view.
     */
    private int appearance = -1;

    /**
     * If true, the instance should start on a new
     * line.
     */
    private boolean startOnNewLine = false;

    /**
     * Returns the default layout associated with this node.
     */
    public LayoutDef getDefaultLayout() {
        // node types 2 and 0 are laid out as groups
        if (getNodeType() == 2
                || getNodeType() == 0) {
            return groupLayoutDef;
        }
        return nodeLayoutDef;
    }

    /**
     * Returns the default location associated with this node.
     */
    public LocationDef getDefaultLocation() {
        if (getNodeType() == 2
                || getNodeType() == 0) {
            return groupLocationDef;
        }
        return nodeLocationDef;
    }

    /**
     * @return a default class name chosen from the node type
     */
    public String getDefaultCSSClassName() {
        if (getNodeType() == 2
                || getNodeType() == 0)
            return "oeGroupNode";
        else
            return "oeValueNode";
    }

    /**
     * @return a default label class name chosen from the node type
     */
    public String getDefaultLabelCSSClassName() {
        if (getNodeType() == 2
                || getNodeType() == 0)
            return "oeGroupNodeLabel";
        else
            return "oeValueNodeLabel";
    }

    /**
     * @return a default hint class name
     */
    public String getDefaultHintCSSClassName() {
        return "oeNodeHint";
    }

    /**
     * @return a default help class name
     */
    public String getDefaultHelpCSSClassName() {
        return "oeNodeHelp";
    }

    /**
     * @return default appearance if none has been set by the place/view rules.
     */
    public int getDefaultAppearance() {
        // Type 10 maps to appearance 1; every other type, including 5, maps to 0.
        switch (getType()) {
            case DataType.LOOKUP:
                return 0;
            case DataType.BOOLEAN:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Method called to reset the style to defaults
     */
    public void resetToDefaultStyle() {
        // Class names are set to null, not to the defaults, so the getters keep following the node
        // type. Styles become "" so the style getters never return null after this call.
        setCSSClassName(null);
        setLabelCSSClassName(null);
        setHelpCSSClassName(null);
        setAppearance(getDefaultAppearance());
        // For a non-root node, changing the location, layout or start-on-new-line here dirties the
        // parent, not this node, because these settings affect the parent's arrangement.
        setLocationDef(getDefaultLocation());
        setLayoutDef(getDefaultLayout());
        setStyle("");
        setLabelStyle("");
        setHelpStyle("");
        setStartOnNewLine(false);
        setSecretField(false);
    }

    /**
     * Allow a style to be set.
     * 
     * @param style
     */
    public void setStyle(Map style) {
        if (style != null) {
            setStyle(convertMapToStyle(style));
        } else {
            setStyle("");
        }
    }

    /**
     * @see VisualDataInstance#setStyle(String)
     */
    public void setStyle(String style) {
        if (style != null) {
            // A null style is stored as "", so null and "" count as the same value and never dirty
            // the node.
            setModifiedSinceLastDisplay(!style.equals(this.style), "setStyle");
            this.style = style;
        } else {
            setModifiedSinceLastDisplay(!"".equals(this.style), "setStyle");
            this.style = "";
        }
    }

    /**
     * A private utility to convert a style map to a style string. Expected that
     * the Map contains String keys and values.
     * 
     * @param styleMap
     *            The map to convert
     * @return A fully formed style string proper for use in an HTML fragment.
     */
    private static String convertMapToStyle(Map styleMap) {
        // Builds entries like {color=red} into "color:red; ". Keys are turned into strings with
        // toString, and that string is used for the lookup, so the map must hold string keys for
        // the value to be found. The order follows the map's key order.
        Iterator it = styleMap.keySet().iterator();
        StringBuffer result = new StringBuffer();
        while (it.hasNext()) {
            String key = it.next().toString();
            result.append(key);
            result.append(":");
            result.append(styleMap.get(key));
            result.append("; ");
        }
        return (result.toString());
    }

    /**
     * @return Returns a CSS-type style string. It is proper for use inside a
     *         "style" keyword within a DIV or SPAN.
     */
    public String getStyleAsString() {
        return style;
    }

    /**
     * @see VisualDataInstance#setCSSClassName(String)
     */
    public void setCSSClassName(String className) {
        setModifiedSinceLastDisplay(!StringUtils.equals(className,
                this.className), "setCSSClassName");
        this.className = className;
    }

    /**
     * @see VisualDataInstance#getCSSClassName()
     */
    public String getCSSClassName() {
        // Only null falls back to the default; an empty class name is returned as it is.
        if (className == null)
            return getDefaultCSSClassName();

        return className;
    }

    /**
     * @see VisualDataInstance#getCSSClassName_HTMLEscaped()
     */
    public String getCSSClassName_HTMLEscaped() {
        // The default names are returned without escaping; only values set by callers go through
        // escapeHTML.
        if (className == null)
            return getDefaultCSSClassName();

        return StringUtil.escapeHTML(className);
    }

    /**
     * Allow a label style to be set.
     * 
     * @param labelStyle
     */
    public void setLabelStyle(Map labelStyle) {
        if (labelStyle != null) {
            setLabelStyle(convertMapToStyle(labelStyle));
        } else {
            setLabelStyle("");
        }
    }

    /**
     * @see VisualDataInstance#setLabelStyle(String)
     */
    public void setLabelStyle(String labelStyle) {
        if (labelStyle != null) {
            setModifiedSinceLastDisplay(
                    !labelStyle.equals(this.labelStyle), "setLabelStyle");
            this.labelStyle = labelStyle;
        } else {
            setModifiedSinceLastDisplay(!"".equals(this.labelStyle),
                    "setLabelStyle");
            this.labelStyle = "";
        }
    }

    /**
     * @return Returns a CSS-type style string. It is proper for use inside a
     *         "style" keyword within a DIV or SPAN.
     */
    public String getLabelStyleAsString() {
        return labelStyle;
    }

    /**
     * @see VisualDataInstance#setLabelCSSClassName(String)
     */
    public void setLabelCSSClassName(String labelClassName) {
        setModifiedSinceLastDisplay(!StringUtils.equals(labelClassName,
                this.labelClassName), "setLabelCSSClassName");
        this.labelClassName = labelClassName;
    }

    /**
     * @see VisualDataInstance#getLabelCSSClassName()
     */
    public String getLabelCSSClassName() {
        if (labelClassName == null)
            return getDefaultLabelCSSClassName();

        return labelClassName;
    }

    /**
     * @see VisualDataInstance#getLabelCSSClassName_HTMLEscaped()
     */
    public String getLabelCSSClassName_HTMLEscaped() {
        if (labelClassName == null)
            return getDefaultLabelCSSClassName();

        return StringUtil.escapeHTML(labelClassName);
    }

    /**
     * Allow a help style to be set.
     * 
     * @param helpStyle
     */
    public void setHelpStyle(Map helpStyle) {
        if (helpStyle != null) {
            setHelpStyle(convertMapToStyle(helpStyle));
        } else {
            setHelpStyle("");
        }
    }

    /**
     * Allow a help style to be set.
     * 
     * @param style
     */
    public void setHelpStyle(String style) {
        if (style != null) {
            // Unlike setStyle, a null helpStyle field compares unequal to any non-null string, so
            // the first set after construction marks the node dirty even when the value is "".
            setModifiedSinceLastDisplay(
                    !StringUtils.equals(style, helpStyle), "setHelpStyle");
            helpStyle = style;
        } else {
            setModifiedSinceLastDisplay(!"".equals(helpStyle),
                    "setHelpStyle");
            helpStyle = "";
        }
    }

    /**
     * @return The style defined for the help.
     */
    public String getHelpStyleAsString() {
        return helpStyle;
    }

    /**
     * Set the class name for the help.
     * 
     * @param className
     *            the class name.
     */
    public void setHelpCSSClassName(String className) {
        setModifiedSinceLastDisplay(!StringUtils.equals(className,
                helpClassName), "setHelpCSSClassName");
        helpClassName = className;
    }

    /**
     * @see VisualDataInstance#getHelpCSSClassName()
     */
    public String getHelpCSSClassName() {
        if (helpClassName == null) {
            return getDefaultHelpCSSClassName();
        }
        return helpClassName;
    }

    public String getHelpCSSClassName_HTMLEscaped() {
        if (helpClassName == null) {
            return getDefaultHelpCSSClassName();
        }
        return StringUtil.escapeHTML(helpClassName);
    }

    /**
     * Set the location definition for the viewPlacement.
     * 
     * @param locationDef
     */
    public void setLocationDef(LocationDef locationDef) {
        DataInstance parent = getParent();
        // The parent's dirty flag is raised, not this node's. A root node has no parent, so
        // changes to it mark nothing.
        if (parent instanceof BaseVisualDataInstance) {
            ((BaseVisualDataInstance) parent).setModifiedSinceLastDisplay(
                    !ObjectUtils.equals(locationDef, this.locationDef),
                    "setLocationDef [" + getMnemonic() + "]");
        }
        this.locationDef = locationDef;
    }

    /**
     * @return Returns the location.
     */
    public LocationDef getLocationDef() {
        if (locationDef == null) {
            // A missing location is filled in with the type default; the other style fields are
            // left as they are.
            locationDef = getDefaultLocation();
        }
        return locationDef;
    }

    /**
     * Set the layout definition for the viewPlacement.
     * 
     * @param layoutDef
     */
    public void setLayoutDef(LayoutDef layoutDef) {
        DataInstance parent = getParent();
        if (parent instanceof BaseVisualDataInstance) {
            ((BaseVisualDataInstance) parent).setModifiedSinceLastDisplay(
                    !ObjectUtils.equals(layoutDef, this.layoutDef),
                    "setLayoutDef [" + getMnemonic() + "]");
        }
        this.layoutDef = layoutDef;
    }

    /**
     * @return Returns the layout.
     */
    public LayoutDef getLayoutDef() {
        // Unlike getLocationDef, this fills in only the layout and caches the type default.
        layoutDef = layoutDef == null ? getDefaultLayout() : layoutDef;
        return layoutDef;
    }

    /**
     * Sets the appearance of the given label. A value of -1 selects
     * the default appearance.
     * 
     * @param appearance
     */
    public void setAppearance(int appearance) {
        // -1 is changed to the type default before the comparison, so it is never stored by this
        // setter.
        if (appearance == -1) {
            appearance = getDefaultAppearance();
        }
        setModifiedSinceLastDisplay(appearance != this.appearance,
        "setAppearance");
        this.appearance = appearance;
    }

    /**
     * @return Returns the appearance of the node.
     */
    public int getAppearance() {
        // Covers an instance whose field still holds its initial -1.
        if (appearance == -1) {
            appearance = getDefaultAppearance();
        }
        return appearance;
    }

    //
    // Event action support
    //
    private transient Map eventActions = Collections.EMPTY_MAP;

    public void setEventActions(Map eventActions) {
        setModifiedSinceLastDisplay(
                !ObjectUtils.equals(eventActions, this.eventActions),
        "setEventActions");
        // Passing null throws in unmodifiableMap; clearing the actions needs an empty map. The
        // comparison is against the wrapped map, and the equals of the wrapper passes through to
        // the map inside.
        this.eventActions = Collections.unmodifiableMap(eventActions);
    }

    public Map getEventActions() {
        // The field is transient, so after deserialization it is null and is reset here to the
        // empty map.
        if (eventActions == null) {
            eventActions = Collections.EMPTY_MAP;
        }
        return eventActions;
    }

    /**
     * Set the label which is displayed in front of the given instance
     * if present. The label should be HTML safe.
     */
    public void setLabel(String label) {
        setModifiedSinceLastDisplay(!StringUtils.equals(label,
                this.label), "setLabel");
        this.label = label;
    }

    /**
     * Get the label assigned to the given instance. If no label has been
     * assigned to the instance, the business name of the template node is
     * used, followed by the complex type name for root complex types.
     * 
     * @return The label.
     */
    public String getLabel() {
        if (label != null) {
            return label;
        }
        // Needs a non-null template node. An example result for a root complex type is "Address
        // (AddressType)".
        ViewNode templateNode = getTemplateNode();
        StringBuilder strBuilder = new StringBuilder(templateNode.getBusinessName());
        if (templateNode.isRootComplexType()) {
            String type = String.format(" (%s)", templateNode.getComplexTypeName());
            strBuilder.append(type);
        }
        return strBuilder.toString();
    }

    /**
     * Assign whether the given instance should start on a new line or not.
     * 
     * @param startOnNewLine
     */
    public void setStartOnNewLine(boolean startOnNewLine) {
        DataInstance parent = getParent();
        if (parent instanceof BaseVisualDataInstance) {
            ((BaseVisualDataInstance) parent).setModifiedSinceLastDisplay(
                    startOnNewLine != this.startOnNewLine,
                    "setStartOnNewLine [" + getMnemonic() + "]");
        }
        this.startOnNewLine = startOnNewLine;
    }

    /**
     * @return Returns whether the given instance is set to start on a new line.
     */
    public boolean isStartOnNewLine() {
        return startOnNewLine;
    }

    /**
     * If true, indicates this field is likely to be a secret. A
     * secret is one of a group of names, usernames, credit card numbers,
     * etc. which need to be hidden from a user looking over one's shoulder.
     */
    private boolean isSecretField = false;

    /**
     * Set whether the given instance is a secret or not -- someting that
     * needs to be hidden -- such as a secure password or account
     * number. That secret field will be displayed as a password mask.
     */
    public void setSecretField(boolean isSecretField) {
        setModifiedSinceLastDisplay(isSecretField != this.isSecretField,
        "setSecretField");
        this.isSecretField = isSecretField;
    }

    /**
     * @return True if the field is set to be secret field -- or false
     * if the field is set to be visible.
     */
    public boolean isSecretField() {
        return isSecretField;
    }

    //
    // Constraint Result attribute
    //
    private Collection priorConstraintResults = 
        java.util.Collections.EMPTY_LIST;

    public void setConstraintResults(Collection constraintResults) {
        // Null and an empty collection are different here: going from empty to null marks the node
        // dirty. If both are null, the node is marked dirty again on every call.
        if (constraintResults == null) {
            setModifiedSinceLastDisplay(priorConstraintResults != null,
            "setConstraintResults");
        } else if (priorConstraintResults == null) {
            setModifiedSinceLastDisplay(constraintResults != null,
            "setConstraintResults");
        } else {
            setModifiedSinceLastDisplay(
                    !CollectionUtils.isEqualCollection(priorConstraintResults,
                    constraintResults), "setConstraintResults");
        }
        priorConstraintResults = constraintResults;
    }

    /**
     * Creates a visual data instance from the given parameters. At the end, the
     * newly created instance will be added to the parent VisualDataInstance (if
     * a parent was set).
     * 
     * @param viewNode
     *            Assumed to be a valid ViewNode, not nulled.
     * @param parent
     *            If a parent is specified, the newly created instance will be
     *            added to it.
     * @return Returns the instance resultant from the given parameter.
     */
    public static VisualDataInstance createVisualDataInstance(
            ViewNode viewNode, VisualDataInstance parent) {
        VisualDataInstance data = createVisualDataInstance(viewNode);
        if (parent != null) {
            // The parent is set before addChild, so the child reaches the root's ID generator and
            // dirty flags as soon as it is added. Adding the child marks the parent dirty.
            data.setParent(parent);
            parent.addChild(data);
        }
        return data;
    }

    /**
     * Creates a visual data instance from the given parameters.
     * 
     * @param viewNode
     *            Assumed to be a valid ViewNode, not nulled.
     * @return Returns the instance resultant from the given parameter.
     */
    public static VisualDataInstance createVisualDataInstance(
            ViewNode viewNode) {
        // Index and parent index -1 mean this instance is not placed under an indexed parent yet.
        VisualDataInstance data = new BaseVisualDataInstance(viewNode, -1L, -1L,
                false);

        DataValue value = null;

        // if a default is declared -- we'll use it
        String def = viewNode.getDefaultValue();
        // A blank default counts as having no default.
        if (def != null && def.trim().length() > 0) {
            try {
                value = createDataValue(viewNode, def);
            } catch (InvalidDataValue ex) {
                log.warn("Invalid default["+def+"] on node["+viewNode.getMnemonicPath().toString()+"]", ex);
            }
        }

        if (value != null) {
            // This is the path taken when parsing succeeded. If the default could not be parsed,
            // the raw text goes into the temp display value below.
            data.setDataValue(value);
        } else if (def != null && def.trim().length() > 0) {
            // put the default into the temp display value
            // it will be recognized as "valid" because it is present
            // so the default will be picked up/used; but because its
            // not validated, we have to stuff it in the temp display.
            data.setTempDisplayValue(def);
        }
        return data;
    }

    //
    // Dirty Flag Support
    //
    private boolean modifiedSinceLastDisplay = false;

    /**
     * The flag is sticky: a false argument never clears it, so a later setter finding no change
     * cannot undo an earlier one. Clearing it is done only through resetModifiedSinceLastDisplay.
     */
    void setModifiedSinceLastDisplay(boolean modifiedSinceLastDisplay,
            String why) {
        if (modifiedSinceLastDisplay) {
            if (log.isDebugEnabled()) {
                log.debug(getMnemonic() + " modified because of " + why);
            }
            if (!this.modifiedSinceLastDisplay)
                this.modifiedSinceLastDisplay = modifiedSinceLastDisplay;
        }
    }

    public void resetModifiedSinceLastDisplay() {
        modifiedSinceLastDisplay = false;
    }

    /**
     * Lets the caller set the flag either way directly, without going through the sticky rule.
     */
    public void resetModifiedSinceLastDisplay(boolean flag) {
        modifiedSinceLastDisplay = flag;
    }

    public boolean isModifiedSinceLastDisplay() {
        return modifiedSinceLastDisplay;
    }

    /*********************************************************************
     * Equals/HashCode
     */

    private static transient BaseLocationDef groupLocationDef = new BaseLocationDef();

    private static transient BaseLocationDef nodeLocationDef = new BaseLocationDef();

    private static transient BaseLayoutDef groupLayoutDef = new BaseLayoutDef();

    private static transient BaseLayoutDef nodeLayoutDef = new BaseLayoutDef();

    private String webID;

    private transient int hashCode = 0;

    static {
        // The shared default locations must never request a new page; every node that uses the
        // defaults shares these objects.
        groupLocationDef.setPlaceInNewPage(false);
        nodeLocationDef.setPlaceInNewPage(false);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        // Exact class match, so a subclass instance is never equal to a BaseVisualDataInstance.
        if (obj.getClass() != getClass()) {
            return false;
        }

        BaseVisualDataInstance rhs = (BaseVisualDataInstance) obj;
        // Calling getWebID may create an ID on either object as a side effect, so two instances
        // without IDs get different IDs and then compare unequal.
        return new EqualsBuilder().appendSuper(super.equals(obj)).append(
                getWebID(), rhs.getWebID()).isEquals();
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash is cached once computed. It uses the raw webID field, which may still be null,
        // and does not create it. An ID made later does not change the cached hash, so equal
        // objects can still end up with different hashes. A computed hash of 0 is recomputed on
        // every call.
        if (hashCode == 0) {
            hashCode = new HashCodeBuilder()
            .appendSuper(super.hashCode()).append(getIndex()).append(
                    webID).toHashCode();
        }
        return hashCode;
    }

    // track over to Lookups ...
    private transient List currentLookups = null;

}
