/*
 * Lists the plugin dispatch modes; the enum holds no data or behavior.
 */
package oracle.communications.ordermanagement.automation;

public enum PluginDispatchMode
{
  LEGACY, INTERNAL, INTERNALLEGACY
}
