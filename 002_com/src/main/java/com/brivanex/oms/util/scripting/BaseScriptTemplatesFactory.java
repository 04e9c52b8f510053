/*
 * Contract for compiling a script resource into reusable javax.xml.transform Templates, failing
 * with TransformerConfigurationException.
 */
package com.brivanex.oms.util.scripting;

import com.brivanex.oms.util.io.Resource;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;

public interface BaseScriptTemplatesFactory
{
	public Templates newTemplates(Resource scriptResource) throws TransformerConfigurationException;
}
