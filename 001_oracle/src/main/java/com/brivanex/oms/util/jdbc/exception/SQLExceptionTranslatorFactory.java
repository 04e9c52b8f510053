/*
 * Builds, once, a table from database product name to a translator that turns a SQLException into
 * the JDBCException subclass chosen by its vendor error code. The constructor finds the XML error
 * map on the classpath, parses it, validating when the schema resource exists, and fills the table
 * through loadTranslatorsFromDOM, addTranslator and addMapping. Any failure there, or an empty
 * table, sets useFallback, after which every lookup returns the SQLState-based translator. After
 * construction, lookups only read the table.
 */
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
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class SQLExceptionTranslatorFactory {

	private static final Log log = LogFactory.getLog(SQLExceptionTranslatorFactory.class);

	//Note:  The SQL error code map is looked up in the CLASSPATH, first at
	//SQL_ERROR_MAP_PATH and then at DEFAULT_SQL_ERROR_MAP_PATH.
	private static final String DEFAULT_SQL_ERROR_MAP_PATH = "com/brivanex/oms/util/jdbc/exception/default-sql-error-code-map.xml";
	private static final String SQL_ERROR_MAP_PATH = "sql-error-code-map.xml";
	private static final String SQL_ERROR_MAP_SCHEMA_PATH = "com/brivanex/oms/util/jdbc/exception/sql-error-code-map.xsd";

	private static final String SQL_ERROR_MAP_NS = "http://www.metasolv.com/Provisioning/JDBC/sql-error-code-map/2006/02/28";
	private static final String TRANSLATOR_XPATH = "/map:sql-error-code-map/map:translator";
	private static final String DB_PRODUCT_TAG_NAME = "database-product-name";
	private static final String MAPPING_TAG_NAME = "mapping";
	private static final String EXCEPTION_CLASS_ATTR_NAME = "exception-class";
	private static final String CODE_TAG_NAME = "code";
	
	//must be declared after the logger, which the constructor uses
	private static final SQLExceptionTranslatorFactory singleton = new SQLExceptionTranslatorFactory();

	/**
	 * Returned whenever the error-code table is unusable, the product is unknown or its name
	 * cannot be read.
	 */
	private final SQLExceptionTranslator fallback = SQLStateExceptionTranslator.getInstance();
	/**
	 * Keyed by the exact product name string reported by JDBC metadata; TreeMap lookup here is
	 * case-sensitive.
	 */
	private final Map<String,SQLExceptionTranslator> dbProductToTranslatorMap = new TreeMap<String,SQLExceptionTranslator>();
	private boolean useFallback = false;

	private SQLExceptionTranslatorFactory() {
		try {
			Resource errorMap = getSQLErrorMap();
			// The map stream is opened before the schema lookup; a missing map throws here and
			// goes straight to the fallback.
			InputStream is = errorMap.getInputStream();
			
			Resource schema = new ClasspathResource(SQLExceptionTranslatorFactory.SQL_ERROR_MAP_SCHEMA_PATH);
			URL schemaURL = null;
			// The schema is optional: without it schemaURL stays null and the map is parsed
			// unvalidated.
			if(schema.exists()) {
				try {
					schemaURL = schema.getURL();
				} catch(Exception e) {
					log.error("Unable to load error map schema ["
							+ SQLExceptionTranslatorFactory.SQL_ERROR_MAP_SCHEMA_PATH 
							+ "]; exception map will not be validated.", e);
				}
			}
			
			Document mapDoc = parseSQLErrorCodeMap(is, schemaURL);
			loadTranslatorsFromDOM(mapDoc);
			// An empty table would make every lookup miss, so it is treated like a failure.
			if(dbProductToTranslatorMap.size() == 0) useFallback = true;
		} catch(Exception e) {
			// Catches every construction error, so creating the singleton, and thus loading the
			// class, does not fail on a bad or missing map.
			useFallback = true;
		}
	}

	public static final SQLExceptionTranslatorFactory getInstance() {
		return singleton;
	}

	public SQLExceptionTranslator getTranslator(Connection con) {
		if(useFallback || con == null) return fallback;

		try {
			// Any error while reading the metadata yields the fallback instead of propagating.
			String dbName = con.getMetaData().getDatabaseProductName();
			return getTranslator(dbName);
		} catch(Exception e) {
			return fallback;
		}
		
	}

	public SQLExceptionTranslator getTranslator(String dbProductName) {
		if(useFallback || dbProductName == null) return fallback;
				
		// Unknown products also get the fallback, e.g. a name that differs from the map's entry
		// only in letter case.
		SQLExceptionTranslator translator = dbProductToTranslatorMap.get(dbProductName);
		return translator == null ? fallback : translator;				
	}

	/**
	 * Search order: sql-error-code-map.xml at the classpath root takes precedence, then the
	 * packaged default map; if neither is present, FileNotFoundException is thrown, which the
	 * constructor turns into the fallback.
	 */
	private Resource getSQLErrorMap() throws FileNotFoundException {
		Resource map = new ClasspathResource(SQLExceptionTranslatorFactory.SQL_ERROR_MAP_PATH);
		if(map.exists()) return map;
		
		if(log.isInfoEnabled()) log.info("Unable to load SQL error map ["
				+ SQLExceptionTranslatorFactory.SQL_ERROR_MAP_PATH 
				+ "]; will use default [" 
				+ SQLExceptionTranslatorFactory.DEFAULT_SQL_ERROR_MAP_PATH + "]");
		
		map = new ClasspathResource(SQLExceptionTranslatorFactory.DEFAULT_SQL_ERROR_MAP_PATH);
		if(map.exists()) return map;
		
		log.error("Unable to load default SQL error map [" 
				+ SQLExceptionTranslatorFactory.DEFAULT_SQL_ERROR_MAP_PATH
				+ "]; SQLExceptions will be translated based on SQLState.");
		throw new FileNotFoundException("Unable to locate either [" + SQLExceptionTranslatorFactory.SQL_ERROR_MAP_PATH
				+ "] or [" + SQLExceptionTranslatorFactory.DEFAULT_SQL_ERROR_MAP_PATH + "]");
	}

	private Document parseSQLErrorCodeMap(InputStream xmlStream, URL schemaURL) throws Exception {
		DOMParser parser = new DOMParser();
		try {
			if(schemaURL != null) {
				XSDBuilder builder = new XSDBuilder();
			    // The schema is compiled on each construction; a schema that fails to build aborts
			    // the whole load, not just validation.
			    XMLSchema schema = builder.build(schemaURL);
				parser.setValidationMode(3);
				parser.setXMLSchema(schema);
			}
			parser.parse(xmlStream);
			return parser.getDocument();
		} catch(Exception e) {
			log.error("Unable to parse SQL error code map; SQLExceptions will be translated based on SQLState.", e);
			throw e;
		}
	}

	private void loadTranslatorsFromDOM(Document doc) throws Exception {
		XPath translatorSelector = new DOMXPath(TRANSLATOR_XPATH);
		// The prefix is bound here so the XPath matches elements in the map's namespace; a
		// document in another namespace selects nothing and fails just below.
		translatorSelector.addNamespace("map", SQL_ERROR_MAP_NS);
		@SuppressWarnings("unchecked") List translators = translatorSelector.selectNodes(doc);
		if(CollectionUtils.isEmpty(translators)) {
			throw new IllegalArgumentException("SQL error code map contains no translator definitions!  "
					+ "SQLExceptions will be translated based on SQLState.  "
					+ "XML should be validated against schema.");
		}
		Iterator i = translators.iterator();
		while(i.hasNext()) {
			Object o = i.next();
			if(o instanceof Element) addTranslator((Element) o);
		}
	}

	private void addTranslator(Element translatorElem) throws Exception {
		Map<Integer,Class<? extends JDBCException>> codeToClassMap = new TreeMap<Integer,Class<? extends JDBCException>>();
		// Only the first database-product-name child is used.
		String dbProductName = XMLHelper.getText((Node) XMLHelper.getChildElements(translatorElem, DB_PRODUCT_TAG_NAME).get(0)); 
		Validate.notNull(dbProductName, 
				"database-product-name element not found for SQL error code translator definition.  XML should be validated against schema.");
		// All mappings feed one code table per translator; a code listed under two mappings ends
		// up with the later one's class.
		List<Element> mappings = XMLHelper.getChildElements(translatorElem, MAPPING_TAG_NAME);
		if(CollectionUtils.isEmpty(mappings)) {
			throw new IllegalArgumentException("SQL error code translator definition for product name [" 
					+ dbProductName + "] contains no exception mappings.  XML should be validated against schema.");
		}
		Iterator i = mappings.iterator();
		while(i.hasNext()) {
			Element mapping = (Element) i.next();
			addMapping(mapping, codeToClassMap);
		}
		
		SQLErrorCodeExceptionTranslaterImpl translatorImpl = 
			new SQLErrorCodeExceptionTranslaterImpl(dbProductName, codeToClassMap);
		// A second translator with the same product name replaces the first.
		dbProductToTranslatorMap.put(dbProductName, translatorImpl);
	}

	private void addMapping(Element mappingElem, Map<Integer,Class<? extends JDBCException>> codeToClassMap) 
		throws Exception {
		String exceptionClassName = mappingElem.getAttribute(EXCEPTION_CLASS_ATTR_NAME);
		Validate.notNull(exceptionClassName, 
				"exception-class attribute missing in SQL error code translator mapping.  XML should be validated against schema.");
		// The class is loaded and type-checked before any code is recorded, so one bad class name
		// aborts the whole load.
		Class<? extends JDBCException> exceptionClass = getExceptionClass(exceptionClassName);
		List<Element> codes = XMLHelper.getChildElements(mappingElem, CODE_TAG_NAME);
		for(Element codeElem : codes) {
			// Each code element's text must parse as an integer; otherwise NumberFormatException
			// ends construction and the fallback applies.
			Integer code = Integer.valueOf(XMLHelper.getText(codeElem));
			codeToClassMap.put(code, exceptionClass);
		}
	}

	private Class<? extends JDBCException> getExceptionClass(String className) throws Exception {
		// Class.forName with one argument uses this class's defining loader, not the context
		// loader that ClasspathResource prefers.
		Class clazz = Class.forName(className);
		if(!JDBCException.class.isAssignableFrom(clazz)) {
			throw new IllegalArgumentException("Class [" + className + "] is not assignable to " 
					+ JDBCException.class.getName());
		}
		return (Class<? extends JDBCException>) clazz;
	}
	
	/**
	 * Non-static inner class; instances are created only by addTranslator, and each one owns its
	 * own code table.
	 */
	private class SQLErrorCodeExceptionTranslaterImpl implements SQLExceptionTranslator {

		private final Log log = LogFactory.getLog(SQLErrorCodeExceptionTranslaterImpl.class);

		private final Map<Integer,Class<? extends JDBCException>> classMap;
		private final String productName;

		public SQLErrorCodeExceptionTranslaterImpl(String productName, Map<Integer,Class<? extends JDBCException>> classMap) {
			this.classMap = classMap;
			this.productName = productName;
		}

		public JDBCException translate(String message, SQLException sqlException) {
			if(sqlException == null) {
				log.error("SQLException is null.  Returning UncategorizedSQLException");
				return new UncategorizedSQLException(message, null);
			}

			Integer errorCode = getErrorCode(sqlException);
			Class<? extends JDBCException> clazz = classMap.get(errorCode);
			if(clazz == null) {
				if(log.isInfoEnabled()) log.info("No error code-to-JDBCException mapping exists for product=[" 
						+ productName + "]/error code=[" + errorCode + "]; returning UncategorizedSQLException");
				// Unmapped codes still wrap the original exception, so the caller keeps the cause.
				return new UncategorizedSQLException(message, sqlException);
			}

			try {
				// A mapped class needs a public (String, SQLException) constructor; any reflection
				// failure, including an exception thrown by that constructor, degrades to
				// UncategorizedSQLException.
				Constructor<? extends JDBCException> constructor = 
						clazz.getConstructor(new Class[]{String.class, SQLException.class});
				return constructor.newInstance(new Object[]{message, sqlException});
			} catch(Exception e) {
				log.error("Exception thrown instantiating JDBCException class [" + clazz 
						+ "]; returning UncategorizedSQLException");
				return new UncategorizedSQLException(message, sqlException);
			}
		}
		
		/**
		 * When a code is 0, the chain from getNextException is followed until a nonzero code
		 * appears. Example: outer 0, next 0, third 1234 gives 1234; a chain of only zeros gives 0.
		 */
		private int getErrorCode(SQLException sqlException) {
			int errorCode = sqlException.getErrorCode();
			if(errorCode == 0) {
				SQLException subException = sqlException.getNextException();
				if(subException != null) {
					errorCode = getErrorCode(subException);
				}
			}
			return errorCode;
		}
	}

}
