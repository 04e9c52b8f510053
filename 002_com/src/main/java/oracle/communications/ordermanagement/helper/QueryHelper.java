/*
 * Static factories that wrap an existing Query in a SessionQueryImpl or build a new QueryImpl from
 * a user's information; neither method keeps any state between calls.
 */
package oracle.communications.ordermanagement.helper;

import com.brivanex.oms.model.filter.Query;

import oracle.communications.ordermanagement.model.filter.SessionQuery;
import oracle.communications.ordermanagement.model.filter.impl.QueryImpl;
import oracle.communications.ordermanagement.model.filter.impl.SessionQueryImpl;
import oracle.communications.ordermanagement.userinfo.UserInfo;

public class QueryHelper
{

    public static SessionQuery createSessionQuery( Query query )
    {
        return new SessionQueryImpl( query );
    }

    public static Query createQuery( UserInfo userInfo )
    {
        return new QueryImpl( userInfo );
    }
    
}
