/*
 * Loads the order data dictionary from three database tables into a static map keyed by dictionary
 * ID, and serves lookups from it by ID. Constructing an instance runs the load. Entries come
 * first, and then lookup code/description pairs and XSD schema URIs are attached to the matching
 * entries, so those two passes depend on the first. Because the map is static, every instance
 * fills the same map. Any failure while loading reaches the caller as IllegalStateException.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.brivanex.oms.model.DataProxy;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataDictionary implements Serializable
{
    private static final long serialVersionUID = 3617293424055891513L;

    private static Log log = LogFactory.getLog(DataDictionary.class);

    //Key: TypeID, Normally would be DataDictionary ID
	private static final Map<Long, DataType> dataTypeHashmap = new HashMap<Long, DataType>();

	public DataDictionary()
	{
	    loadData();
	}

	/**
	 * Returns null for an ID with no loaded entry, including before any DataDictionary has been
	 * constructed.
	 */
	public static DataType findDataTypeByID(long id) {
	    return dataTypeHashmap.get(id);
	}

    /**
     * Example: "/order/customer/name" becomes "/order/customer", and "/name" becomes "". A context
     * with no slash is returned unchanged.
     */
    private String convertElementContext(String elementContext) {
	    String elctx = elementContext;

		//
		//Remove the Element Name in the context
		//The element name is everything to the right of the last /
		//
        int idx = elementContext.lastIndexOf("/");
        if ( idx != -1 ) {
		    elctx = elementContext.substring(0,idx);
        }
	    return elctx;
	}


    /**
     * Will load all the data types, and key/value pairs
     *
     */
    private void loadData() {
        DataProxy dataProxy = null;
        try
        {
            dataProxy = new DataProxy();

            // This pass must finish before the lookup and schema passes, because those find their
            // entries in the map it fills.
            dataProxy.setSQLString("select * from OM_ORDER_DATA_DICTIONARY");
            ResultSet rs = dataProxy.execute();

            while (rs.next())
            {
                long id = rs.getLong("DATA_DICTIONARY_ID");

                String mnemonic = rs.getString("DATA_DICTIONARY_MNEMONIC");
                String type = rs.getString("ATTRIBUTE_TYPE");
                String business = rs.getString("BUSINESS_NAME");
                int length = rs.getInt("ATTRIBUTE_LENGTH");
                String encrypt = rs.getString("ATTRIBUTE_ENCRYPTED");
                String mask = rs.getString("ATTRIBUTE_MASK");
                // The cartridge ID is read as an int and widened to long.
                long cartridgeId = rs.getInt("CARTRIDGE_ID");
                // Only the exact, case-sensitive string "Y" marks an entry as significant.
                boolean significant = rs.getString("SIGNIFICANT").equals("Y");
                // Null or empty columns fall back to defaults: "omsAny" for the type name, the
                // xmlapi namespace, an empty element context, and "N" for the child flag.
                String complexTypeName = (StringUtils.isEmpty(rs.getString("COMPLEX_TYPE_NAME"))) ? "omsAny" : rs.getString("COMPLEX_TYPE_NAME");
                String complexTypeNamespace = (StringUtils.isEmpty(rs.getString("NAMESPACE"))) ? "urn:com:metasolv:oms:xmlapi:1" : rs.getString("NAMESPACE");
                String elementContext = (StringUtils.isEmpty(rs.getString("ELEMENT_CONTEXT"))) ? "" : convertElementContext(rs.getString("ELEMENT_CONTEXT"));
                String isComplexTypeChild = (StringUtils.isEmpty(rs.getString("IS_COMPLEX_TYPE_CHILD_ELEM"))) ? "N" : rs.getString("IS_COMPLEX_TYPE_CHILD_ELEM");
                // The child-element flag is compared case-insensitively, unlike SIGNIFICANT.
                boolean isComplexTypeChildElement = isComplexTypeChild.equalsIgnoreCase("Y") ? true : false;

                BaseDataType baseDataType = new BaseDataType(id, mnemonic, type, business, length, encrypt, mask, cartridgeId, significant, complexTypeName, complexTypeNamespace, elementContext, isComplexTypeChildElement);

                // A duplicate ID replaces the earlier entry.
                dataTypeHashmap.put(id, baseDataType);
            }

            // loop again to load the lookup table
            dataProxy.setSQLString("select * from OM_LOOKUP");
            rs = dataProxy.execute();
            while (rs.next())
            {
                long id = rs.getLong("DATA_DICTIONARY_ID");
                String code = rs.getString("CODE");
                String description = rs.getString("CODE_DESCRIPTION");

                BaseDataType baseDataType = (BaseDataType) dataTypeHashmap.get(id);
                // A lookup row whose ID has no dictionary entry is logged and skipped, and the
                // load carries on.
                if (baseDataType == null)
                {
                    log.warn("No data dictionary entity[" + id + "] found for lookup[" + code + ":" + description + "]");
                }
                else
                {
                    baseDataType.addLookup(code, description);
                }

            }
            
		    // now load the XSD schemas for the data dictionary entries
			dataProxy.setSQLString("select DATA_DICTIONARY_ID, SCHEMA_URI from OM_XML_SCHEMA");
            rs = dataProxy.execute();
			while( rs.next() ) {
			    long id = rs.getLong("DATA_DICTIONARY_ID");
				String schemaURI = rs.getString("SCHEMA_URI");

				BaseDataType baseDataType = (BaseDataType)dataTypeHashmap.get(id);
				if (baseDataType == null)
				{
				    log.warn("No data dictionary entity[" + id + "] found for xml[" + schemaURI + "]");
				} else {
					try {
					    URI uri = new URI(schemaURI);
					    baseDataType.addSchemaURI(uri);
					} catch( URISyntaxException ex ) {
					    log.warn("Invalid schema URI found for data dictionary entity["+id+"]");
					}
				}
			}
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            // All other failures, including SQL errors, are wrapped in an unchecked exception, so
            // the constructor fails.
            throw new IllegalStateException("Unable to load data dictionary", ex);
        }
        finally
        {
            // Closing runs on both success and failure. A close failure is only logged, so the
            // IllegalStateException from the try block still propagates.
            try
            {
                if (dataProxy != null)
                {
                    dataProxy.close();
                }
            }
            catch (ProxyException ex)
            {
                log.warn(ex.getMessage(), ex);
            }
        }
    }

}
