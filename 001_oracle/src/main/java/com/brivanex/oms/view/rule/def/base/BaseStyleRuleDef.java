package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.LayoutDef;
import com.brivanex.oms.view.rule.def.LocationDef;
import com.brivanex.oms.view.rule.def.StyleRuleDef;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * An implementation of a style rule. A style rule can be configured with XPath expressions for newline and secret fields.
 * 
 */
public class BaseStyleRuleDef extends AbstractViewRuleDef implements StyleRuleDef {
    /*
     * the appearance
     */
    int appearance = -1;

    /*
     * the style to be applied to the value
     */
    String valueStyle = null;

    /*
     * the class to lookup in the stylesheet
     */
    String valueCSSClassName = null;

    /*
     * the style to be applied to the label
     */
    String labelStyle = null;

    /*
     * the class to lookup in the stylesheet
     */
    String labelCSSClassName = null;

    /*
     * the Path expression for the datalayer
     */
    XPath newLineExpression = null;

    /*
     * the Path expression for the datalayer
     */
    XPath secretFieldExpression = null;

    /*
     * the location of this object
     */
    LocationDef location = new BaseLocationDef();

    /*
     * the layout to apply on this object and children
     */
    LayoutDef layout = new BaseLayoutDef();

    /**
     * Return the appearance of this node.
     * 
     * @return the appearance
     */
    public int getAppearance() {
        // Starts at -1 until set, so callers can tell an unset appearance from any configured
        // value.
        return appearance;
    }

    /**
     * Set the appearance of this node.
     * 
     * @see #getAppearance()
     * 
     * @param appearance
     */
    public void setAppearance(int appearance) {
        this.appearance = appearance;
    }

    /**
     * Return the style property to apply to the given node.
     * 
     * @return the style property
     */
    public String getValueStyle() {
        return valueStyle;
    }

    /**
     * Set the style property to apply to the given node.
     * 
     * @param style
     */
    public void setValueStyle(String style) {
        this.valueStyle = style;
    }

    /**
     * Return the css class property to apply to the given node.
     * 
     * @return the style property
     */
    public String getValueCSSClassName() {
        return valueCSSClassName;
    }

    /**
     * Set the css class property to apply to the given node.
     * 
     * @param style
     */
    public void setValueCSSClassName(String style) {
        this.valueCSSClassName = style;
    }

    /**
     * Return the style property to apply to the one of the decorations of the given node. e.g. label, validation information etc.
     * 
     * @return the style property
     */
    public String getLabelStyle() {
        return labelStyle;
    }

    /**
     * Set the style property to apply to the label of any or all children.
     * 
     * @param style
     */
    public void setLabelStyle(String style) {
        this.labelStyle = style;
    }

    /**
     * Return the css class property to apply to one of the decorations of the given node. e.g. label, validation information etc.
     * 
     * @return the style property
     */
    public String getLabelCSSClassName() {
        return labelCSSClassName;
    }

    /**
     * Set the css class property to apply to the label of any or all children.
     * 
     * @param style
     */
    public void setLabelCSSClassName(String style) {
        this.labelCSSClassName = style;
    }

    /**
     * Set the expression which determine when the corresponding node is to be displayed on a new row.
     * 
     * @param pathExpression an XPath exression
     * @throws JaxenException if unable to parse the expression
     */
    public void setNewLineExpression(String pathExpression) throws JaxenException {
        // A null expression is ignored, so an expression set earlier stays in place; passing null
        // never clears it.
        if (pathExpression != null) {
            // The expression is compiled here, so a malformed path fails at configuration time
            // with a JaxenException rather than when a node is rendered.
            newLineExpression = new NoNamespaceDOMXPath(pathExpression);
        }
    }

    /**
     * Return the expression which determine when the corresponding node is to be displayed on a new row.
     * 
     * @return the expression
     */
    public XPath getNewLineExpression() {
        return newLineExpression;
    }

    /**
     * Return the layout to apply on the related object in the view.
     * 
     * @return the layout to apply on the related object in the view
     */
    public LayoutDef getLayout() {
        return layout;
    }

    /**
     * Set the layout to apply on the related object in the view.
     * 
     * @param layout the layout to apply on the related object in the view
     */
    public void setLayout(LayoutDef layout) {
        // No null check here, so a caller can replace the default layout with null and getLayout
        // will then return null.
        this.layout = layout;
    }

    /**
     * Return the location of the related object in the view.
     * 
     * @return the location of the related object in the view
     */
    public LocationDef getLocationDef() {
        return location;
    }

    /**
     * Set the location of the related object in the view.
     * 
     * @param location the location of the related object in the view
     */
    public void setLocation(LocationDef location) {
        // Stored as given, null included; the getter for it is getLocationDef, not getLocation.
        this.location = location;
    }

    /**
     * Set the path expression which determine if the corresponding node is to be displayed or erased by a '*'.
     * 
     * @param pathExpression an XPath exression
     * @throws JaxenException if unable to parse the expression
     */
    public void setSecretFieldExpression(String pathExpression) throws JaxenException {
        // As with the newline expression, null leaves any earlier secret-field expression
        // untouched.
        if (pathExpression != null) {
            secretFieldExpression = new NoNamespaceDOMXPath(pathExpression);
        }
    }

    /**
     * Return the path expression which determine if the corresponding node is to be displayed or erased by a '*'.
     * 
     * @return the path expression which determine if the corresponding node is to be displayed or erased by a '*'.
     */
    public XPath getSecretFieldExpression() {
        return secretFieldExpression;
    }

    /**
     * Return the string representation of the rule.
     * 
     * @return a human readable expression of the object and its properties
     */
    public String toString() {
        // The secret-field expression, location and layout are not part of this text, so two rules
        // that differ only in those print the same.
        return getClass().getName() + " "
            + "appearance[" + getAppearance() + "], "
            + "valueStyle[" + getValueStyle() + "], "
            + "valueCSSClass[" + getValueCSSClassName() + "] "
            + "labelStyle[" + getLabelStyle() + "], "
            + "labelCSSClass[" + getLabelCSSClassName() + "] "
            + "newline[" + getNewLineExpression() + "], "
            + "expressions[" + getExpressions() + "]";
    }
}
