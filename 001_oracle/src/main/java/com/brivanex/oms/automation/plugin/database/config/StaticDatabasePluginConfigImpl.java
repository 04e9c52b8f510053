/*
 * Holds plugin configuration assembled in code: an ordered list of transaction definitions and a
 * completion status. Both are filled through package-private setters and read through the
 * DatabasePluginConfig methods.
 */
package com.brivanex.oms.automation.plugin.database.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StaticDatabasePluginConfigImpl implements DatabasePluginConfig {
    
    private static final Log log = LogFactory.getLog(StaticDatabasePluginConfigImpl.class);
    
    private final List<TransactionDefinition> transactionDefs = new ArrayList<TransactionDefinition>();
    private String completionStatus;

    void addTransactionDefinition(final TransactionDefinition transactionDef) {
        // A null definition is logged and skipped rather than thrown, so this method never adds
        // null to the list.
        if (transactionDef == null) {
            log.error("TransactionDefinition is null and will be ignored.");
        }
        else {
            transactionDefs.add(transactionDef);
        }
    }

    void setCompletionStatus(final String completionStatus) { 
        this.completionStatus = completionStatus;
    }

    /**
     * Returns the live list rather than a copy, so any change a caller makes appears in this
     * configuration.
     */
    @Override
    public List<TransactionDefinition> getTransactionDefinitions() { return transactionDefs; }

    @Override
    public String getCompletionStatus() { return completionStatus; }
    
}
