/*
 * Serializable query held in a session, exposing its underlying query and a validity check.
 */
package oracle.communications.ordermanagement.model.filter;

import com.brivanex.oms.model.filter.Query;

import java.io.Serializable;

public interface SessionQuery extends Query, Serializable {
	public boolean isQueryValid();
	public Query getQuery();
}
