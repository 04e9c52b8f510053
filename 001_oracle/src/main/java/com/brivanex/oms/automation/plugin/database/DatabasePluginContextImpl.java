/*
 * Immutable holder built once per run from the loaded configuration and the plugin. The
 * constructor rejects a null argument through commons-lang Validate.notNull, which throws
 * NullPointerException, so neither getter ever returns null.
 */
package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.automation.plugin.database.config.DatabasePluginConfig;

import org.apache.commons.lang3.Validate;

class DatabasePluginContextImpl implements DatabasePluginContext {
    
    private final DatabasePluginConfig config;
    private final DatabasePlugin plugin;
    
    public DatabasePluginContextImpl(DatabasePluginConfig config, DatabasePlugin plugin) {
        Validate.notNull(config, "Database plugin configuration is null.");
        Validate.notNull(plugin, "Database plugin instance is null.");
        this.config = config;
    	this.plugin = plugin;
    }
    
    public DatabasePluginConfig getConfig() {
        return config;
    }
    
    public DatabasePlugin getPlugin() {
        return plugin;
    }
    
}
