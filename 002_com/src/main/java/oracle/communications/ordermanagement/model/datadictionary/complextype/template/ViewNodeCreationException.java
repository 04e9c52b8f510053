/*
 * Checked exception that carries only a message, passed unchanged to Exception, and adds no state
 * of its own.
 */
package oracle.communications.ordermanagement.model.datadictionary.complextype.template;

public class ViewNodeCreationException extends Exception
{
    private static final long serialVersionUID = -1307118964626421871L;

    /**
     * Constructor for ViewNodeCreationException
     * 
     * @param msg
     */
    public ViewNodeCreationException(String msg)
    {
        super(msg);
    }

}
