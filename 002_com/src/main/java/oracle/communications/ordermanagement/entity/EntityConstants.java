/*
 * Holds the shared element names, relative XPath expressions, date patterns and format templates
 * that entity code uses to read and build commercial entity XML. Most paths are built by string
 * concatenation from a name constant, so changing that name also changes every path derived from
 * it. Paths written with the osm: prefix need the evaluating XPath context to bind that prefix to
 * a namespace. The NO_NS variants match by local-name() alone and so find the element in any
 * namespace or none. Nearly all paths start with ./ and are evaluated relative to a context node.
 */
package oracle.communications.ordermanagement.entity;

public class EntityConstants {
    /**
     * Lower-case relation id element name; REL_ID_MNEMONIC_PATH becomes ./osm:id, and the same
     * value feeds the parent, root, promotion and child asset paths, the account relation paths
     * and the query field suffix.
     */
    public static final String REL_ID_MNEMONIC = "id";
    public static final String REL_ID_MNEMONIC_PATH = "./osm:" + REL_ID_MNEMONIC;

    public static final String EXTERNALID_OSM_MNEMONIC = "externalId";

    public static final String TYPE_MNEMONIC = "Type";
    public static final String TYPE_MNEMONIC_PATH = "./osm:" + TYPE_MNEMONIC;

    public static final String ID_MNEMONIC = "Id";
    public static final String ID_MNEMONIC_PATH = "./osm:" + ID_MNEMONIC;

    public static final String EXTERNAL_ID_MNEMONIC = "ExternalId";
    public static final String EXTERNAL_ID_MNEMONIC_PATH = "./osm:" + EXTERNAL_ID_MNEMONIC;
    public static final String NO_NS_EXTERNAL_ID_MNEMONIC_PATH = "./*[local-name() = '" + EXTERNAL_ID_MNEMONIC + "']";

    public static final String NAME_MNEMONIC = "Name";
    public static final String NAME_MNEMONIC_PATH = "./osm:" + NAME_MNEMONIC;

    public static final String STATE_MNEMONIC = "State";
    public static final String STATE_MNEMONIC_PATH = "./osm:" + STATE_MNEMONIC;
    public static final String NO_NS_STATE_MNEMONIC_PATH = "./*[local-name() = '" + STATE_MNEMONIC + "']";

    public static final String VERSION_MNEMONIC = "Version";
    public static final String VERSION_MNEMONIC_PATH = "./osm:" + VERSION_MNEMONIC;
    public static final String NO_NS_VERSION_MNEMONIC_PATH = "./*[local-name() = '" + VERSION_MNEMONIC + "']";

    /**
     * The entityName, entityState and entityVersion names are separate constants from Name, State
     * and Version above, so their paths select different elements.
     */
    public static final String NAME_OSM_MNEMONIC = "entityName";
    public static final String NAME_OSM_MNEMONIC_PATH = "./osm:" + NAME_OSM_MNEMONIC;

    public static final String STATE_OSM_MNEMONIC = "entityState";
    public static final String STATE_OSM_MNEMONIC_PATH = "./osm:" + STATE_OSM_MNEMONIC;

    public static final String VERSION_OSM_MNEMONIC = "entityVersion";
    public static final String VERSION_OSM_MNEMONIC_PATH = "./osm:" + VERSION_OSM_MNEMONIC;

    public static final String CREATED_DATE_MNEMONIC = "CreatedDate";
    public static final String CREATED_DATE_MNEMONIC_PATH = "./osm:" + CREATED_DATE_MNEMONIC;
    public static final String NO_NS_CREATED_DATE_MNEMONIC_PATH = "./*[local-name() = '" + CREATED_DATE_MNEMONIC + "']";

    public static final String CDT_TYPE_MNEMONIC = "type";
    public static final String CDT_TYPE_MNEMONIC_PATH = "./@" + CDT_TYPE_MNEMONIC;
    public static final String NESTED_CDT_TYPE_MNEMONIC_PATH = "./*/@" + CDT_TYPE_MNEMONIC;

    /**
     * Pattern letters follow Java's date formatters; the quoted T is a literal separator, and
     * neither pattern includes a time zone or fractional seconds, while the query pattern keeps
     * only the calendar date.
     */
    public static final String ENTITY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String QUERY_DATE_FORMAT = "yyyy-MM-dd";

    public static final String DATA_CHANGE_MNEMONIC = "DataChange";
    public static final String DELETE_MNEMONIC = "Delete";

    public static final String PATH_MNEMONIC = "Path";

    public static final String DELETED_CHILD_XPATH = "/*[@index='%s']";

    public static final String OSM_COMMON_DATA_DICTIONARY = "OracleComms_OSM_CommonDataDictionary";

    /**
     * Evaluates to _id.
     */
    public static final String RELATIONAL_QUERY_FIELD_SUFFIX = "_" + REL_ID_MNEMONIC;

