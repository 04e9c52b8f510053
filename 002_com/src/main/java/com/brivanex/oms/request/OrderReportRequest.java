/*
 * Abstract base for report requests. It holds order-type, order-source and namespace filters, each
 * of which can be set as a numeric ID or as a mnemonic string, in the inherited parameter store
 * under the matching ParameterKeys constant. It marks every report as read-only. Subclasses pass
 * their request name through the constructor and add their own report parameters.
 */
package com.brivanex.oms.request;

public abstract class OrderReportRequest extends BaseRequest {

	/**
	 * Takes clientType before userID but passes them to the superclass as (key, userID,
	 * clientType), so subclasses follow this order, not the superclass's.
	 */
	public OrderReportRequest(String key, int clientType, String userID) {
		super(key, userID, clientType);
	}

	public void setOrderTypeID(long id) {
		// The ID is boxed to Long, which the matching getter reads back through
		// getParameterAsLong; the other ID setters follow the same pattern.
		setParameter(ORDER_TYPE_ID, new Long(id));
	}

	public long getOrderTypeID() throws BadParameterException {
		return getParameterAsLong(ORDER_TYPE_ID);
	}

	public void setOrderSourceID(long id) {
		setParameter(ORDER_SOURCE_ID, new Long(id));
	}

	public long getOrdeSourceID() throws BadParameterException {
		return getParameterAsLong(ORDER_SOURCE_ID);
	}

	public void setNamespaceID(long id) {
		setParameter(NAMESPACE_ID, new Long(id));
	}

	public long getNamespaceID() throws BadParameterException {
		return getParameterAsLong(NAMESPACE_ID);
	}

	public void setNamespaceVersionID(long id) {
		setParameter(NAMESPACE_VERSION_ID, new Long(id));
	}

	public long getNamespaceVersionID() throws BadParameterException {
		return getParameterAsLong(NAMESPACE_VERSION_ID);
	}

	public String getOrderSourceMnemonic() throws BadParameterException {
		return getParameterAsString(ORDER_SOURCE_MNEMONIC);
	}

	public void setOrderSourceMnemonic(String mnemonic) throws BadParameterException {
		setParameter(ORDER_SOURCE_MNEMONIC, mnemonic);
	}

	public String getOrderTypeMnemonic() throws BadParameterException {
		return getParameterAsString(ORDER_TYPE_MNEMONIC);
	}

	public void setOrderTypeMnemonic(String mnemonic) throws BadParameterException {
		setParameter(ORDER_TYPE_MNEMONIC, mnemonic);
	}

	public String getNamespaceMnemonic() throws BadParameterException {
		return getParameterAsString(NAMESPACE_MNEMONIC);
	}

	public void setNamespaceMnemonic(String mnemonic) throws BadParameterException {
		setParameter(NAMESPACE_MNEMONIC, mnemonic);
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

}
