package com.brivanex.oms.automation.plugin.database.config;

import com.brivanex.oms.automation.plugin.database.DatabasePluginException;
import com.brivanex.oms.automation.plugin.database.XPathUtil;
import com.brivanex.oms.util.io.Resource;
import com.brivanex.oms.util.xml.XMLHelper;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used to load a DatabasePluginConfig from an XML configuration in an external file. 
 */
public class DatabasePluginConfigLoader {
    
    private static final Log log = LogFactory.getLog(DatabasePluginConfigLoader.class);
    
    private static final String ACTION_ATTR = "action";
    private static final String APPLIES_TO_ATTR = "appliesTo";
    private static final String APPLIES_TO_ROW_ATTR = "appliesToRow";
    private static final String BIND_PATH_REF_ATTR = "bindPathRef";
    private static final String BIND_PATH_TAG = "bindPath";
    private static final String CALL_TAG = "call";
    private static final String CLASS_ATTR = "class";
    private static final String COLUMN_TAG = "column";
    private static final String DATA_SOURCE_TAG = "dataSource";
    private static final String ERROR_CODE_ATTR = "errorCode";
    private static final String EXCEPTION_TAG = "exception";
    private static final String EXIT_STATUS_ATTR = "exitStatus";
    private static final String FETCH_SIZE_ATTR = "fetchSize";
    private static final String ID_ATTR = "id";
    private static final String MAX_FIELD_SIZE_ATTR = "maxFieldSize";
    private static final String MAX_ROWS_ATTR = "maxRows";
    private static final String MODE_ATTR = "mode";
    private static final String NUMBER_ATTR = "number";
    private static final String PARAMETER_TAG = "parameter";
    private static final String PATH_ATTR = "path";
    private static final String QUERY_TAG = "query";
    private static final String READ_COMMITED_ISOLATION_LEVEL = "READ_COMMITTED";
    private static final String READ_UNCOMMITED_ISOLATION_LEVEL = "READ_UNCOMMITTED";
    private static final String REPEATABLE_READ_ISOLATION_LEVEL = "REPEATABLE_READ";
    private static final String RS_TYPE_FORWARD_ONLY = "FORWARD_ONLY";
    private static final String RS_TYPE_SCROLL_INSENSITIVE = "SCROLL_INSENSITIVE";
    private static final String RS_TYPE_SCROLL_SENSITIVE = "SCROLL_SENSITIVE";
    private static final String CURSOR_PARAMETER_TYPE = "Cursor";
    private static final String RESULT_SET_TAG = "resultSet";
    private static final String SERIALIZABLE_ISOLATION_LEVEL = "SERIALIZABLE";
    private static final String SQL_STATE_ATTR = "sqlState";
    private static final String SQL_TAG = "sql";
    private static final String TIMEOUT_ATTR = "timeout";
    private static final String TRANSACTION_ISOLATION_LEVEL = "isolationLevel";
    private static final String TRANSACTION_RS_SCROLL_TYPE = "scrollType";
    private static final String TRANSACTION_TAG = "transaction";
    private static final String TYPE_ATTR = "type";
    private static final String UPDATE_ON_MATCH_ATTR = "updateOnMatch";
    private static final String UPDATE_TAG = "update";
    
    /**
     * Maps bindPath ids to instances for bindPathRef lookups. It is shared by all statements and
     * is never cleared, so ids from earlier loadConfig calls remain visible. A repeated id
     * replaces the earlier entry for later references.
     */
    private final Map<String, BindPath> bindPaths = new HashMap<String, BindPath>();
    /**
     * JNDI context used to resolve every dataSource name in the configuration.
     */
    private final Context context;
    
    public DatabasePluginConfigLoader(Context context) {
        Validate.notNull(context, "Context is null.");
        this.context = context;
    }    
    
