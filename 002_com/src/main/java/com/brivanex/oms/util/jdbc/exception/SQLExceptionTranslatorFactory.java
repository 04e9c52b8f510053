package com.brivanex.oms.util.jdbc.exception;

import com.brivanex.oms.util.io.ClasspathResource;
import com.brivanex.oms.util.io.Resource;
import com.brivanex.oms.util.xml.XMLHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SQLExceptionTranslator factory.
 * <hr/>
 * <p>
 * Locates sql-error-code-map.xml file on the CLASSPATH, parses it, and
 * creates a SQLErrorCodeExceptionTranslator for each database product
 * defined in the XML, and stores the result in a Map keyed to the
 * product name.
 * </p>
 * <p>
 * Provides a method to look-up SQLExceptionTranslators by DatabaseMetaData
 * product name, or by providing an SQLConnection (from which the
 * metadata will be obtained.)
 * </p>
 * <p>
 * Fall back to SQL State translator if the XML file cannot be located
 * or parsed, or if the lookup fails (no translator is found for given product.)
 * </p>
 * <p>
 * If a requested translator cannot be found, or if an exception is thrown
 * attempting to build a SQLErrorCodeTranslator, then the SQL State translator
 * is returned as a fallback.
 * </p>
 */
public final class SQLExceptionTranslatorFactory {
	
	/**
	 * Settings for the error map: a user map at the classpath root overrides the bundled default;
	 * the schema is optional.
	 */
	private static final Log log = LogFactory.getLog(SQLExceptionTranslatorFactory.class);
	private static final String DEFAULT_SQL_ERROR_MAP_PATH = "com/brivanex/oms/util/jdbc/exception/default-sql-error-code-map.xml";
	private static final String SQL_ERROR_MAP_PATH = "sql-error-code-map.xml";
	private static final String SQL_ERROR_MAP_SCHEMA_PATH = "com/brivanex/oms/util/jdbc/exception/sql-error-code-map.xsd";
	private static final String SQL_ERROR_MAP_NS = "http://www.metasolv.com/Provisioning/JDBC/sql-error-code-map/2006/02/28";
	private static final String TRANSLATOR_XPATH = "/map:sql-error-code-map/map:translator";
	private static final String DB_PRODUCT_TAG_NAME = "database-product-name";
	private static final String MAPPING_TAG_NAME = "mapping";
	private static final String EXCEPTION_CLASS_ATTR_NAME = "exception-class";
	private static final String CODE_TAG_NAME = "code";
	/**
	 * Built eagerly at class load; every failure during construction is swallowed, so
	 * getInstance() never throws.
	 */
	private static final SQLExceptionTranslatorFactory singleton = new SQLExceptionTranslatorFactory();
	
	private final SQLExceptionTranslator fallback;
	private final Map<String, SQLExceptionTranslator> dbProductToTranslatorMap;
	private boolean useFallback;
	
	private SQLExceptionTranslatorFactory() {
		this.fallback = SQLStateExceptionTranslator.getInstance();
		this.dbProductToTranslatorMap = new TreeMap<String, SQLExceptionTranslator>();
		// useFallback turns true if loading fails for any reason or yields no translators; after
		// that every lookup returns the SQLState translator.
		this.useFallback = false;
		
		try {
			Resource errorMap = getSQLErrorMap();
			
			// Schema is optional; without it the map is not validated
			Resource schema = new ClasspathResource(SQL_ERROR_MAP_SCHEMA_PATH);
			URL schemaURL = null;
			
			// A missing or unreadable schema only disables validation; it does not stop the map
			// from loading.
			if (schema.exists()) {
				try {
					schemaURL = schema.getURL();
				} catch (Exception e) {
					log.error("Unable to load error map schema [" + SQL_ERROR_MAP_SCHEMA_PATH + "]; " 
							+ "exception map will not be validated.", e);
				}
			}

			// Parse map XML and build DOM
			InputStream is = errorMap.getInputStream();
			
			try {
				Document mapDoc = parseSQLErrorCodeMap(is, schemaURL);
				loadTranslatorsFromDOM(mapDoc);
			} finally {
				// The stream is closed whether parsing succeeds or fails.
				IOUtils.closeQuietly(is);
			}
			
			// An empty map is treated the same as a failed load.
			if (this.dbProductToTranslatorMap.size() == 0) {
				this.useFallback = true;
			}
		} catch (Exception e) {
			this.useFallback = true;
		}
	}

	public static final SQLExceptionTranslatorFactory getInstance() {
		return singleton;
	}
	
