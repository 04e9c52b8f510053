/*
 * Shared base for queries that filter by user name and a set of preference ids. The constructor
 * lowercases the name and parses ids such as "(3,7)" into a set. A subclass's formSQL passes its
 * SQL prefix to formSqlString, which appends one placeholder per id. prepareStatement binds the
 * name at 1 and the ids from 2 onward, so the placeholder count and the bound values always agree.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class is to form the Sql for retrieving data from the tables as per the 
 * user preference.
 * Subclasses implement formSQL using formSqlString from this class.
 */
 
public abstract class GetUserInfoPrefSetProxy extends PreparedProxy
{
    private static final int _USER = 1;
    private static final int _PREF_IDS = 2;
    
    private final String userName;
    private final Set<Long> prefIds;
    
    protected GetUserInfoPrefSetProxy(String user, String ids)
    {
        this.userName = user.toLowerCase();
        this.prefIds = new HashSet<Long>();
        StringTokenizer st = new StringTokenizer(ids, "(,)");
        while (st.hasMoreTokens())
        {
            prefIds.add(new Long(st.nextToken()));
        }
        // An empty or delimiter-only string such as "()" yields no tokens, so -1 is added to keep
        // the IN list from being empty.
        if (prefIds.isEmpty())
        {
            prefIds.add(new Long(-1));
        }
    }
    
    public void prepareStatement(PreparedStatement ps) throws SQLException
    {
        ps.setString(_USER, this.userName);
        int i = 0;
        for (Iterator<Long> it = this.prefIds.iterator(); it.hasNext(); i++)
        {
            long id = it.next().longValue();
            ps.setLong(_PREF_IDS + i, id);
        }
    }
    
    protected String formSqlString(String start)
    {
        StringBuffer sb = new StringBuffer(start);
        sb.append("(");
        
        for (int i = 0; i < this.prefIds.size(); i++)
        {
            if (i != 0)
            {
                sb.append(",");
            }
            sb.append("?");
        }
        
        sb.append(")");
        
        return sb.toString();
    }
}
