/*
 * Runs the JDBC transactions described in a configuration file for one automation request. On each
 * run call it loads the configuration through a naming context and builds a plugin context. It
 * then decides whether order data must be updated, which is the case when any query statement or
 * OUT/INOUT parameter is configured. Each transaction runs in configured order over a request
 * context that may carry an OrderDataUpdater seeded from the order XML. Collected updates are
 * written back to the order, and the task is completed with the configured status if one is set.
 * The fields config, pluginContext and orderUpdaterRequired are replaced on every run call and
 * read later within that same call.
 */
package com.brivanex.oms.automation.plugin.database;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.automation.AutomationException;
import com.brivanex.oms.automation.OrderContext;
import com.brivanex.oms.automation.OrderContextImpl;
import com.brivanex.oms.automation.TaskContext;
import com.brivanex.oms.automation.plugin.AbstractAutomator;
import com.brivanex.oms.automation.plugin.database.config.DatabasePluginConfig;
import com.brivanex.oms.automation.plugin.database.config.DatabasePluginConfigLoader;
import com.brivanex.oms.automation.plugin.database.config.ParameterDefinition;
import com.brivanex.oms.automation.plugin.database.config.QueryStatementDefinition;
import com.brivanex.oms.automation.plugin.database.config.StatementDefinition;
import com.brivanex.oms.automation.plugin.database.config.TransactionDefinition;
import com.brivanex.oms.util.io.FileObjectResource;
import com.brivanex.oms.util.io.FileResource;
import com.brivanex.oms.util.io.Resource;
import com.brivanex.oms.util.jdbc.support.ConnectionUtil;
import com.brivanex.oms.util.jdbc.support.DataSourceUtil;
import com.brivanex.oms.util.jdbc.support.JDBCUtil;
import com.brivanex.oms.util.xml.XMLHelper;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;

import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.util.net.CatalogUriResolver;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * <pre>
 * Generic database plugin.
 * All initialization code, e.g. XML parsing,
 * required for subsequent processing (e.g. executing queries)
 * of requests is encapsulated in an instance of {@link DatabasePluginRequestContext}. 
 * If this plugin was called with a task context and a completion status
 * is configured, the task is completed on exit with that status.
 * </pre>
 */
public class DatabasePlugin extends AbstractAutomator {
  
    /**
     * Logger.
     */
    private static final Log log = 
        LogFactory.getLog(DatabasePlugin.class);
    
    /**
     * Prefix shared by every configuration key below; each key has the form AUTO_MAP_NAMESPACE +
     * ":implement-" + DB_NAMESPACE + ":" + name.
     */
    private static final String AUTO_MAP_NAMESPACE = 
        "http://www.metasolv.com/OMS/AutomationMap/2001/11/23";
    
    /** The namespace that DatabasePlugin uses to identify its 
     *  parameters within the automation.xml file.
     */
    private static final String DB_NAMESPACE = 
        "http://www.metasolv.com/Provisioning/database/DatabasePlugin/2006/02/28";
    
    /**
     * Read in loadConfig and handed to the config loader; run completes the task with
     * config.getCompletionStatus() only when that value is non-null and the context is a
     * TaskContext.
     */
    private static final String COMPLETION_STATUS = 
        AUTO_MAP_NAMESPACE + ":implement-" + DB_NAMESPACE + ":completionStatus";
    
    /**
     * Not read directly; it is the common prefix to which the three location keys append "-" +
     * DB_NAMESPACE + ":file", ":url" or ":resource".
     */
    private static final String CONFIG_LOCATION = 
        AUTO_MAP_NAMESPACE + ":implement-" + DB_NAMESPACE + ":configLocation";
    
    
    /**
     * Plain file path, checked last and only when neither the resource key nor the URL key is set.
     */
    private static final String CONFIG_FILE_LOCATION = 
        CONFIG_LOCATION + "-" + DB_NAMESPACE + ":file";
    
    
    /**
     * Checked second; the value is resolved through the system catalog URI resolver rather than
     * opened directly.
     */
    private static final String CONFIG_URL_LOCATION = 
        CONFIG_LOCATION + "-" + DB_NAMESPACE + ":url";
    
    /*
     * Location of the configuration file relative to the root of the Order model.
     */
    private static final String CONFIG_RESOURCE_LOCATION = 
    	CONFIG_LOCATION + "-" + DB_NAMESPACE + ":resource";
            
