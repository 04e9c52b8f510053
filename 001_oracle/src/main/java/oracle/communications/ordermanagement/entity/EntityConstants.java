/*
 * Collects the element names, relative XPath expressions, date patterns and format templates used
 * by entity code; nothing here holds state or runs logic. Each "./osm:" path resolves only when
 * the XPath context binds the osm prefix to a namespace. The matching NO_NS variants test
 * local-name() instead, so they match the same element in any namespace or none. All paths start
 * with "./", so they are evaluated against an entity element as the context node.
 */
package oracle.communications.ordermanagement.entity;

public class EntityConstants {

    /**
     * XPath names are case-sensitive, so this lowercase "id" and ID_MNEMONIC "Id" select different
     * elements; the nested parentAsset, rootAsset, promotionAsset, childAsset, rootAccount and
     * parentAccount paths below also use the lowercase id.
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
     * These entity-prefixed names (entityName, entityState, entityVersion) are separate elements
     * from Name, State and Version above, and each has its own osm path.
     */
    public static final String NAME_OSM_MNEMONIC = "entityName";
    public static final String NAME_OSM_MNEMONIC_PATH = "./osm:" + NAME_OSM_MNEMONIC;
    public static final String STATE_OSM_MNEMONIC = "entityState";
    public static final String STATE_OSM_MNEMONIC_PATH = "./osm:" + STATE_OSM_MNEMONIC;
    public static final String VERSION_OSM_MNEMONIC = "entityVersion";
    public static final String VERSION_OSM_MNEMONIC_PATH = "./osm:" + VERSION_OSM_MNEMONIC;

    public static final String CREATED_DATE_MNEMONIC_PATH = "./osm:CreatedDate";
    public static final String NO_NS_CREATED_DATE_MNEMONIC_PATH = "./*[local-name() = 'CreatedDate']";
    public static final String CDT_TYPE_MNEMONIC = "complexDataType";
    public static final String CDT_TYPE_MNEMONIC_PATH = "./osm:" + CDT_TYPE_MNEMONIC;
    /**
     * A String.format template whose %d is an exact count of element ancestors: formatting with 3
     * gives "./descendant::osm:complexDataType[count(ancestor::*) = 3]", which keeps only
     * complexDataType elements at that single depth and skips deeper or shallower ones.
     */
    public static final String NESTED_CDT_TYPE_MNEMONIC_PATH = "./descendant::osm:" + CDT_TYPE_MNEMONIC + "[count(ancestor::*) = %d]";

    /**
     * The T is quoted, so it is matched as a literal character; the pattern has no fractional
     * seconds and no zone offset, so text carrying either does not fit it.
     */
    public static final String ENTITY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Holds only the date part, so a value formatted with this pattern drops the time of day.
     */
    public static final String QUERY_DATE_FORMAT = "yyyy-MM-dd";

    public static final String DATA_CHANGE_MNEMONIC = "DataChange";
    public static final String DELETE_MNEMONIC = "Delete";
    public static final String PATH_MNEMONIC = "Path";
    public static final String DELETED_CHILD_XPATH = "/*[@index='%s']";

