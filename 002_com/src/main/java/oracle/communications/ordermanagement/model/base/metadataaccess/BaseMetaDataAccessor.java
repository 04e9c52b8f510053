package oracle.communications.ordermanagement.model.base.metadataaccess;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class of all meta data accessors intended to store reference to OSM {@link MetaData} objects.
 *
 * Serialization of classes based on this class does not serialize the {@link MetaData} object and hence
 * their instances cache the reference to Meta Data as a non-serialized transient field.
 *
 */
public class BaseMetaDataAccessor implements Serializable {
	
	private static final long serialVersionUID = -6949438622503238168L;
	
	private static final Log LOG = LogFactory.getLog(BaseMetaDataAccessor.class);
	
	/**
	 * Transient, so it is null after deserialization; getMetaData relies on that null to fetch the
	 * current instance from MetaDataManager. Being weak, it also never keeps an old MetaData
	 * alive.
	 */
	private transient WeakReference<MetaData> mdHolder ;
	
	/**
	 * The reference is weak, so the caller must keep metaData reachable elsewhere or the first
	 * getMetaData call may already find it cleared and refetch.
	 */
	protected BaseMetaDataAccessor(MetaData metaData){
		mdHolder = new WeakReference<MetaData>(metaData);
	}
	
	/**
	 * Get the {@link MetaData} reference. On the first call after de-serialization (metadata holder reference is null),
	 * it obtains the Metadata singleton instance from MetaDataManager and sets up a {@link WeakReference} to it.
	 * On subsequent calls, returns the stored weak reference if not yet garbage collected.
	 * If the stored metadata reference has already been cleared by the garbage collector,
	 * a new MetaData object is obtained from MetaDataManager and a WeakReference to the new Metadata is established.
	 *
	 * @return {@link MetaData} instance
	 */
	protected MetaData getMetaData(){
		MetaData metaDataToUse;
		// Null only after deserialization, since every constructor sets the holder.
		if(mdHolder == null){
			//De-serialization has happened
			metaDataToUse = MetaDataManager.getMetaData();
			mdHolder = new WeakReference<MetaData>(metaDataToUse);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Deserialization block done with MetaData result " + metaDataToUse);
			}
		} else {
			// Read the referent once into a local; calling get() twice could see it cleared
			// between the check and the return.
			metaDataToUse = mdHolder.get();
			if(metaDataToUse == null){
				//Weak Reference was garbage collected
				metaDataToUse = MetaDataManager.getMetaData();
				mdHolder = new WeakReference<MetaData>(metaDataToUse);
			}
		}
		return metaDataToUse;
	}

}
