/*
 * Base for order search query criteria that act as data dictionary headers. Each instance builds
 * one QueryCriterionDataType around itself at construction and returns it from getDataType.
 * Subclasses supply lookups, order data node IDs, whether the search covers order data, and the
 * type value that the data type reports.
 */
package oracle.communications.ordermanagement.model.order;

import com.brivanex.oms.model.datadictionary.DataType;

import java.util.Collection;

import oracle.communications.ordermanagement.model.HTMLOptionValue;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class QueryCriterionHeader implements Header {
    private static final long serialVersionUID = 66L;
    private static final Log log = LogFactory.getLog(QueryCriterionHeader.class);

    /**
     * Created once per header and bound to it, so type questions always reach this header's
     * getDataTypeType.
     */
    protected QueryCriterionDataType fakeDataType;

    public QueryCriterionHeader() {
        // Passing this during construction is workable only because the data type constructor just
        // stores the reference and calls no subclass methods.
        fakeDataType = new QueryCriterionDataType(this);
    }

    public abstract Collection<HTMLOptionValue> getLookups(final UserInfo userInfo);

    public abstract boolean isOrderDataSearch();

    public abstract Collection<Long> getOrderDataNodeIDs(final UserInfo userInfo, final UserInfo.RequestSource source);

    /**
     * Must return a valid index into DataType's typeCode array, since
     * QueryCriterionDataType.getTypeCode indexes that array with it.
     */
    public abstract int getDataTypeType();

    @Override
    public DataType getDataType() {
        return fakeDataType;
    }
}