    /** implicitly generated. */
    private static final long serialVersionUID = 1L;
    
    /**
     * Set by loadConfig at the start of run and consulted by isOrderUpdaterRequired and the
     * transaction loop.
     */
    private DatabasePluginConfig config;
    private DatabasePluginContext pluginContext;
    private boolean orderUpdaterRequired;
    
    /**
     * Creates instance of DatabasePlugin and logs startup information.
     */
    public void ejbCreate() throws CreateException {
        // The superclass setup runs first, so the banner is logged only after it succeeds.
        super.ejbCreate();
        logStartupMessage();
    }
    
    /**
     * Steps: load config, check that an order context is present when updates are needed, build
     * the request context, run every transaction, push order updates, then set task completion.
     */
    public void run(String inputXML, AutomationContext ctx) throws AutomationException {
            
        Context context = null;
        try {
            // The naming context is used only while the configuration is loaded; it is closed in
            // the finally block below, and close failures are ignored.
            context = new InitialContext();
            loadConfig(context, ctx.getNamespace(), ctx.getVersion());
            pluginContext = new DatabasePluginContextImpl(config, this);
            // Must follow loadConfig because it walks the freshly loaded transaction definitions.
            orderUpdaterRequired = isOrderUpdaterRequired();
        }
        catch(Exception e) {
        	log.error("Error while creating context :" + e.getMessage());
        	// Any failure while loading, including a missing configuration location, is rethrown
        	// with the original exception as cause.
        	throw new DatabasePluginException("Error while creating context.", e);
        } 
        finally {
            if(context!=null) {
                try {
                    context.close();
                } catch(Exception err) {
                	/* ignore */
                }
            }
        }
        
        // Checked before any statement runs, so no transaction executes when its results could not
        // be written back to an order.
        if(orderUpdaterRequired && !(ctx instanceof OrderContext)) {
            log.fatal(
                "The database plugin configuration includes one or more query " +
                "statements and/or INOUT or OUT parameters, indicating that an " +
                "order data update is required.  However, this instance has not " +
                "been called with a OrderContext reference."
            );
            throw new DatabasePluginException(
				"The database plugin configuration includes one or more query " +
				"statements and/or INOUT or OUT parameters, indicating that an " +
				"order data update is required.  However, this instance has not " +
				"been called with a OrderContext reference."
			);
        }
      
        OrderDataUpdater updater = null;
        DatabasePluginRequestContext requestContext;
        if(orderUpdaterRequired) {
            try {
                Document getOrderResponse = null;
                
                // At this point ctx is known to be an OrderContext; an OrderContextImpl supplies
                // the full order through getOrder, while other implementations fall back to
                // treating inputXML itself as the order document.
                if (ctx instanceof OrderContextImpl) {
                	getOrderResponse = getOrderData((OrderContextImpl)ctx);
                }
                else {
                	getOrderResponse = XMLHelper.parseText(inputXML, true);
                }
                // The updater starts from the order document and collects the changes made by
                // query statements and OUT/INOUT parameters.
                updater = new OrderDataUpdater(getOrderResponse);
                requestContext = 
                    new DatabasePluginRequestContextImpl(pluginContext, ctx, inputXML, updater);
            } catch(Exception e) {
            	throw new DatabasePluginException("Cannot create required OrderDataUpdater instance.", e);
            }
        } else {
            // No updater here, so getOrderDataUpdater returns null; a malformed inputXML surfaces
            // as IllegalArgumentException from this constructor, which is not wrapped.
            requestContext = new DatabasePluginRequestContextImpl(pluginContext, ctx, inputXML);
        }                                                                                                               
        
        try {
            // Transactions run one after another, each on its own connection; if one throws, later
            // ones are skipped while those already committed stay committed.
            List<TransactionDefinition> transactionDefs = config.getTransactionDefinitions();
            for(TransactionDefinition transactionDef : transactionDefs) {
                runTransaction(transactionDef, requestContext);
            }
            // The order is updated only when the updater recorded changes, so a run whose queries
            // produced nothing makes no update call.
            if(updater!=null && ctx instanceof OrderContext && updater.isContainsUpdates()) {
                ((OrderContext)ctx).updateOrderData(updater.getOrderDataUpdateAsString());
            }
            // Reached only after every transaction and the order update have completed without an
            // exception.
            String completionStatus = config.getCompletionStatus();
            if(ctx instanceof TaskContext && completionStatus!=null) {
                ((TaskContext)ctx).completeTaskOnExit(completionStatus);
            }
        } 
        /*
         * Immediate task completion must not be rethrown
         * as an AutomationException.
         */
        catch (CompleteTaskImmediatelyException ctie) {
        	
        }
        catch(Exception err) {
            // Any failure other than the immediate-completion signal, which is caught just above
            // and ends run quietly, becomes an AutomationException; steps after the throw point,
            // such as the order update and completion status, do not run.
            throw new AutomationException(err);
        }
    }
     
