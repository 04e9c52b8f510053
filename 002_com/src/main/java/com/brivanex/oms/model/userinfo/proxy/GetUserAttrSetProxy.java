/*
 * Selects a user's rows from OM_USER_ATTRIBUTES: either all of them, or only those for a set of
 * preference ids parsed from a string such as "(3,7)". The constructor used decides which. With no
 * ids, prefIds stays null and formSQL returns SQL1 with one placeholder. With ids, formSQL appends
 * one placeholder per id, and prepareStatement binds the ids after the user name.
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
 * Return query for getting attributes of user with particular id and pref ids
 */

public class GetUserAttrSetProxy extends PreparedProxy
{
    //om_user_attributes contains attributes that represent columns in the worlist,
    //therefore when getting columns, remove dynamic filters from the resultset
    private static final String SQL = "select * from OM_USER_ATTRIBUTES where LOWER(USERNAME) = ? AND  NOT (ATTR_MNEMONIC_CLASS in ('dynamic_filter','query_filter') and preference_id = -1) and PREFERENCE_ID IN ";
    /**
     * Used when prefIds is null; it applies no preference-id or dynamic-filter exclusion.
     */
    private static final String SQL1 = "select * from OM_USER_ATTRIBUTES where LOWER(USERNAME) = ?";
    
    
    private static final int _USER = 1;
    private static final int _PREF_IDS = 2;
    
    private final String userName;
    private final Set<Long> prefIds;
    
    
    public GetUserAttrSetProxy(String user)
    {
        this.userName = user.toLowerCase();
        this.prefIds = null;
    }
    
    public GetUserAttrSetProxy(String user, String ids)
    {
        this.userName = user;
        this.prefIds = new HashSet<Long>();
        // Brackets and commas are delimiters, so "(3,7,3)" yields 3, 7 and 3, and the set keeps
        // only 3 and 7. A token with spaces or letters makes the Long constructor throw
        // NumberFormatException.
        StringTokenizer st = new StringTokenizer(ids, "(,)");
        while (st.hasMoreTokens())
        {
            prefIds.add(new Long(st.nextToken()));
        }
        // Adding -1 keeps at least one id, so formSqlString never produces an empty "IN ()" list.
        if (prefIds.isEmpty())
        {
            prefIds.add(new Long(-1));
        }
    }
    public void prepareStatement(PreparedStatement ps) throws SQLException
    {
        // The id-taking constructor does not lowercase the name, so lowercasing happens here at
        // bind time.
        ps.setString(_USER, this.userName.toLowerCase());
        if (this.prefIds != null)
        {
            int i = 0;
            for (Iterator<Long> it = this.prefIds.iterator(); it.hasNext(); i++)
            {
                long id = it.next().longValue();
                ps.setLong(_PREF_IDS + i, id);
            }
        }
    }
    
    protected String formSQL()
    {
        if (this.prefIds == null)
        {
            return SQL1;
        }
        else
        {
            return formSqlString(SQL);
        }
    }
    
    private String formSqlString(String start)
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
