package com.brivanex.oms.j2ee.example;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.automation.plugin.AbstractAutomator;

import java.io.StringReader;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

/**
 * The example cartridge's automator on its automated task (the automation map of the cartridge's
 * resource archive): it completes the task with the status of its input's /reply/status (a reply
 * &lt;reply&gt;&lt;status&gt;failed&lt;/status&gt;...&lt;/reply&gt;), else with success, which
 * ends the process.
 */
public class ExampleAutomator extends AbstractAutomator {

  private static final long serialVersionUID = 1L;

  @Override
  public void run(String inputXML, AutomationContext context) throws AutomationException {
    try {
      // evaluate returns an empty string when there is no /reply/status, so a reply without a
      // status completes with success.
      String status = XPathFactory.newInstance().newXPath().evaluate("/reply/status", new InputSource(new StringReader(inputXML)));
      ((TaskContext) context).completeTaskOnExit(status.isEmpty() ? "success" : status);
    } catch (XPathExpressionException e) {
      // Input that is not XML also fails here and is reported as an AutomationException.
      throw new AutomationException(e);
    }
  }
}