    /**
     * Opens one connection from the transaction's data source, executes its statements in order on
     * that connection, commits, and always closes the connection in the finally block; exceptions
     * propagate to run.
     */
    private void runTransaction(
        TransactionDefinition transactionDef,
        DatabasePluginRequestContext requestContext
    ) throws DatabasePluginException {
        
        Connection con = null;
        try {
            con = DataSourceUtil.getConnection(transactionDef.getDataSource());
            List<StatementDefinition> statementDefinitions = transactionDef.getStatementDefinitions();
            // Autocommit is turned off only when there are several statements, so all of them are
            // committed together; for example three statements commit as one unit at the
            // commitTransaction call, while a single statement keeps the data source's default
            // mode.
            if(statementDefinitions.size()>1) {
                ConnectionUtil.setAutoCommit(con, false);
            }
            
            for(StatementDefinition statementDef : transactionDef.getStatementDefinitions()) {
                // Every statement gets its own context but shares the request context and this
                // connection, so all of them write to the same OrderDataUpdater and transaction.
                StatementContext statementContext = new StatementContextImpl(requestContext, statementDef, con);
                /*
                 * The statement borrows the ResultSet type from the transaction level,
                 * if specified (-1 means unspecified).
                 */
                int rsType = transactionDef.getResultSetType();
                // The cast relies on StatementContextImpl being the type created on the previous
                // line.
                if(rsType!=-1) ((StatementContextImpl)statementContext).setResultSetType(rsType);
                JDBCStatement stmt;
                // Query definitions become QueryStatement instances; every other definition type
                // is executed as an UpdateStatement.
                if(statementDef instanceof QueryStatementDefinition) {
                    stmt = new QueryStatement(statementContext);
                } else {
                    stmt = new UpdateStatement(statementContext);
                }
                stmt.execute();   
            }
            
            ConnectionUtil.commitTransaction(con);
            
        } finally {
            JDBCUtil.closeConnection(con);
        }
        
    }
    
    /**
     * Returns true at the first query statement or OUT/INOUT parameter found in any transaction; a
     * configuration holding only updates with IN parameters returns false.
     */
    private boolean isOrderUpdaterRequired() {
        List<TransactionDefinition> transactionDefs = config.getTransactionDefinitions();
        for(TransactionDefinition transactionDef : transactionDefs) {
            for(StatementDefinition statementDef : transactionDef.getStatementDefinitions()) {
                if(statementDef instanceof QueryStatementDefinition) return true;
                for(ParameterDefinition paramDef : statementDef.getParameterDefinitions()) {
                    if(ParameterDefinition.Mode.OUT==paramDef.getMode() || ParameterDefinition.Mode.INOUT==paramDef.getMode()) {
                        return true;
                    }
                }
            }
        }
        return false;   
    }
    
    private Document getOrderData(OrderContextImpl orderContext) 
    throws SAXException, AutomationException {
        // Uses the complete order from the context instead of the request's input XML.
        String xml = orderContext.getOrder();
        return XMLHelper.parseText(xml, true);
    }    
    
