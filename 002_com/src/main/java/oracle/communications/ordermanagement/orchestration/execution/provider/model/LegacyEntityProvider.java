package oracle.communications.ordermanagement.orchestration.execution.provider.model;

import com.metasolv.oms.orderModel.x2002.x06.x25.NamedEntityType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlDocumentProperties;
import org.apache.xmlbeans.XmlObject;

/**
 * Base class for metadata entity caches keyed both by (cartridge name, cartridge version, entity
 * name) and by entity id.
 */
public abstract class LegacyEntityProvider<T extends NamedEntityType> extends
		XmlEntityProvider {

	private static final Log log = LogFactory
			.getLog(LegacyEntityProvider.class);

	/**
	 * The map of entities is indexed on cartridgeName, cartridgeVersion and
	 * name, so it is possible for multiple versions of an entity to be held.
	 */
	private Map<MultiKey<?>, T> entities;

	/**
	 * Entity id mapped to entity.
	 */
	private Map<Long, T> entitiesById;

	/**
	 * Constructor to explicitly set the type.
	 * 
	 * @param type
	 */
	public LegacyEntityProvider(final String type) {
		super(type);
	}

	/**
	 * Get an entity using its id.
	 * 
	 * @param id
	 *            entity ID
	 * @return the entity if present, <i>null</i> if none
	 */
	public T getEntity(final Long id) {
		final T entity;
		// The maps stay null until setXmlObjects first runs, so lookups before loading return
		// null.
		if (entitiesById != null) {
			entity = entitiesById.get(id);
		} else {
			entity = null;
		}
		return entity;
	}

	/**
	 * Get an entity using cartridge name, cartridge version and the entity's
	 * name.
	 * 
	 * @param cartridgeName
	 *            to search for
	 * @param cartridgeVersion
	 *            to search for
	 * @param entityName
	 *            entity name
	 * @return the entity if present, <i>null</i> if none
	 */
	public T getEntity(final String cartridgeName,
			final String cartridgeVersion, final String entityName) {
		final T entity;
		if (entities != null) {
			entity = entities.get(createKey(cartridgeName, cartridgeVersion,
					entityName));
		} else {
			entity = null;
		}
		return entity;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setXmlObjects(final List<? extends XmlObject> data) {
		// A null or empty list replaces both caches with empty maps and drops every entity loaded
		// earlier.
		if (CollectionUtils.isNotEmpty(data)) {
			final int size = data.size();
			// Both maps are filled locally and then published together, so readers never see a
			// half-built cache.
			final Map<MultiKey<?>, T> localEntities = new HashMap<MultiKey<?>, T>(
					size);
			final Map<Long, T> localEntitiesById = new HashMap<Long, T>(size);
			for (final XmlObject entry : data) {
				final String ns = getNamespace(entry);
				final String cartridgeName = getCartridgeName(ns, entry);
				final String cartridgeVersion = getCartridgeVersion(ns, entry);
				final T entity = toEntityType(entry);
				if (log.isDebugEnabled()) {
					log.debug("Adding entity to the local caches [key:"
							+ cartridgeName + "," + cartridgeVersion
							+ " cartridgeID:" + getCartridgeId(entity) + ", "
							+ entity.getName() + " value:" + entity + "]");
				}
				// A duplicate name key or duplicate id overwrites the earlier entry, so the last
				// entry in the list wins.
				localEntities.put(
						createKey(cartridgeName, cartridgeVersion,
								entity.getName()), entity);
				localEntitiesById.put(getEntityId(entity), entity);
			}
			// The published maps are read-only views, so callers cannot change the cache.
			entities = Collections.unmodifiableMap(localEntities);
			entitiesById = Collections.unmodifiableMap(localEntitiesById);
		} else { // no data
			entities = Collections.emptyMap();
			entitiesById = Collections.emptyMap();

		}
	}

	/**
	 * Converts a metadata XML object into a <code>T</code> entity.
	 * 
	 * @param xmlObject
	 *            the metadata object
	 * @return the <code>T</code> entity
	 */
	protected abstract T toEntityType(XmlObject xmlObject);

	/**
	 * Creates a new instance of a MultiKey to be used as key for the returned
	 * collection from {@link #getEntities()}.
	 * 
	 * @param cartridgeName
	 *            the cartridge name component of the key
	 * @param cartridgeVersion
	 *            the cartridge version component of the key
	 * @param templateName
	 *            the entity name component of the key
	 * @return a new instance of a MultiKey
	 */
	protected static MultiKey<String> createKey(final String cartridgeName,
			final String cartridgeVersion, final String templateName) {
		return new MultiKey<String>(cartridgeName, cartridgeVersion,
				templateName);
	}

	/**
	 * Retrieves a collection of entities cached by this provider. The key of
	 * the returned map is an instance of a MultiKey that holds the cartridge
	 * name, the cartridge version and the entity name.
	 * <p>
	 * Identifiers are case sensitive.
	 * </p>
	 * 
	 * @return a collection containing all entities deployed in the system.
	 */
	public Map<MultiKey<?>, T> getEntities() {
		final Map<MultiKey<?>, T> map;
		if (entities != null) {
			map = entities;
		} else {
			map = Collections.emptyMap();
		}
		return map;
	}

	/**
	 * Gets all entities indexed by the entity's id.
	 * 
	 * @return all entities as specified.
	 */
	public Map<Long, T> getEntitiesById() {
		final Map<Long, T> map;
		if (entitiesById != null) {
			map = entitiesById;
		} else {
			map = Collections.emptyMap();
		}
		return map;
	}

	public long getCartridgeId(final XmlObject entry) {
		// The namespace comes from the entry's own DOM node, while getNamespace uses the first
		// child; both are used to build the property key.
		final String namespace = entry.getDomNode().getNamespaceURI();

		String propKey = namespace + ":CARTRIDGE_ID";
		XmlDocumentProperties props = entry.documentProperties();
		Object prop = props.get(propKey);
		final long cartridgeId;
		// A missing property or one that is not a Long yields -1.
		if (prop instanceof Long) {
			cartridgeId = ((Long) prop).longValue();
		} else {
			cartridgeId = -1;
		}
		return cartridgeId;
	}

	public Long getEntityId(final T entity) {
		// The id is taken from the entity's getId(); if it is null, this throws
		// NullPointerException.
		return entity.getId().longValue();
	}

	private static String getNamespace(final XmlObject entry) {
		return entry.getDomNode().getFirstChild().getNamespaceURI();
	}

	private String getCartridgeName(final String ns, final XmlObject entry) {
		// Throws NullPointerException when the document has no CARTRIDGE_NAME property for this
		// namespace.
		return entry.documentProperties().get(ns + ":CARTRIDGE_NAME")
				.toString();
	}

	private String getCartridgeVersion(final String ns, final XmlObject entry) {
		// Throws NullPointerException when the document has no CARTRIDGE_VERSION property for this
		// namespace.
		return entry.documentProperties().get(ns + ":CARTRIDGE_VERSION")
				.toString();
	}

}