    public static final String ASSET_EXTENDED_TYPE_NAMESPACE = "OracleComms_OSM_Asset_Extension/1.0.0.0.0";
    public static final String PARENT_ID_MNEMONIC_PATH = "./osm:parentAsset/osm:id";
    /**
     * The parent, root and promotion lookups each come as an osm path to the nested id, plus NO_NS
     * paths that reach either the nested id or ExternalId by local name.
     */
    public static final String NO_NS_PARENT_ID_MNEMONIC_PATH = "./*[local-name() = 'parentAsset']/*[local-name() = 'id']";
    public static final String NO_NS_PARENT_ASSET_MNEMONIC_PATH = "./*[local-name() = 'parentAsset']";
    public static final String NO_NS_PARENT_EXT_ID_MNEMONIC_PATH = "./*[local-name() = 'parentAsset']/*[local-name() = 'ExternalId']";
    public static final String ROOT_ID_MNEMONIC_PATH = "./osm:rootAsset/osm:id";
    public static final String NO_NS_ROOT_ID_MNEMONIC_PATH = "./*[local-name() = 'rootAsset']/*[local-name() = 'id']";
    public static final String NO_NS_ROOT_EXT_ID_MNEMONIC_PATH = "./*[local-name() = 'rootAsset']/*[local-name() = 'ExternalId']";
    public static final String PROMOTION_ID_MNEMONIC_PATH = "./osm:promotionAsset/osm:id";
    public static final String NO_NS_PROMOTION_ID_MNEMONIC_PATH = "./*[local-name() = 'promotionAsset']/*[local-name() = 'id']";
    public static final String NO_NS_PROMOTION_EXT_ID_MNEMONIC_PATH = "./*[local-name() = 'promotionAsset']/*[local-name() = 'ExternalId']";
    /**
     * childAsset has only a NO_NS id path; CHILD_ASSET_MNEMONIC below is the bare element name
     * without any path.
     */
    public static final String NO_NS_CHILD_ID_MNEMONIC_PATH = "./*[local-name() = 'childAsset']/*[local-name() = 'id']";
    public static final String CHILD_ASSET_MNEMONIC = "childAsset";
    public static final String PRODUCT_ACTION_MNEMONIC_PATH = "./osm:productAction";
    public static final String OFFER_TYPE_MNEMONIC_PATH = "./osm:offer/osm:offerType";
    public static final String NO_NS_OFFER_TYPE_MNEMONIC_PATH = "./*[local-name() = 'offer']/*[local-name() = 'offerType']";
    public static final String ORDER_NUMBER_MNEMONIC_PATH = "./osm:updateDetails/osm:orderNumber";
    public static final String NO_NS_ORDER_NUMBER_MNEMONIC_PATH = "./*[local-name() = 'updateDetails']/*[local-name() = 'orderNumber']";
    public static final String OFFER_NAME_MNEMONIC_PATH = "./osm:offer/osm:offerName";
    public static final String NO_NS_OFFER_NAME_MNEMONIC_PATH = "./*[local-name() = 'offer']/*[local-name() = 'offerName']";
    public static final String PRODUCTSPEC_NAME_MNEMONIC_PATH = "./osm:offer/osm:offerDetails/osm:productSpecName";
    public static final String NO_NS_PRODUCTSPEC_NAME_MNEMONIC_PATH = "./*[local-name() = 'offer']/*[local-name() = 'offerDetails']/*[local-name() = 'productSpecName']";
    public static final String ASSET_KEYDATES_MNEMONIC_PATH = "./osm:assetKeyDates";
    public static final String NO_NS_ASSET_KEYDATES_MNEMONIC_PATH = "./*[local-name() = 'assetKeyDates']";
    public static final String ENTITY_RECOGNITION_PROPERTY = "Recognition";
    public static final String OFFER_INSTANCE_PARAMETERS_MNEMONIC = "offerInstanceParameters";
    /**
     * Unlike the bare OFFER_INSTANCE_PARAMETERS_MNEMONIC above, this is a two-step path, so it
     * finds offerInstanceParameters only under an offer child of the context node.
     */
    public static final String OFFER_PARAMETERS_MNEMONIC_PATH = "./osm:offer/osm:offerInstanceParameters";

    public static final String ACCOUNT_EXTENDED_TYPE_NAMESPACE = "OracleComms_OSM_Account_Extension/1.0.0.0.0";
    public static final String NO_NS_ACCOUNT_ROOT_ID_MNEMONIC_PATH = "./*[local-name() = 'rootAccount']/*[local-name() = 'id']";
    public static final String NO_NS_ACCOUNT_PARENT_ID_MNEMONIC_PATH = "./*[local-name() = 'parentAccount']/*[local-name() = 'id']";
    /**
     * Held as the String "-1" like the other constants, so code comparing it with a numeric id has
     * to convert one side first.
     */
    public static final String ACCOUNT_DEFAULT_ROOT_ID = "-1";
}
