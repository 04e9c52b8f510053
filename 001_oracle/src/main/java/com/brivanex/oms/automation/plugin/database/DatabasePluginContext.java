/*
 * Read-only view of the loaded configuration and the plugin instance for one run.
 */
package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.automation.plugin.database.config.DatabasePluginConfig;

public interface DatabasePluginContext {
    
    public DatabasePluginConfig getConfig();
    
    public DatabasePlugin getPlugin();
    
}
