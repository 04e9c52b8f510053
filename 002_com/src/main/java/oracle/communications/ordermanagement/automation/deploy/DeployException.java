/*
 * Checked exception for deployment failures that carries only a message.
 */
package oracle.communications.ordermanagement.automation.deploy;

public class DeployException extends Exception
{
  private static final long serialVersionUID = -8912853471617543957L;

  public DeployException(String msg)
  {
    super(msg);
  }
}