    public static final String ASSET_EXTENDED_TYPE_NAMESPACE = "OracleComms_OSM_Asset_Extension/1.0.0.0.0";
    /**
     * Asset relation paths descend through the relation element to its id or ExternalId child,
     * e.g. ./osm:parentAsset/osm:id; the NO_NS forms take the same steps by local name only.
     */
    public static final String PARENT_ID_MNEMONIC_PATH = "./osm:parentAsset/osm:" + REL_ID_MNEMONIC;
    public static final String NO_NS_PARENT_ID_MNEMONIC_PATH = "./*[local-name() = 'parentAsset']/*[local-name() = '" + REL_ID_MNEMONIC + "']";
    public static final String NO_NS_PARENT_ASSET_MNEMONIC_PATH = "./*[local-name() = 'parentAsset']";
    public static final String NO_NS_PARENT_EXT_ID_MNEMONIC_PATH =
        "./*[local-name() = 'parentAsset']/*[local-name() = '" + EXTERNAL_ID_MNEMONIC + "']";
    public static final String ROOT_ID_MNEMONIC_PATH = "./osm:rootAsset/osm:" + REL_ID_MNEMONIC;
    public static final String NO_NS_ROOT_ID_MNEMONIC_PATH = "./*[local-name() = 'rootAsset']/*[local-name() = '" + REL_ID_MNEMONIC + "']";
    public static final String NO_NS_ROOT_EXT_ID_MNEMONIC_PATH =
        "./*[local-name() = 'rootAsset']/*[local-name() = '" + EXTERNAL_ID_MNEMONIC + "']";
    public static final String PROMOTION_ID_MNEMONIC_PATH = "./osm:promotionAsset/osm:" + REL_ID_MNEMONIC;
    public static final String NO_NS_PROMOTION_ID_MNEMONIC_PATH =
        "./*[local-name() = 'promotionAsset']/*[local-name() = '" + REL_ID_MNEMONIC + "']";
    public static final String NO_NS_PROMOTION_EXT_ID_MNEMONIC_PATH =
        "./*[local-name() = 'promotionAsset']/*[local-name() = '" + EXTERNAL_ID_MNEMONIC + "']";
    public static final String NO_NS_CHILD_ID_MNEMONIC_PATH = "./*[local-name() = 'childAsset']/*[local-name() = '" + REL_ID_MNEMONIC + "']";
    public static final String CHILD_ASSET_MNEMONIC = "childAsset";
    public static final String PRODUCT_ACTION_MNEMONIC_PATH = "./osm:productAction";
    public static final String OFFER_TYPE_MNEMONIC_PATH = "./osm:offer/osm:offerType";
    public static final String NO_NS_OFFER_TYPE_MNEMONIC_PATH =
        "./*[local-name() = 'offer']/*[local-name() = 'offerType']";    
    public static final String ORDER_NUMBER_MNEMONIC_PATH = "./osm:updateDetails/osm:orderNumber";
    public static final String NO_NS_ORDER_NUMBER_MNEMONIC_PATH =
        "./*[local-name() = 'updateDetails']/*[local-name() = 'orderNumber']";    
    public static final String OFFER_NAME_MNEMONIC_PATH = "./osm:offer/osm:offerName";
    public static final String NO_NS_OFFER_NAME_MNEMONIC_PATH =
        "./*[local-name() = 'offer']/*[local-name() = 'offerName']";
    public static final String PRODUCTSPEC_NAME_MNEMONIC_PATH = "./osm:offer/osm:offerDetails/osm:productSpecName";
    public static final String NO_NS_PRODUCTSPEC_NAME_MNEMONIC_PATH =
        "./*[local-name() = 'offer']/*[local-name() = 'offerDetails']/*[local-name() = 'productSpecName']";
    public static final String ASSET_KEYDATES_MNEMONIC_PATH = "./osm:assetKeyDates";
    public static final String ASSET_ISLASTENTITYVERSION_MNEMONIC_PATH = "./osm:isLastEntityVersion";
    public static final String NO_NS_ASSET_KEYDATES_MNEMONIC_PATH =
        "./*[local-name() = 'assetKeyDates']";
    
    public static final String ENTITY_RECOGNITION_PROPERTY = "Recognition";
    
    public static final String OFFER_INSTANCE_PARAMETERS_MNEMONIC = "offerInstanceParameters";
    public static final String OFFER_PARAMETERS_MNEMONIC_PATH = "./osm:offer/osm:offerInstanceParameters";
    public static final String NO_NS_OFFER_PARAMETERS_MNEMONIC_PATH_IN_RESPONSE =
        "./*[local-name()='offer']/*[local-name()='offerInstanceParameters']/*";
    /**
     * Qualified name in {namespace}local-part notation, the string form that
     * javax.xml.namespace.QName.toString produces and QName.valueOf parses.
     */
    public static final String OFFER_PARAMETERS_RESPONSE_MAPPING =
        "{http://xmlns.oracle.com/communications/ordermanagement/binding}ResponseOfferMapping";  

    public static final String ACCOUNT_EXTENDED_TYPE_NAMESPACE = "OracleComms_OSM_Account_Extension/1.0.0.0.0";
    public static final String NO_NS_ACCOUNT_ROOT_ID_MNEMONIC_PATH =
        "./*[local-name() = 'rootAccount']/*[local-name() = '" + REL_ID_MNEMONIC + "']";
    public static final String NO_NS_ACCOUNT_PARENT_ID_MNEMONIC_PATH =
        "./*[local-name() = 'parentAccount']/*[local-name() = '" + REL_ID_MNEMONIC + "']";
    public static final String ACCOUNT_DEFAULT_ROOT_ID = "-1";

}