    /**
     * Picks the configuration source by priority: the resource key first, then URL, then file; the
     * first non-null value wins, and if none is set a DatabasePluginException is thrown.
     */
    private void loadConfig(
        Context context,
        String namespace,
        String version
        ) throws DatabasePluginException {
        
        String configLocation = 
            (String)getConfig(CONFIG_RESOURCE_LOCATION, null);

        Resource resource;
        /*
         * Resource file.
         */
        if(configLocation!=null) {
        	// The resource path is relative to the model of the calling namespace and version, so
        	// those two values from the automation context select the file.
        	resource = fileObjectResource(configLocation, namespace, version);
        	if (log.isDebugEnabled()) {
        		log.debug("Database plugin configuration will be loaded from the CLASSPATH at path [" +
                          configLocation + "]");
        	}
        }
        /*
         * Statement definition file is available by URL ? 
         */
        else {
	        configLocation = 
	            (String)getConfig(CONFIG_URL_LOCATION, null);
	
	        if(configLocation!=null) {
	        	
	        	try {
	        		// Any resolution failure is reported as a malformed URL, whatever its actual
	        		// cause.
	        		FileObject resourceFileObject = 
                	  CatalogUriResolver.getSystemCatalogUriResolver().safeResolveUriAsFileObject(configLocation);
	        		resource = new FileObjectResource(resourceFileObject);
	        	} catch (Exception e) {
	        		throw new DatabasePluginException("URL of Database plugin configuration file [" +
	                        configLocation + "] is malformed.", e);
	        	}
	        	
	        	if (log.isDebugEnabled()) {
	        		log.debug("Database plugin configuration will be loaded from the URL [" +
	                        configLocation + "]");
	        	}
	        }
	        /*
	         * Statement definition file is available in filesystem ?
	         */
	        else {
		        configLocation = 
		            (String)getConfig(CONFIG_FILE_LOCATION, null);
		        if(configLocation==null) {
		            throw new DatabasePluginException("Configuration file not specified.");
		        }
		        // The path is used exactly as configured.
		        resource = new FileResource(configLocation);
		        
	        	if (log.isDebugEnabled()) {
	        		log.debug("Database plugin configuration will be loaded from the file [" +
	                        configLocation + "]");
	        	}
	        }
        }
        
        String completionStatus = 
            (String)getConfig(COMPLETION_STATUS, null);
        
        // The loader receives the still-open naming context, which is why run closes that context
        // only after loadConfig returns.
        config = new DatabasePluginConfigLoader(context).loadConfig(completionStatus, resource);    
    }
    
	/**
	 * Construct absolute URI of the resource
	 * using input namespace, version and configured path.
	 * 
	 * @return Resource
	 * @throws DatabasePluginException 
	 */
	private Resource fileObjectResource(String configLocation, String namespace, String version) 
	throws DatabasePluginException {
		FileObject resourceFileObject = null;
		try {
			
			// Example: namespace "ns", version "1.0" and configLocation "db/cfg.xml" give model
			// root + "ns/1.0/" + resource folder + "/db/cfg.xml"; no separator is inserted between
			// the model root and the namespace.
			String resourceName = 
				ModelResourceEntityProvider.getModelRootUri() +
				namespace + "/" +
				version + "/" +
				ModelResourceEntityProvider.getResourceFolderName() + 
				"/" + configLocation;

			resourceFileObject = 
				CatalogUriResolver.getSystemCatalogUriResolver().
					safeResolveUriAsFileObject(resourceName);
		}
		catch (Exception e) {
			throw new DatabasePluginException("Could not load resource file");
		}		 
		return new FileObjectResource(resourceFileObject);
	}
	  
    /**
     * For debugging and troubleshooting purpose.
     * Logs copyright message, version when ejbCreate is called.
     */
    private static void logStartupMessage() {
        // Builds a boxed banner that includes the build version when one is found.
        String nl = System.getProperty("line.separator", "\n");
        String version = getBuildVersion();
        StringBuffer buf = new StringBuffer(375);
        buf.append("********************************************************************************").append(nl)
            .append("Oracle Order and Service Management Database Plugin")
            .append((version!=null?" - ver. "+version:""))
            .append(nl)
            .append("Copyright (C) 1998, 2015, Oracle.").append(nl)
            .append("All Rights Reserved.").append(nl)
            .append("www.oracle.com").append(nl)
            .append("********************************************************************************").append(nl);
        // When info logging is disabled the banner is printed to standard output instead, so it is
        // always emitted somewhere.
        if(log.isInfoEnabled()) {
            log.info(buf.toString());
        } else {
            System.out.println(buf.toString());
        }
    }
    
    /**
     * Gets the current OMS version which is stored in the env.properties file
     * @return version
     */
    private static String getBuildVersion() {
        // Returns null when the properties resource is missing or unreadable: a null stream makes
        // Properties.load throw NullPointerException, which is swallowed together with any read
        // error, and the banner then omits the version.
        Properties props = new Properties();
        InputStream stream = 
            DatabasePlugin.class.getResourceAsStream("/com/brivanex/oms/util/env.properties");
        try {
            props.load(stream);
        } catch (Exception e) {
            // do nothing
        } finally {
            IOUtils.closeQuietly(stream);
        }
        
        return props.getProperty("build.version");
    }
}
