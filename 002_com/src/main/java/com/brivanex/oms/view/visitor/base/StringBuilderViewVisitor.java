/*
 * Writes a walked view as an indented text tree into a StringBuilder, which callers read back with
 * getStringBuilder or toString. Groups become "+ mnemonic" lines and raise the level; value nodes
 * become "- " lines with index, type code and formatted value, with secret fields masked. When the
 * level falls back to zero the builder is trimmed.
 */
package com.brivanex.oms.view.visitor.base;

import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.VisualDataInstance;
import com.brivanex.oms.view.visitor.ViewVisitor;

public class StringBuilderViewVisitor implements ViewVisitor
{
	private final StringBuilder builder;
	private final String nl = System.getProperty("line.separator");
	private int level;
	public StringBuilderViewVisitor()
	{
		this.builder = new StringBuilder();
	}

	/**
	 * Appends to the caller's builder, so the output can follow text already in it; a null builder
	 * throws NullPointerException.
	 */
	public StringBuilderViewVisitor(StringBuilder builder)
	{
		if(builder != null)
		{
			this.builder = builder;
		}
		else throw new NullPointerException("StringBuilder is null");
	}

	public void visitGroupNode(DataInstance dataInstance)
	{
		for(int counter = 0; counter < level; counter++)
		{
			write("   ");
		}
		writeln("+ " + dataInstance.getMnemonic());
		level++;
	}

	public void leaveGroupNode(DataInstance dataInstance)
	{
		level--;
		// Level 0 is reached again only when the outermost group closes: the root takes the level
		// from 0 to 1 on visit and back to 0 on leave.
		if(level == 0) flushBuffer();
	}

	public void visitValueNode(DataInstance dataInstance)
	{
		try
		{
			for(int counter = 0; counter < level; counter++)
			{
				write("   ");
			}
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

			writeln("- " + dataInstance.getMnemonic()
								+ " index [" + dataInstance.getIndex() + "] "
								+ "type [" + dataInstance.getTypeCode() + "] "
								+ "value [" + displayValue + "]");
		} catch(Exception x)
		{
			// The error line follows indentation already written, so it keeps its place in the
			// tree.
			writeln("<< error >>" + " " + x.getMessage());
		}
	}
	
	protected void write(String buffer)
	{
		this.builder.append(buffer);
	}

	protected void writeln(String buffer)
	{
		this.builder.append(buffer).append(nl);
	}

	protected void flushBuffer()
	{
		builder.trimToSize();
	}

	public StringBuilder getStringBuilder()
	{
		return this.builder;
	}

	@Override
	public String toString()
	{
		return builder.toString();
	}
}
