/*
 * Lists completion dependencies that still have a matching row in om_orch_dependency_pending,
 * joined on order id and dependency id, and returns each order and node index with its
 * predecessor's order and node index. The query has no placeholders, so prepareStatement binds
 * nothing.
 */
package com.brivanex.oms.eventengine;

import com.brivanex.oms.dataaccesslayer.PreparedProxy;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetPendingTimeCompletionDependencyProxy extends PreparedProxy {

    private static final Log log = LogFactory.getLog(GetPendingTimeCompletionDependencyProxy.class);

    private static final String SQL = "SELECT compld.order_seq_id, compld.comp_node_index, compld.predecessor_order_seq_id, compld.predecessor_comp_node_index " +
            "FROM om_orch_completion_dependency compld, om_orch_dependency_pending dpend " +
            "WHERE compld.order_seq_id = dpend.order_seq_id " +
            "AND compld.dependency_id = dpend.dependency_id";

    public GetPendingTimeCompletionDependencyProxy() {}

    public void prepareStatement(PreparedStatement statement) throws SQLException {}

    protected String formSQL() throws Exception {
        return SQL;
    }
}