    /**
     * Creates and populates a DatabasePluginConfig using XML configuration from the given resource.
     * @param completionStatus the value to declare the plugin completion status; may not be null
     * @param resource the resource to be loaded; may not be null
     * @return the populated DatabasePluginConfig
     * @throws DatabasePluginException if the resource does not exist or parsing fails 
     */
    public DatabasePluginConfig loadConfig(String completionStatus, Resource resource) throws DatabasePluginException {
        Validate.notNull(resource, "Database plugin configuration resource declaration is null.");
        if (!resource.exists()) {
            throw new DatabasePluginException("Database plugin configuration resource [" + resource + "] does not exist.");
        }
        final StaticDatabasePluginConfigImpl config = new StaticDatabasePluginConfigImpl();
        config.setCompletionStatus(completionStatus);
        try {
            final InputStream inputStream = resource.getInputStream();
            Document doc;
            try {
                // The stream is closed in finally whether or not parsing succeeds.
                doc = XMLHelper.parseText(inputStream, false);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
            // Each top-level child must be a transaction, or a bare update/query that gets its own
            // single-statement transaction with its own dataSource. Any other tag fails the whole
            // load.
            List contents = XMLHelper.getChildElements(doc.getDocumentElement());
            for (Iterator i = contents.iterator(); i.hasNext();) {
                Element child = (Element) i.next();
                String tagName = child.getTagName();
                if (TRANSACTION_TAG.equals(tagName)) {
                    addTransactionDefinition(config, child);
                } else if (UPDATE_TAG.equals(tagName) || QUERY_TAG.equals(tagName)) {
                    final DataSource dataSource = lookupDataSource(child);
                    final TransactionDefinition transaction = new TransactionDefinition(dataSource);
                    config.addTransactionDefinition(transaction);
                    addStatementDefinition(transaction, child);
                } else {
                    throwInvalidConfigurationException();
                }
            }
        } catch (Exception e) {
            // Every failure lands here, including DatabasePluginException from the helpers and
            // IllegalArgumentException from BindPath or enum parsing. Each is logged as fatal and
            // rewrapped with its cause, and the partly built config is discarded.
            log.fatal("Unable to parse Database plugin configuration file.", e);
            throw new DatabasePluginException("Unable to parse Database plugin configuration file.", e);
        }
        return config;
    }

    /**
     * Creates a TransactionDefinition from the given XML configuration element and adds it to the given config.
     * @param config the config to which the statement should be added
     * @param transactionDefElem the Element containing the TransactionDefinition configuration
     * @throws DatabasePluginException if the configuration is invalid
     * @throws JaxenException if there is a problem evaluating XPath expressions
     */
    private void addTransactionDefinition(StaticDatabasePluginConfigImpl config, Element transactionDefElem) 
            throws DatabasePluginException, JaxenException {
        final DataSource dataSource = lookupDataSource(transactionDefElem);
        final TransactionDefinition transactionDef = new TransactionDefinition(dataSource);
        config.addTransactionDefinition(transactionDef);
        // isolationLevel and scrollType are optional; an absent attribute reads as "" and leaves
        // the TransactionDefinition default. Recognised names map to java.sql Connection and
        // ResultSet constants, and anything else is rejected.
        String isolationLevel = transactionDefElem.getAttribute(TRANSACTION_ISOLATION_LEVEL);
        if (!"".equals(isolationLevel)) {
            if (READ_UNCOMMITED_ISOLATION_LEVEL.equals(isolationLevel)) {
                transactionDef.setIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
            } else if (READ_COMMITED_ISOLATION_LEVEL.equals(isolationLevel)) {
                transactionDef.setIsolationLevel(Connection.TRANSACTION_READ_COMMITTED);
            } else if (REPEATABLE_READ_ISOLATION_LEVEL.equals(isolationLevel)) {
                transactionDef.setIsolationLevel(Connection.TRANSACTION_REPEATABLE_READ);
            } else if (SERIALIZABLE_ISOLATION_LEVEL.equals(isolationLevel)) {
                transactionDef.setIsolationLevel(Connection.TRANSACTION_SERIALIZABLE);
            } else {
                throwInvalidConfigurationException();
            }
        }
        
        String scrollType = transactionDefElem.getAttribute(TRANSACTION_RS_SCROLL_TYPE);
        if (!"".equals(scrollType)) {
            if (RS_TYPE_FORWARD_ONLY.equals(scrollType)) {
                transactionDef.setResultSetType(ResultSet.TYPE_FORWARD_ONLY);
            } else if (RS_TYPE_SCROLL_INSENSITIVE.equals(scrollType)) {
                transactionDef.setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
            } else if (RS_TYPE_SCROLL_SENSITIVE.equals(scrollType)) {
                transactionDef.setResultSetType(ResultSet.TYPE_SCROLL_SENSITIVE);
            } else {
                throwInvalidConfigurationException();
            }
        }
        
        // Only update and query children become statements, kept in document order. Other
        // children, such as dataSource, are skipped here.
        final List<Element> childElems = XMLHelper.getChildElements(transactionDefElem);
        for (Element childElem : childElems) {
            String tagName = childElem.getTagName();
            if (UPDATE_TAG.equals(tagName) || QUERY_TAG.equals(tagName)) {
                addStatementDefinition(transactionDef, childElem);
            }
        }
    }

    /**
     * Creates a StatementDefinition from the given XML configuration element and adds it to the given 
     * TransactionDefinition.
     * @param transactionDef the TransactionDefinition to which the statement should be added
     * @param statementDefElement the Element with StatementDefinition configuration
     * @throws JaxenException if there is a problem evaluating XPath expressions
     * @throws DatabasePluginException if the configuration is invalid
     */
    private void addStatementDefinition(TransactionDefinition transactionDef, Element statementDefElement) 
            throws JaxenException, DatabasePluginException {
        // throwInvalidConfigurationException always throws, so statementDef is non-null after this
        // chain.
        StatementDefinition statementDef = null;
        final String tagName = statementDefElement.getTagName();
        if (QUERY_TAG.equals(tagName)) {
            statementDef = new QueryStatementDefinition();
        } else if (UPDATE_TAG.equals(tagName)) {
            statementDef = new UpdateStatementDefinition(); 
        } else {
            throwInvalidConfigurationException();
        }        
        // The statement is attached before its attributes are parsed. A later failure still aborts
        // the whole load, so no half-filled statement reaches a caller.
        transactionDef.addStatementDefinition(statementDef);
        final String timeout = statementDefElement.getAttribute(TIMEOUT_ATTR);
        if (!"".equals(timeout)) {
            try {
                statementDef.setTimeout(Integer.parseInt(timeout));
            } catch (NumberFormatException e) {
                throwInvalidConfigurationException();
            }
        }
        // stringValueOf yields the text of the first sql child, or "" when there is none. A
        // non-empty sql takes precedence over call, and one of the two is required.
        XPath xp = XPathUtil.createXPath(SQL_TAG);
        String sql = xp.stringValueOf(statementDefElement);
        if (!"".equals(sql)) {
            statementDef.setSQL(sql);
        } else {
            xp = XPathUtil.createXPath(CALL_TAG);
            sql = xp.stringValueOf(statementDefElement);
            if (!"".equals(sql)) {
                statementDef.setCall(sql);
            } else {
                throwInvalidConfigurationException();
            }
        }        
        // Must add BindPaths first so that they're available for lookup by reference when adding vars and result sets 
        final List<Element> bindPaths = XMLHelper.getChildElements(statementDefElement, BIND_PATH_TAG);
        for (Element bindPathElem : bindPaths) {
            addBindPath(statementDef, bindPathElem);
        }
        final List<Element> parameterDefElems = XMLHelper.getChildElements(statementDefElement, PARAMETER_TAG);
        for (Element parameterDefElem : parameterDefElems) {
            addParameterDefinition(statementDef, parameterDefElem);
        }
        final List<Element> resultSetDefElems = XMLHelper.getChildElements(statementDefElement, RESULT_SET_TAG);
        for (Element resultSetDefElem : resultSetDefElems) {
            addResultSetDefinition(statementDef, resultSetDefElem);
        }
        final List<Element> exceptionHandlingDefElems = XMLHelper.getChildElements(statementDefElement, EXCEPTION_TAG);
        for (Element exceptionHandlingDefElem : exceptionHandlingDefElems) {
            addExceptionHandlingDefinition(statementDef, exceptionHandlingDefElem);
        }
        // fetchSize, maxFieldSize and maxRows are read only for query statements; on an update
        // they are ignored.
        if (statementDef instanceof QueryStatementDefinition) {
            final QueryStatementDefinition queryDef = (QueryStatementDefinition) statementDef;
            final String fetchSize = statementDefElement.getAttribute(FETCH_SIZE_ATTR);
            if (!"".equals(fetchSize)) {
                try {
                    queryDef.setFetchSize(Integer.parseInt(fetchSize));
                } catch (NumberFormatException e) {
                    throwInvalidConfigurationException();
                }
            }
            final String maxFieldSize = statementDefElement.getAttribute(MAX_FIELD_SIZE_ATTR);
            if (!"".equals(maxFieldSize)) {
                try {
                    queryDef.setMaxFieldSize(Integer.parseInt(maxFieldSize));
                } catch (NumberFormatException e) {
                    throwInvalidConfigurationException();
                }                    
            }
            final String maxRows = statementDefElement.getAttribute(MAX_ROWS_ATTR);
            if (!"".equals(maxRows)) {
                try {
                    queryDef.setMaxRows(Integer.parseInt(maxRows));
                } catch (NumberFormatException e) {
                    throwInvalidConfigurationException();
                }                    
            }
        }
    }

    /**
     * Creates a BindPath from the given XML configuration element and adds it to the given StatementDefinition.
     * This method is also responsible for adding the BindPath instance to the bindPaths field so that it can 
     * be reused by reference.
     * @param statement the StatementDefinition to which the BindPath instance should be added
     * @param bindPathElem the Element containing the BindPath configuration
     * @throws DatabasePluginException if the configuration is invalid
     */
    private void addBindPath(StatementDefinition statement, Element bindPathElem) throws DatabasePluginException {
        // Both id and path are required. The path is compiled here, so invalid XPath fails the
        // load at this point.
        final String id = bindPathElem.getAttribute(ID_ATTR);
        if ("".equals(id)) {
            throwInvalidConfigurationException();
        }
        final String path = bindPathElem.getAttribute(PATH_ATTR);
        if ("".equals(path)) {
            throwInvalidConfigurationException();
        }
        final BindPath bindPath = new BindPath(path);
        bindPaths.put(id, bindPath);
        statement.addBindPath(bindPath);
    }

    /**
     * Method to add a parameter definition based on the type attribute of the element.
     */
    private void addParameterDefinition(StatementDefinition statement, Element parameterElem) 
            throws DatabasePluginException {
        final String typeString = parameterElem.getAttribute(TYPE_ATTR);
        // "Cursor" is matched case-sensitively before the general type lookup. A cursor parameter
        // ignores path, bindPathRef and mode, and is always OUT.
        if (CURSOR_PARAMETER_TYPE.equals(typeString)) {
            addCursorParameter(statement);
        } else {
            addProvisioningParameter(typeString, statement, parameterElem);
        }
    }

    /**
     * Creates a ParameterDefinition from the given XML configuration element and adds it to the given 
     * StatementDefinition.
     * @param statementDef the StatementDefinition to which the ParameterDefinition instance should be added
     * @param parameterElem the Element containing the ParameterDefinition configuration
     * @param typeString the string indicating the type of parameter
     * @throws DatabasePluginException if the configuration is invalid
     */
    private void addProvisioningParameter(String typeString, StatementDefinition statementDef, Element parameterElem) 
            throws DatabasePluginException {
        ParameterDefinition.Type type = null;
        // type is required, and a name unknown to Type.getType is reported as invalid
        // configuration.
        if (!"".equals(typeString)) {
            try {
                type = ParameterDefinition.Type.getType(typeString);
            } catch (IllegalArgumentException e) {
                throwInvalidConfigurationException();
            }
        } else {
            throwInvalidConfigurationException();
        }
        final String path = parameterElem.getAttribute(PATH_ATTR);
        final String bindPathRef = parameterElem.getAttribute(BIND_PATH_REF_ATTR);
        final ParameterDefinition paramDef;
        // path is passed in both cases; with bindPathRef it travels together with the referenced
        // BindPath.
        if (!"".equals(bindPathRef)) {
            paramDef = new ParameterDefinition(type, bindPaths.get(bindPathRef), path);
        } else {
            paramDef = new ParameterDefinition(type, path);
        }
        // mode is read only for call statements, where it is mandatory; for sql statements it is
        // ignored.
        if (statementDef.isCall()) {
            final String mode = parameterElem.getAttribute(MODE_ATTR);
            if ("".equals(mode)) {
                throw new DatabasePluginException("Mode attribute must be set for \"call\" statement parameter definitions.");
            }
            paramDef.setMode(ParameterDefinition.Mode.getMode(mode));
        }
        statementDef.addParameterDefinition(paramDef);
    }

    /**
     * Adds a cursor parameter to the query.
     */
    private static void addCursorParameter(StatementDefinition statementDef) {
        final ParameterDefinition paramDef = new ParameterDefinition(ParameterDefinition.Type.CURSOR, null);
        paramDef.setMode(ParameterDefinition.Mode.OUT);
        statementDef.addParameterDefinition(paramDef);
    }    
    
    /**
     * Creates an ExceptionHandlingDefinition from the given XML configuration element and adds it to the given 
     * StatementDefinition.
     * @param statement the StatementDefinition to which the ExceptionHandlingDefinition instance should be added
     * @param exceptionElem the Element containing the ExceptionHandlingDefinition configuration
     * @throws DatabasePluginException if the configuration is invalid
     */
    private static void addExceptionHandlingDefinition(StatementDefinition statement, Element exceptionElem) 
            throws DatabasePluginException {
        final String className = exceptionElem.getAttribute(CLASS_ATTR);
        final String action = exceptionElem.getAttribute(ACTION_ATTR);
        ExceptionHandlingDefinition handler = null;
        try {
            // An absent action attribute reads as "", which getAction rejects with
            // IllegalArgumentException, giving an invalid-configuration error. An absent or
            // unknown class only logs and skips this handler.
            handler = new ExceptionHandlingDefinition(className, ExceptionHandlingDefinition.Action.getAction(action));
        } catch (ClassNotFoundException e) {
            log.error("Exception class [" + className + "] not found; ignoring exception definition,");
            return;
        } catch (IllegalArgumentException e) {
            throwInvalidConfigurationException();
        }
        // handler is non-null from here on, because the IllegalArgumentException branch always
        // throws.
        final String errorCode = exceptionElem.getAttribute(ERROR_CODE_ATTR);
        if (!"".equals(errorCode)) {
            try {
                handler.setErrorCode(Integer.parseInt(errorCode));
            } catch (NumberFormatException e) {
                throwInvalidConfigurationException();
            }
        }
        final String sqlState = exceptionElem.getAttribute(SQL_STATE_ATTR);
        if (!"".equals(sqlState)) {
            handler.setSQLState(sqlState);
        }
        // exitStatus is optional for ignore but mandatory for completeTask; the error message
        // includes the offending element's XML.
        final String exitStatus = exceptionElem.getAttribute(EXIT_STATUS_ATTR);
        if (!"".equals(exitStatus)) {
            handler.setExitStatus(exitStatus);
        } else {
            if (ExceptionHandlingDefinition.Action.COMPLETE_TASK.equals(handler.getAction())) {
                String xml = XMLHelper.asXML(exceptionElem);
                throw new DatabasePluginException("Invalid configuration.  Exception handler defined with action " 
                        + "of 'completeTask', but no exit status was specified:\n" + xml);
            }
        }
        statement.addExceptionHandlingDefinition(handler);
    }

    /**
     * Creates a ResultSetDefinition from the given XML configuration element and adds it to the given
     * StatementDefinition.
     * @param statement the StatementDefinition to which the ResultSetDefinition instance should be added
     * @param resultSetElem the Element containing the ResultSetDefinition configuration
     * @throws DatabasePluginException if the configuration is invalid
     */
    private void addResultSetDefinition(StatementDefinition statement, Element resultSetElem) 
            throws DatabasePluginException {
        // appliesTo and appliesToRow each accept "all" or an integer. When absent, the
        // ResultSetDefinition defaults apply.
        final ResultSetDefinition rsDef = new ResultSetDefinition();
        statement.addResultSetDefinition(rsDef);
        final String appliesTo = resultSetElem.getAttribute(APPLIES_TO_ATTR);
        if (!"".equals(appliesTo)) {
            if ("all".equals(appliesTo)) {
                rsDef.setAppliesToAllResultSets();
            } else {
                try {
                    rsDef.setAppliesToResultSet(Integer.parseInt(appliesTo));
                } catch (NumberFormatException e) {
                    throwInvalidConfigurationException();
                }                
            }
        }
        final String appliesToRow = resultSetElem.getAttribute(APPLIES_TO_ROW_ATTR);
        if (!"".equals(appliesToRow)) {
            if ("all".equals(appliesToRow)) {
                rsDef.setAppliesToAllRows();
            } else {
                try {
                    rsDef.setAppliesToRow(Integer.parseInt(appliesToRow));
                } catch (NumberFormatException e) {
                    throwInvalidConfigurationException();
                }                
            }
        }
        
        final List<Element> columns = XMLHelper.getChildElements(resultSetElem, COLUMN_TAG);
        for (Element columnElem : columns) {
            final String number = columnElem.getAttribute(NUMBER_ATTR);
            // number is required on every column. The -1 only satisfies definite assignment, since
            // a parse failure always throws.
            int num = -1;
            try {
                num = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                throwInvalidConfigurationException();
            }
            final String path = columnElem.getAttribute(PATH_ATTR);
            final String bindPathRef = columnElem.getAttribute(BIND_PATH_REF_ATTR);
            final ResultSetDefinition.Column column;
            if (!"".equals(bindPathRef)) {
                column = rsDef.addColumn(num, bindPaths.get(bindPathRef), path);
            } else {
                column = rsDef.addColumn(num, path);
            }
            final String updateOnMatch = columnElem.getAttribute(UPDATE_ON_MATCH_ATTR);
            if (!"".equals(updateOnMatch)) {
                // Boolean.valueOf is true only for "true" in any case; any other text silently
                // means false rather than an error.
                column.setUpdateOnMatch(Boolean.valueOf(updateOnMatch));
            }
        }        
    }
    
    /**
     * Convenience method to throw exception with consistent message regarding invalid configuration.
     * @throws DatabasePluginException with standard unchecked configuration 
     */
    private static void throwInvalidConfigurationException() throws DatabasePluginException {
        // Always throws. Callers use it as a terminating statement, so code after a call is never
        // reached on that path.
        throw new DatabasePluginException("Invalid configuration.  Configuration must conform to schema.");
    }

    /**
     * Looks up the jndi data source name and returns the corresponding data source.
     * @param parent the parent Element containing the dataSource as a text node
     * @return the DataSource for the given name
     * @throws DatabasePluginException if the configuration is invalid
     * @throws JaxenException if there's a problem evaluating the XPath expression used to find the name
     */
    private DataSource lookupDataSource(final Element parent) throws JaxenException, DatabasePluginException {
        // The dataSource text is required. An object bound under that name that is not a
        // DataSource fails the cast, and loadConfig wraps that like any other error.
        XPath xp = XPathUtil.createXPath(DATA_SOURCE_TAG);
        String dataSourceName = xp.stringValueOf(parent);
        if ("".equals(dataSourceName)) {
            throwInvalidConfigurationException();
        }
        DataSource dataSource;
        try {
            dataSource = (DataSource) context.lookup(dataSourceName);
        } catch (NamingException e) {
            throw new DatabasePluginException("DataSource [" + dataSourceName + "] lookup failed.", e);
        }
        return dataSource;
    }

}
