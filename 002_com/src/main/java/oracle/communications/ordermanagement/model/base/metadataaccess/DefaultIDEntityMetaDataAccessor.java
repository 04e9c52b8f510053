/*
 * Resolves IDEntity metadata objects of one fixed class from MetaData by numeric ID. The
 * constructor restricts the class to a fixed list, and the resolve overloads fetch MetaData
 * through the inherited weak-reference getter, dispatch on entityClazz to the matching MetaData
 * lookup and cast the result. An instance either carries its own entity ID for resolve() or holds
 * the dummy ID and takes IDs per call.
 */
package oracle.communications.ordermanagement.model.base.metadataaccess;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.order.OrderViewTemplate;
import com.brivanex.oms.model.workgroup.Task;

import java.util.Arrays;
import java.util.List;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.order.IDEntity;
import oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata.OrderComponentErrorNotificationDefinition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default metadata accessor for {@link IDEntity}.
 * 
 * @param <T> specific {@link IDEntity} type
 */
public class DefaultIDEntityMetaDataAccessor<T extends IDEntity> extends BaseMetaDataAccessor implements 
		IDEntityMetaDataAccessor<T> {
	
	private static final Log LOG = LogFactory.getLog(DefaultIDEntityMetaDataAccessor.class);

	/**
	 * Placeholder ID (-1) stored by instances that resolve IDs passed per call instead of a fixed
	 * one.
	 */
	protected static final int DUMMY_ENTITY_ID = -1; 

	private static final long serialVersionUID = 722250374604231626L;

	private final long entityID;

	protected final Class<T> entityClazz;
	
	/**
	 * Filled by an instance initializer, which runs after the super constructor and before the
	 * constructor body, so the check below can already use it.
	 */
	@SuppressWarnings("rawtypes")
	private final List<Class<? extends IDEntity>> acceptedMetaData;
	{
		acceptedMetaData = Arrays.asList(new Class[]{CartridgeDef.class, OrderComponentErrorNotificationDefinition.class, OrderViewTemplate.class, Task.class});
	}

	public DefaultIDEntityMetaDataAccessor(long entityID, Class<T> entityClazz, MetaData metaData) {
		super(metaData);
		this.entityID = entityID;
		// Rejects any class outside the list with IllegalArgumentException; a null class also
		// fails, because getName is then called on null.
		if (!acceptedMetaData.contains(entityClazz)) {
			throw new IllegalArgumentException(entityClazz.getName()
					+ " cannot be handled by " + DefaultIDEntityMetaDataAccessor.class.getCanonicalName());
		}
		this.entityClazz = entityClazz;
	}

	/**
	 * This constructor should be used in conjunction with the resolve getter methods which take the entity ID as a parameter
	 * @param entityClazz Class of the entity
	 * @param metaData Static {@link MetaData} reference.
	 */
	public DefaultIDEntityMetaDataAccessor(Class<T> entityClazz, MetaData metaData) {
		this(DUMMY_ENTITY_ID, entityClazz, metaData);
	}
	
	@Override
	public T resolve() {

		MetaData metaDataToUse = getMetaData();
		
		// Uses the ID fixed at construction, which is -1 for instances built with the class-only
		// constructor.
		return resolveEntityID(metaDataToUse, Long.valueOf(entityID));
	}

	/**
	 * Handles only the CartridgeDef and notification-definition classes; for any other class it
	 * returns null, after failing the assertion when assertions are enabled.
	 */
	private T resolveEntityID(MetaData metaDataToUse, Long entityID) {
		if (entityClazz == CartridgeDef.class) {
			if(LOG.isDebugEnabled()){
				LOG.debug(String.format("Casting the metadata entity with ID %d to %s", entityID, entityClazz.getName()));
			}
			return entityClazz.cast(metaDataToUse
					.getCartridge(entityID));
		} else if (entityClazz == OrderComponentErrorNotificationDefinition.class) {
			if(LOG.isDebugEnabled()){
				LOG.debug(String.format("Casting the metadata entity with ID %d to %s", entityID, entityClazz.getName()));
			}
			return entityClazz.cast(metaDataToUse
					.getNotificationDefinition(entityID));
		}
		assert(false);
		return null;
	}

	@Override
	public T resolve(Long entityID) {
		MetaData metaDataToUse = getMetaData();
		return resolveEntityID(metaDataToUse, entityID);
	}

	@Override
	public T resolve(Long entityID, Long... otherEntityIDs) {
		MetaData metaDataToUse = getMetaData();
		if(entityClazz == OrderViewTemplate.class){
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Casting the metadata entity with ID %d to %s", entityID, entityClazz.getName()));
			}
			return entityClazz.cast(metaDataToUse.getOrderViewTemplate(
					entityID, otherEntityIDs[0], otherEntityIDs[1]));
		}
		assert(false);
		return null;
	}

}
