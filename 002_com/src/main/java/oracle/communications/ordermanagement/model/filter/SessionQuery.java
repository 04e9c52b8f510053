package oracle.communications.ordermanagement.model.filter;

import com.brivanex.oms.model.filter.Query;

import java.io.Serializable;

/**
 * A query that also reports its own validity and can be kept in a session.
 */
public interface SessionQuery extends Query, Serializable {
	
	/**
	 * Get the way the query knows if it is valid.
	 * 
	 * @return if the query is valid.
	 */
	public boolean isQueryValid();
	
	/**
	 * Return the actual query.
	 * 
	 * @return the query.
	 */
	public Query getQuery();
}