	/**
	 * Looks up and returns appropriate SQLExceptionTranslator for the given SQL
	 * Connection.  Delegates to getTranslator(String) after extracting the
	 * database product name from the Connection's meta data.
	 * 
	 * @param con Connection
	 * @return SQLExceptionTranslator appropriate for Connection's database.
	 */
	public SQLExceptionTranslator getTranslator(Connection con) {
		
		// A null connection or any metadata failure yields the fallback rather than an exception.
		if (useFallback || con == null)
			return this.fallback;
		
		try {
			String dbName = con.getMetaData().getDatabaseProductName();
			return getTranslator(dbName);
		} catch (Exception e) {
			return this.fallback;
		}
	}
	
	/**
	 * Looks up and returns appropriate SQLExceptionTranslator for the given
	 * database product name.  If no such SQLExceptionTranslator can be found,
	 * returns the SQLStateExceptionTranslator.
	 * 
	 * @param dbProductName 
	 * @return SQLExceptionTranslator for the given product name if one can be found,
	 * else the SQLStateExceptionTranslator.
	 */
	public SQLExceptionTranslator getTranslator(String dbProductName) {
		
		if (useFallback || dbProductName == null)
			return this.fallback;
			
		// Lookup is an exact, case-sensitive match on the product name the driver reports.
		SQLExceptionTranslator translator = this.dbProductToTranslatorMap.get(dbProductName);
		
		return translator == null ? this.fallback : translator;
	}
	
	/**
	 * Checks the user map first, then the bundled default; throws only when neither exists.
	 */
	private Resource getSQLErrorMap() throws FileNotFoundException {

		Resource map = new ClasspathResource(SQL_ERROR_MAP_PATH);
		
		if (map.exists())
			return map;

		if (log.isInfoEnabled())
			log.info("Unable to load SQL error map [" + SQL_ERROR_MAP_PATH + "]; " 
					+ "will use default [" + DEFAULT_SQL_ERROR_MAP_PATH + "]");
		
		map = new ClasspathResource(DEFAULT_SQL_ERROR_MAP_PATH);
		
		if (map.exists())
			return map;
		
		log.error("Unable to load default SQL error map [" + DEFAULT_SQL_ERROR_MAP_PATH 
				+ "]; SQLExceptions will be translated based on SQLState.");
		
		throw new FileNotFoundException("Unable to locate either [" + SQL_ERROR_MAP_PATH 
				+ "] or [" + DEFAULT_SQL_ERROR_MAP_PATH + "]");
	}
	
	private Document parseSQLErrorCodeMap(InputStream xmlStream, URL schemaURL) throws Exception {
		DOMParser parser  = new DOMParser();
		try {
			if (schemaURL != null) {
				XSDBuilder builder = new XSDBuilder();
				XMLSchema schema = builder.build(schemaURL);
				// Validation mode 3 turns on schema validation in the Oracle parser; it is set
				// only when a schema was loaded.
				parser.setValidationMode(3);
				parser.setXMLSchema(schema);
			}
			
			parser.parse(xmlStream);
			
			return parser.getDocument();
		} catch (Exception e) {
			log.error("Unable to parse SQL error code map; "
					+ "SQLExceptions will be translated based on SQLState.", e);
			// Logged here and rethrown so the constructor switches to the fallback.
			throw e;
		}
	}

	private void loadTranslatorsFromDOM(Document doc) throws Exception {
		
		XPath translatorSelector = new DOMXPath(TRANSLATOR_XPATH);
		translatorSelector.addNamespace("map", SQL_ERROR_MAP_NS);
		// The XPath uses the "map" prefix bound to the namespace above; a document in another
		// namespace selects nothing and triggers the exception below.
		List translators = translatorSelector.selectNodes(doc);

		if (CollectionUtils.isEmpty(translators))
			throw new IllegalArgumentException("SQL error code map contains " 
					+ "no translator definitions!  SQLExceptions will be translated "
					+ "based on SQLState.  XML should be validated against schema.");
		
		Iterator i = translators.iterator();
		
		while (i.hasNext()) {
			Object o = i.next();
			// Only element nodes become translators; any other node types returned by the XPath
			// are skipped.
			if (o instanceof Element) {
				Element translatorElem = (Element) o;
				addTranslator(translatorElem);
			}
		}
	}
	
