/*
 * Renders a walked view as an indented text tree and leaves the actual output to subclasses
 * through write, writeln and flushBuffer. Groups print as "+ mnemonic" lines and raise the indent,
 * and value nodes print as "- " lines with index, type code and formatted value. Leaving the root
 * group flushes the output.
 */
package com.brivanex.oms.view.visitor.base;

import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.VisualDataInstance;
import com.brivanex.oms.view.visitor.ViewVisitor;

public abstract class AbstractLoggingViewVisitor implements ViewVisitor
{
	XMLDataFormatFactory formatFactory = new XMLDataFormatFactory();
	private long indent = 0L;
	protected abstract void write(String buffer);
	protected abstract void writeln(String buffer);
	protected abstract void flushBuffer();
	
	public void visitGroupNode(DataInstance dataInstance)
	{

		// Three spaces per level, so a node two groups deep gets six spaces.
		for(int counter = 0; counter < indent; counter++)
		{
			write("   ");
		}
		writeln("+ " + dataInstance.getMnemonic());
		indent += 1L;
	}
	
	public void leaveGroupNode(DataInstance dataInstance)
	{
		indent -= 1L;
		if(dataInstance.getParent() == null) flushBuffer();
	}
	
	public void visitValueNode(DataInstance dataInstance)
	{
		try
		{
			for(int counter = 0; counter < indent; counter++)
			{
				write("   ");
			}
			String displayValue = null;
			// Secret fields are masked before their value is read; a null value prints as
			// value[null].
			if((dataInstance instanceof VisualDataInstance) && ((VisualDataInstance)dataInstance).isSecretField()) displayValue = "********";
			else
			{
				DataValue dataValue = dataInstance.getDataValue();

				if(dataValue != null)
				{
					DataFormat formatter = formatFactory.createDataFormat(dataInstance.getType());
					displayValue = formatter.format(dataValue);
				}
			}

			writeln("- " + dataInstance.getMnemonic()
								+ " index[" + dataInstance.getIndex() + "] "
								+ "type[" + dataInstance.getTypeCode() + "] "
								+ "value[" + displayValue + "]");
		}
		catch(Exception x)
		{
			// The error goes to standard error, and any indentation already written stays in the
			// output.
			x.printStackTrace();
		}
	}
}
