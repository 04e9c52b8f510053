package oracle.communications.ordermanagement.model.base.metadataaccess;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.userinfo.UserInfoMgr;

import oracle.communications.ordermanagement.util.metadata.MetaDataAccessor;

/**
 * Accessor for the {@link UserInfoMgr}, resolved from a {@link MetaData} reference
 * held in a {@link java.lang.ref.WeakReference}.
 *
 */
public class UserInfoMgrMetaDataAccessor extends BaseMetaDataAccessor implements MetaDataAccessor<UserInfoMgr> {

	private static final long serialVersionUID = 8650959530465964820L;

	public UserInfoMgrMetaDataAccessor(MetaData metaData) {
		super(metaData);
	}

	@Override
	public UserInfoMgr resolve() {
		MetaData metaDataToUse = getMetaData();
		return metaDataToUse.getUserInfoManager();
	}
}
