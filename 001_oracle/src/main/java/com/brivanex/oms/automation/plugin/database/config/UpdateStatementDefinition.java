package com.brivanex.oms.automation.plugin.database.config;

/**
 * UpdateStatementDefinition represents an update statement.
 */
public class UpdateStatementDefinition extends StatementDefinition {
    
   
}
