/*
 * Fills the caller's map with data types from three queries run in a fixed order. First, data
 * dictionary rows of VALID cartridges become BaseDataType entries keyed by DATA_DICTIONARY_ID.
 * Next, lookup rows add code and description pairs to those entries. Last, schema rows add schema
 * URIs to them. The order matters because the later passes attach only to ids already in the map
 * and skip the rest with a warning. Any exception is logged and rethrown as IllegalStateException,
 * and entries added before the failure stay in the map.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.dataaccesslayer.QueryProxy;
import com.brivanex.oms.model.datadictionary.loader.DataDictionaryLoader;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.util.Map;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataDictionaryLoaderImpl 
    implements DataDictionaryLoader
{

    private static final Log LOG = LogFactory.getLog(DataDictionaryLoaderImpl.class);

    private static final String SQL_GET_SCHEMA =
        "SELECT DATA_DICTIONARY_ID, SCHEMA_URI FROM OM_XML_SCHEMA";

    /**
     * Only this query filters on cartridge status; the lookup and schema queries read every row,
     * so their loops must skip ids this pass did not load.
     */
    private static final String SQL_DATADICTIONARY = 
        "select OD.* from OM_ORDER_DATA_DICTIONARY OD, OM_CARTRIDGE C " +
        "WHERE OD.CARTRIDGE_ID=C.CARTRIDGE_ID AND C.STATUS='VALID'";

    private static final String SQL_LOOKUP = "SELECT * from OM_LOOKUP";

    public void loadData(IDEntityMetaDataAccessor<CartridgeDef> metadataAccessor,
            Map<Long, DataType> dataTypeHashmap)
    {
        // Holds the most recent proxy in the chain; the finally block closes whichever one it
        // refers to.
        QueryProxy dataDictionaryQueryProxy = null;
        try {

            dataDictionaryQueryProxy = QueryProxy.makeProxy(SQL_DATADICTIONARY);
            /*
             * Load all the data dictionary attributes of valid cartridges
             */
            try (ResultSet rs = dataDictionaryQueryProxy.execute()) {
                while (rs.next()) {
                    long id = rs.getLong("DATA_DICTIONARY_ID");
                    String mnemonic = rs.getString("DATA_DICTIONARY_MNEMONIC");
                    String type = rs.getString("ATTRIBUTE_TYPE");
                    String business = rs.getString("BUSINESS_NAME");
                    // A NULL ATTRIBUTE_LENGTH reads as 0 through JDBC getInt.
                    int length = rs.getInt("ATTRIBUTE_LENGTH");
                    String encrypt = rs.getString("ATTRIBUTE_ENCRYPTED");
                    String mask = rs.getString("ATTRIBUTE_MASK");
                    long cartridgeId = rs.getInt("CARTRIDGE_ID");
                    // A null SIGNIFICANT column throws NullPointerException here. The outer catch
                    // then ends the whole load with an IllegalStateException.
                    boolean significant = rs.getString("SIGNIFICANT").equals("Y"); 
                    // Empty or NULL complex type name and namespace columns fall back to the
                    // defaults written here.
                    String complexTypeName = StringUtils.isEmpty(rs.getString("COMPLEX_TYPE_NAME")) ? "omsAny" : rs.getString("COMPLEX_TYPE_NAME") ;
                    String complexTypeNamespace = StringUtils.isEmpty(rs.getString("NAMESPACE")) ? "urn:com:metasolv:oms:xmlapi:1" : rs.getString("NAMESPACE") ;
    
                    // A cartridge the metadata accessor cannot resolve produces no entry, so its
                    // lookups and schemas are later skipped with a warning.
                    CartridgeDef c = metadataAccessor.resolve(cartridgeId);
                    if (c == null) {
                        continue;
                    }
                    /*
                     * This will get "/orders/order/references" as input and return
                     * "/orders/order". If no "/" is found into element_context, then
                     * the value provided from DB itself is returned; an empty value gives ""
                     */
                    String elementContext = StringUtils.isEmpty(rs.getString("ELEMENT_CONTEXT")) ? "" : convertElementContext(rs.getString("ELEMENT_CONTEXT")) ;
                    // A missing flag counts as "N"; the comparison ignores case, so "y" also marks
                    // a complex type child element.
                    String isComplexTypeChild = StringUtils.isEmpty(rs.getString("IS_COMPLEX_TYPE_CHILD_ELEM")) ? "N" : rs.getString("IS_COMPLEX_TYPE_CHILD_ELEM");
                    boolean isComplexTypeChildElement = isComplexTypeChild.equalsIgnoreCase("Y");
                    
    
                    BaseDataType baseDataType =
                        new BaseDataType(id, mnemonic, type, business, length, encrypt, mask, cartridgeId, significant, complexTypeName, complexTypeNamespace, elementContext,isComplexTypeChildElement);
                    
                    // If two rows share an id, the later row replaces the earlier entry.
                    dataTypeHashmap.put(id, baseDataType);
                }
            }
            /*
             * Load all the lookups of the data dictionary attributes
             */
            dataDictionaryQueryProxy = QueryProxy.makeProxy(SQL_LOOKUP, dataDictionaryQueryProxy);
    
            try (ResultSet rs1 = dataDictionaryQueryProxy.execute()) {
                while (rs1.next()) {
                    long id = rs1.getLong("DATA_DICTIONARY_ID");
                    String code = rs1.getString("CODE");
                    String description = rs1.getString("CODE_DESCRIPTION");
    
                    // Entries put by the first pass are BaseDataType, which is why the cast is
                    // needed to call addLookup.
                    BaseDataType baseDataType = (BaseDataType) dataTypeHashmap.get(id);
                    if (baseDataType == null) {
                        // this is possible if the lookup is for a cartridge that is not state=VALID
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("No data dictionary entity[" + id + "] found for lookup[" + code + ":" + description + "]");
                        }
                        continue;
                    }
                    baseDataType.addLookup(code, description);
    
                }
            }

            // The new proxy is built from the previous one and replaces it in the variable.
            dataDictionaryQueryProxy = QueryProxy.makeProxy(SQL_GET_SCHEMA, dataDictionaryQueryProxy);

            try (ResultSet rs2 = dataDictionaryQueryProxy.execute()) {
                while (rs2.next()) {
                    long id = rs2.getLong("DATA_DICTIONARY_ID");
                    String schemaURI = rs2.getString("SCHEMA_URI");

                    BaseDataType baseDataType = (BaseDataType) dataTypeHashmap.get(id);
                    if (baseDataType == null) {
                        // this is possible if the xml is for a cartridge that is not state=VALID
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("No data dictionary entity[" + id + "] found for xml[" + schemaURI +"]");
                        }
                        continue;
                    }

                    // A malformed SCHEMA_URI only logs a warning and drops that URI; the load
                    // continues with the next row.
                    try {
                        URI uri = new URI(schemaURI);
                        baseDataType.addSchemaURI(uri);
                    } catch (URISyntaxException ex) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Invalid schema URI found for data dictionary entity[" + id +"]");
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error(ex.getMessage(), ex);
            }
            // The cause is kept, so callers see the original SQL or runtime error inside the
            // IllegalStateException.
            throw new IllegalStateException("Failed to load data dictionary: " + ex.getMessage(), ex);
        }
        finally {
            dataDictionaryQueryProxy.closeQuietly();
        }
    }
    
    /*
     * This will get "/orders/order/references" as input and return
     * "/orders/order". If no "/" is found into element_context, then the
     * value provided from DB itself is returned without any modifications
     */
    private String convertElementContext(String elementContext) {
        String elctx = elementContext;
        int idx = elementContext.lastIndexOf("/");
        // With "/a", lastIndexOf returns 0 and the result is ""; with "name" there is no slash and
        // the text is returned unchanged.
        if (idx != -1) {
            elctx = elementContext.substring(0, idx);
        }
        return elctx;
    }
    
}
