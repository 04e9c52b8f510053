/*
 * Builds the query that loads one user's saved query filters, matching the username without regard
 * to case and ordering the rows by position.
 */
package com.brivanex.oms.model.userinfo.proxy;

public class GetUserQueryFilterSetProxy extends GetUserInfoPrefSetProxy {
    private static final String SQL = "select * from OM_USER_QUERY_FILTERS where LOWER(USERNAME) = ? "
                                      + "AND PREFERENCE_ID IN ";
  
  public GetUserQueryFilterSetProxy(String userId, String omsFuncSet) {
    // The id is lowercased so that it can match the LOWER(USERNAME) comparison in the query.
    super(userId.toLowerCase(), omsFuncSet);
  } 

    @Override
    protected String formSQL() {
        return formSqlString(SQL)+" order by position";
    }    
}
