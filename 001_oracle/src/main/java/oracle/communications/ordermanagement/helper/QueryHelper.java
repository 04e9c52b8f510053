/*
 * Static factories that give callers the Query and SessionQuery interfaces, building QueryImpl
 * from user info and wrapping an existing query in SessionQueryImpl.
 */
package oracle.communications.ordermanagement.helper;

import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.userinfo.UserInfo;

import oracle.communications.ordermanagement.model.filter.SessionQuery;
import oracle.communications.ordermanagement.model.filter.impl.QueryImpl;
import oracle.communications.ordermanagement.model.filter.impl.SessionQueryImpl;

/**
 * Factory methods that create query implementations.
 */
public class QueryHelper {

	public static SessionQuery createSessionQuery(Query query) {
		return new SessionQueryImpl(query);
	}
	
	public static Query createQuery(UserInfo userInfo) {
		return new QueryImpl(userInfo);
	}
}
