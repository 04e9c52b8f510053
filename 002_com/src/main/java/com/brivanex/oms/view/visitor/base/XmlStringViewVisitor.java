/*
 * Writes a walked view as nested XML-like elements into a StringBuilder. Each group opens a tag
 * named by its mnemonic on visit and closes it on leave, and each value node becomes one element
 * with index and type code attributes and the formatted value as text. Secret fields are masked
 * before formatting. With format on, elements are indented by level and end with the platform line
 * separator; otherwise the output is one unbroken line.
 */
package com.brivanex.oms.view.visitor.base;

import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.VisualDataInstance;
import com.brivanex.oms.util.StringUtil;
import com.brivanex.oms.view.visitor.ViewVisitor;

public class XmlStringViewVisitor implements ViewVisitor
{
	private final StringBuilder xml;
	private final boolean format;
	private final String nl = System.getProperty("line.separator");
	private int level;
	public XmlStringViewVisitor()
	{
		this.xml = new StringBuilder();
		this.format = false;
	}

	/**
	 * Appends to the caller's builder; a null builder throws NullPointerException.
	 */
	public XmlStringViewVisitor(StringBuilder builder, boolean format)
	{
		if(builder != null)
		{
			this.xml = builder;
			this.format = format;
		}
		else throw new NullPointerException("StringBuilder is null");
	}

	public void visitGroupNode(DataInstance dataInstance)
	{
		addLeadingSpace();
		xml.append("<").append(dataInstance.getMnemonic()).append(" index=\"").append("\">");
		addNewline();
		level++;
	}

	public void leaveGroupNode(DataInstance dataInstance)
	{
		// Decrementing before indenting puts the closing tag at the same depth as its opening tag.
		level--;
		addLeadingSpace();
		xml.append("</").append(dataInstance.getMnemonic()).append(">");
		addNewline();
	}

	public void visitValueNode(DataInstance dataInstance)
	{
		addLeadingSpace();
		try
		{
			String displayValue = null;
			if((dataInstance instanceof VisualDataInstance) && ((VisualDataInstance)dataInstance).isSecretField()) displayValue = "********";
			else
			{
				DataValue dataValue = dataInstance.getDataValue();

				if(dataValue != null)
				{
					DataFormat formatter = XMLDataFormatFactory.getDataFormat(dataInstance.getType());
					displayValue = formatter.format(dataValue);
				}
			}
			
			String mnemonic = dataInstance.getMnemonic();
			// Mnemonics are appended as they are; values are escaped for XML text.
			xml.append("<").append(mnemonic).append(" index=\"").append(dataInstance.getIndex())
				.append("\" type=\"").append(dataInstance.getTypeCode()).append("\">")
					.append(StringUtil.escapeXml(displayValue)).append("</").append(mnemonic).append(">");
			addNewline();
		}
		catch(Exception x)
		{
			// Errors are written as a CDATA section holding a marker and the message, so the text
			// stays inside the surrounding element.
			xml.append("<![CDATA[<< error >>");
			addNewline();
			xml.append(x.getMessage()).append("]]>");
			addNewline();
		}
	}

	public String getXml()
	{
		return xml.toString();
	}

	@Override
	public String toString()
	{
		return getXml();
	}
	
	private void addLeadingSpace()
	{
		if(format)
		{
			for(int counter = 0; counter < level; counter++) xml.append("   ");
		}
	}
	
	private void addNewline()
	{
		if(format) xml.append(nl);
	}
}
