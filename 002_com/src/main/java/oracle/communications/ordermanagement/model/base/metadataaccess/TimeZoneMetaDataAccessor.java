package oracle.communications.ordermanagement.model.base.metadataaccess;

import com.brivanex.oms.model.MetaData;

import java.util.TimeZone;

import oracle.communications.ordermanagement.util.metadata.MetaDataAccessor;

/**
 * Accessor for the database {@link TimeZone}, resolved from a {@link MetaData} reference
 * held in a {@link java.lang.ref.WeakReference}.
 *
 */
public class TimeZoneMetaDataAccessor extends BaseMetaDataAccessor implements MetaDataAccessor<TimeZone> {

	private static final long serialVersionUID = -1257798927724920510L;

	public TimeZoneMetaDataAccessor(MetaData metaData) {
		super(metaData);
	}

	@Override
	public TimeZone resolve() {
		MetaData metaDataToUse = getMetaData();
		return metaDataToUse.getDBTimeZone();
	}

}
