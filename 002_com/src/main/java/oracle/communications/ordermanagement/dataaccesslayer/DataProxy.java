/*
 * Query proxy whose SQL is whatever string was last set; formSQL returns null until setSQLString
 * is called.
 */
package oracle.communications.ordermanagement.dataaccesslayer;

import com.brivanex.oms.dataaccesslayer.QueryProxy;

public class DataProxy extends QueryProxy {
	
    private java.lang.String SQLString = null;
    
    @Override
    protected java.lang.String formSQL(){
    	
        return SQLString;
    }
    
    public void setSQLString(java.lang.String sqlString){
    	
        SQLString = sqlString;
    }
}
