package com.brivanex.oms.j2ee.example;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.automation.plugin.AbstractAutomator;

/**
 * The example cartridge's automator on its automated task (the automation map of the cartridge's
 * resource archive): it completes the task with the status success, which ends the process.
 */
public class ExampleAutomator extends AbstractAutomator {

  private static final long serialVersionUID = 1L;

  @Override
  public void run(String inputXML, AutomationContext context) throws AutomationException {
    ((TaskContext) context).completeTaskOnExit("success");
  }
}
