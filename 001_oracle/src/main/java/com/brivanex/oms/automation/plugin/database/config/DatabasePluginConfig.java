package com.brivanex.oms.automation.plugin.database.config;

import java.util.List;

/**
 * This interface defines the configuration of the DatabasePlugin.
 */
public interface DatabasePluginConfig {
    
    /** Conditional value indicating that the time, rows or size was not specified. */
    int VALUE_NOT_SPECIFIED = -1;
    
    /**
     * Returns a list which contains {@link TransactionDefinition}s.
     * @return a list which contains <code>TransactionDefinition</code>s
     */
    List<TransactionDefinition> getTransactionDefinitions();
    
    /**
     * Returns the value to declare the plugin completion status.
     * @return the completion status value
     */
    String getCompletionStatus();
}
