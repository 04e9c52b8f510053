package oracle.communications.ordermanagement.automation.plugin;

import com.metasolv.oms.automationMap.x2001.x11.x23.Event;
import com.metasolv.oms.automationMap.x2001.x11.x23.ExternalReceiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.InternalReceiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.Receiver;
import com.metasolv.oms.automationMap.x2001.x11.x23.TaskNotification;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class associated to plug-in information
 * 
 */

class PluginUtil
{

        /**
         * Extract the task mnemonic from a plugin jndi name
         * 
         * @param pluginJNDIName
         *                the jndi name of the plugin
         * @param receiver
         *                the front end of the plugin
         * @param extraLengthHint
         *                how much more length should be taken from the plugin jndi name for these types of plugins that specify the JndiName prefix as part of the automation plugin names i.e.
         *                Test.TDM.xxx...
         * @return the task mnemonic (or null if not at task)
         */
        String getPluginTaskname(String pluginJNDIName, Receiver receiver, int extraLengthHint)
        {
                if ( receiver instanceof ExternalReceiver )
                {
                        ExternalReceiver externalReceiver = (ExternalReceiver) receiver;

                        if ( externalReceiver.isSetMnemonic() )
                                return externalReceiver.getMnemonic();

                        else
                        {
                                // With no slash, lastIndexOf returns -1, so the name starts at
                                // index 0.
                                int startOfTaskName = StringUtils.lastIndexOf(pluginJNDIName, "/") + 1;
                                // The dot search begins extraLengthHint characters into the task
                                // name, so a prefix with dots can be kept. For "ejb/Test.TDM.xxx"
                                // with hint 8, the search starts at index 12 and the result is
                                // "Test.TDM".
                                int firstDot = StringUtils.indexOf(pluginJNDIName, ".", startOfTaskName + extraLengthHint);

                                int endOfTaskName;
                                // With no dot past that point, the name runs to the end of the
                                // JNDI name.
                                if ( firstDot != -1 )
                                        endOfTaskName = firstDot;
                                else
                                        endOfTaskName = pluginJNDIName.length();

                                return pluginJNDIName.substring(startOfTaskName, endOfTaskName);
                        }
                }
                else if ( receiver instanceof InternalReceiver )
                {
                        InternalReceiver internalReceiver = (InternalReceiver) receiver;

                        if ( !internalReceiver.isSetEvent() )
                        {

                                // no event set - use the receiver's own mnemonic
                                return internalReceiver.getMnemonic();
                        }
                        else
                        {
                                Event event = internalReceiver.getEvent();
                                // Events other than task notifications yield null.
                                if ( event instanceof TaskNotification )
                                {
                                        return ((TaskNotification) event).getMnemonic();
                                }
                        }
                }
                // Receivers of any other type give null, meaning no task.
                return null;
        }

}
