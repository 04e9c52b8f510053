/*
 * Holds the display settings of a style rule: an appearance code, inline style and CSS class names
 * for the value and the label, optional new-line and secret-field XPath expressions, and the
 * location and layout definitions. Expressions are compiled when set, so a bad expression fails
 * with JaxenException at that point rather than during evaluation.
 */
package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.LayoutDef;
import com.brivanex.oms.view.rule.def.LocationDef;
import com.brivanex.oms.view.rule.def.StyleRuleDef;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Implementation of {@link StyleRuleDef}.
 */
public class BaseStyleRuleDef extends AbstractViewRuleDef implements StyleRuleDef
{

	/**
	 * Stays -1 until setAppearance is called.
	 */
	int appearance = -1;

	String valueStyle = null;

	String valueCSSClassName = null;

	String labelStyle = null;

	String labelCSSClassName = null;

	XPath newLineExpression = null;

	XPath secretFieldExpression = null;

	/**
	 * Each definition starts with its own location and layout objects, which the setters replace
	 * with whatever is passed.
	 */
	LocationDef location = new BaseLocationDef();

	LayoutDef layout = new BaseLayoutDef();

	public int getAppearance()
	{
		return appearance;
	}

	public void setAppearance(int appearance)
	{
		this.appearance = appearance;
	}

	public String getValueStyle()
	{
		return valueStyle;
	}

	public void setValueStyle(String valueStyle)
	{
		this.valueStyle = valueStyle;
	}

	public String getValueCSSClassName()
	{
		return valueCSSClassName;
	}

	public void setValueCSSClassName(String valueCSSClassName)
	{
		this.valueCSSClassName = valueCSSClassName;
	}

	public String getLabelStyle()
	{
		return labelStyle;
	}

	public void setLabelStyle(String labelStyle)
	{
		this.labelStyle = labelStyle;
	}

	public String getLabelCSSClassName()
	{
		return labelCSSClassName;
	}

	public void setLabelCSSClassName(String labelCSSClassName)
	{
		this.labelCSSClassName = labelCSSClassName;
	}

	public void setNewLineExpression(String xpathExpression) throws JaxenException
	{
		// A null argument is ignored and leaves any earlier expression in place; the getter
		// returns null until one is set.
		if (xpathExpression != null)
		{
			newLineExpression = new NoNamespaceDOMXPath(xpathExpression);
		}
	}

	public XPath getNewLineExpression()
	{
		return newLineExpression;
	}

	public LayoutDef getLayout()
	{
		return layout;
	}

	public void setLayout(LayoutDef layout)
	{
		this.layout = layout;
	}

	public LocationDef getLocationDef()
	{
		return location;
	}

	public void setLocation(LocationDef location)
	{
		this.location = location;
	}

	public void setSecretFieldExpression(String xpathExpression) throws JaxenException
	{
		// Follows the same null rule as the new-line expression.
		if (xpathExpression != null)
		{
			secretFieldExpression = new NoNamespaceDOMXPath(xpathExpression);
		}
	}

	public XPath getSecretFieldExpression()
	{
		return secretFieldExpression;
	}

	@Override
	public String toString()
	{
		// The secret-field expression, location and layout are not part of this text.
		return getClass().getName() + " appearance[" + getAppearance() + "], valueStyle[" + getValueStyle() + "], valueCSSClass[" +
				getValueCSSClassName() + "] labelStyle[" + getLabelStyle() + "], labelCSSClass[" + getLabelCSSClassName() +
				"] newline[" + getNewLineExpression() + "], expressions[" + getExpressions() + "]";
	}
}
