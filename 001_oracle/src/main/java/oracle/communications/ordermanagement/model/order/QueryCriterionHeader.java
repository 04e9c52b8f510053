package oracle.communications.ordermanagement.model.order;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.Header;
import com.brivanex.oms.model.userinfo.UserInfo;

import java.util.Collection;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a Header for Query Criterion.
 */
public abstract class QueryCriterionHeader implements Header {
	private static final long serialVersionUID = 66L;
	private static final Log log = LogFactory.getLog(QueryCriterionHeader.class);
	
	/**
	 * The data type is built around this header, so getDataType always returns the same instance
	 * for it.
	 */
	protected QueryCriterionDataType fakeDataType = new QueryCriterionDataType(this);

	/**
	 * Get the Collection of HTMLOptionValue lookups for this QueryCriterionHeader.
	 * @return Collection of HTMLOptionValue
	 */
	public abstract Collection<HTMLOptionValue> getLookups(UserInfo userInfo);
	 
	 
	/**
	 * Return true if the QueryCriterionHeader is corresponding to a OrderDataItem.
	 * 
	 * @return true if the QueryCriterionHeader is corresponding to a OrderDataItem, otherwise false.
	 */
	public abstract boolean isOrderDataSearch();	
	
	/**
	 * Returns the order data node IDs this criterion searches, for the given user and request
	 * source.
	 */
	public abstract Collection<Long> getOrderDataNodeIDs(UserInfo userInfo, UserInfo.RequestSource reqSource);
	
	public abstract int getDataTypeType();
	
	/**
	 * Get the DataType information of this data
	 *
	 * @return DataType of the item in the holder
	 */
	@Override
	public DataType getDataType() {
		return fakeDataType;
	}

}