	private void addTranslator(Element translatorElem) throws Exception {

		Map<Integer, Class<? extends JDBCException>> codeToClassMap = new TreeMap<Integer, Class<? extends JDBCException>>();
		// Takes the first product-name child; with none, get(0) throws before the null check below
		// is reached.
		String dbProductName = XMLHelper.getText((Node) XMLHelper.getChildElements(translatorElem, DB_PRODUCT_TAG_NAME).get(0));
		Validate.notNull(dbProductName, DB_PRODUCT_TAG_NAME + " element not found for SQL error code translator definition." 
				+ "  XML should be validated against schema.");
		
		List<Element> mappings = XMLHelper.getChildElements(translatorElem, MAPPING_TAG_NAME);
	
		if (CollectionUtils.isEmpty(mappings))
			throw new IllegalArgumentException("SQL error code translator definition for product name [" 
					+ dbProductName + "] contains no exception mappings.  XML should be validated against schema.");
		
		for (Element mapping : mappings)
			addMapping(mapping, codeToClassMap);
		
		SQLErrorCodeExceptionTranslaterImpl translatorImpl = new SQLErrorCodeExceptionTranslaterImpl(dbProductName, codeToClassMap);
		// A repeated product name replaces the earlier translator.
		this.dbProductToTranslatorMap.put(dbProductName, translatorImpl);
	}

	@SuppressWarnings("unchecked")
	private void addMapping(Element mappingElem, Map<Integer,Class<? extends JDBCException>> codeToClassMap) throws Exception {
		String exceptionClassName = mappingElem.getAttribute(EXCEPTION_CLASS_ATTR_NAME);
		// getAttribute returns an empty string, not null, for a missing attribute, so this check
		// does not catch that case; Class.forName fails instead.
		Validate.notNull(exceptionClassName, EXCEPTION_CLASS_ATTR_NAME + " attribute missing in SQL error code translator mapping.  XML should be validated against schema.");
		
		Class<? extends JDBCException> exceptionClass = getExceptionClass(exceptionClassName);
		
		List<Element> codes = XMLHelper.getChildElements(mappingElem, CODE_TAG_NAME);
		
		for (Element codeElem : codes ) { 
			// Codes must parse as decimal integers; a duplicate code in a later mapping overwrites
			// the earlier class.
			Integer code = Integer.valueOf(XMLHelper.getText(codeElem));
			codeToClassMap.put(code, exceptionClass);
		}
	}
	
	private Class<? extends JDBCException> getExceptionClass(String className) throws Exception {
		// Loaded through this class's defining loader, so the mapped exception classes must be
		// visible to it.
		Class clazz = Class.forName(className);
		
		if (!JDBCException.class.isAssignableFrom(clazz))
			throw new IllegalArgumentException("Class [" + className + "] is not assignable to " 
					+ JDBCException.class.getName());
		
		return clazz;
	}
	
	/**
	 * Translates by vendor error code; anything unmapped, or any class that cannot be constructed,
	 * becomes UncategorizedSQLException.
	 */
	private class SQLErrorCodeExceptionTranslaterImpl implements SQLExceptionTranslator {

		private final Log log = LogFactory.getLog(SQLErrorCodeExceptionTranslaterImpl.class);
		private final Map<Integer, Class<? extends JDBCException>> classMap;
		private final String productName;
		
		public SQLErrorCodeExceptionTranslaterImpl(String productName, Map<Integer, Class<? extends JDBCException>> classMap) {
			this.classMap = classMap;
			this.productName = productName; 
		}
		
		@Override
		public JDBCException translate(String message, SQLException sqlException) {
			if (sqlException == null) {
				log.error("SQLException is null.  Returning UncategorizedSQLException");
				return new UncategorizedSQLException(message, null);
			}
			
			// An error code of 0 is resolved through the chained exceptions, so a wrapper
			// exception with code 0 uses the first nonzero code in the chain.
			Integer errorCode = getErrorCode(sqlException);
			Class<? extends JDBCException> clazz = this.classMap.get(errorCode); 
			
			if (clazz == null) {
				if (log.isInfoEnabled()) {
					log.info("No error code-to-JDBCException mapping exists for product=["
					+ productName + "]/error code=[" + errorCode + "]; returning UncategorizedSQLException");
				}
				
				return new UncategorizedSQLException(message, sqlException);
			}
			
			try {
				// Mapped classes need a public (String, SQLException) constructor; otherwise the
				// result falls back to UncategorizedSQLException.
				Constructor<? extends JDBCException> constructor = clazz.getConstructor(
						new Class[] { String.class, SQLException.class } );
				return constructor.newInstance(message, sqlException);
			} catch (Exception e) {
				log.error("Exception thrown instantiating JDBCException class [" 
						+ clazz + "]; returning UncategorizedSQLException");
				return new UncategorizedSQLException(message, sqlException);
			}
		}
		
		private int getErrorCode(SQLException sqlException) {
			int errorCode = sqlException.getErrorCode();
			
			if (errorCode == 0) {
				SQLException subException = sqlException.getNextException();
				
				if (subException != null)
					errorCode = getErrorCode(subException);
			}
			
			return errorCode;
		}
	}
}
