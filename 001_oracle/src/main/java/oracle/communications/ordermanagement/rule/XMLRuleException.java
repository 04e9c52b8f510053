/*
 * Checked exception for XML rule failures, carrying a message and, optionally, the underlying
 * cause.
 */
package oracle.communications.ordermanagement.rule;

public class XMLRuleException extends Exception
{

  private static final long serialVersionUID = -3179647235223136619L;
  
  public XMLRuleException(String message){
    super(message);
  }

  public XMLRuleException(String message, Throwable e)
  {
    super(message, e);
  }

}
