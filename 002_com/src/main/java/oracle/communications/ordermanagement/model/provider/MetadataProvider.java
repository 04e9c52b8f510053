/*
 * Contract for any source that supplies a MetaData object on request.
 */
package oracle.communications.ordermanagement.model.provider;

import com.brivanex.oms.model.MetaData;

public interface MetadataProvider {
	
	MetaData getMetaData();

}
