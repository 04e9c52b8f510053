/*
 * Adds getSQLString to StoredProcedureProxy so callers can read an implementing proxy's SQL text.
 */
package com.brivanex.oms.model.userinfo.proxy;

import com.brivanex.oms.dataaccesslayer.StoredProcedureProxy;

public interface UpdateUserInfoProxy extends StoredProcedureProxy {
    public String getSQLString();
}
