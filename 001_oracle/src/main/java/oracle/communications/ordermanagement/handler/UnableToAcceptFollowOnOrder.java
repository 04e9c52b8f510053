package oracle.communications.ordermanagement.handler;

import com.brivanex.oms.OMSException;

/**
 * Thrown when a follow-on order cannot be accepted.
 */
public class UnableToAcceptFollowOnOrder extends OMSException  {
	
	private static final long serialVersionUID = 2404848891732800399L;
	
	public UnableToAcceptFollowOnOrder( String message ) {
		 // Passes 710 as the error code for a rejected follow-on order.
		 super( 710, message );
	}
}
