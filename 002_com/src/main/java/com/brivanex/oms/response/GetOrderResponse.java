/*
 * Order-processing response for reading an order. Remarks and cartridge are kept as parameters,
 * while the amendment details and the amended order ID are plain fields. toActivityLogs turns each
 * amendment detail into an AmendmentLog keyed by this response's order ID, copying status,
 * received time and, where set, version and compensation start and end times.
 */
package com.brivanex.oms.response;

import com.metasolv.provisioning.ws.xmlbean.AmendmentDetailType;
import com.brivanex.oms.request.BadParameterException;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.response.activitylog.ActivityLog;
import oracle.communications.ordermanagement.response.activitylog.AmendmentLog;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetOrderResponse extends OrderProcessingResponse implements
		ActivityLog<AmendmentLog> {
	private static final Log LOG = LogFactory.getLog(GetOrderResponse.class);
	private static final long serialVersionUID = 3256446919139340850L;

	/**
	 * Starts as an immutable empty list, so toActivityLogs loops zero times when no details were
	 * set; setAmendmentDetails replaces it by reference.
	 */
	private Collection<AmendmentDetailType> amendmentDetails = Collections
			.emptyList();

	/**
	 * Plain field, not a parameter; defaults to 0 until set.
	 */
	private long amendedOrderId;

	public GetOrderResponse() {
		super("GET_ORDER_RESPONSE");
	}

	public List getRemarkList() throws BadParameterException {
		return getParameterAsList("REMARK_LIST");
	}

	public void setRemarkList(List remarkList) {
		setParameter("REMARK_LIST", remarkList);
	}

	@Override
	public CartridgeDef getCartridge() throws BadParameterException {
		return getParameterAsCartridge("CARTRIDGE");
	}

	@Override
	public void setCartridge(CartridgeDef value) {
		setParameter("CARTRIDGE", value);
	}

	public Collection<AmendmentDetailType> getAmendmentDetails() {
		return amendmentDetails;
	}

	public void setAmendmentDetails(
			Collection<AmendmentDetailType> amendmentDetails) {
		this.amendmentDetails = amendmentDetails;
	}

	public void setAmendedOrderId(long amendedOrderId) {
		this.amendedOrderId = amendedOrderId;
	}

	public long getAmendedOrderId() {
		return this.amendedOrderId;
	}

	@Override
	public Set<AmendmentLog> toActivityLogs() {
		Set<AmendmentLog> amendmentLogs = new HashSet<AmendmentLog>();

		try {
			// The order ID is read once before the loop; if getOrderID throws, the catch logs a
			// warning and an empty set is returned.
			long orderId = getOrderID().longValue();
			for (AmendmentDetailType xmlAmendment : amendmentDetails) {
				// The status is upper-cased from its toString form, so a status rendering as
				// received becomes RECEIVED; the received Calendar becomes a Timestamp of the same
				// millisecond.
				AmendmentLog amendmentLog = new AmendmentLog(orderId, Long
						.valueOf(xmlAmendment.getAmendmentOrderId()),
						xmlAmendment.getStatus().toString()
								.toUpperCase(), new Timestamp(xmlAmendment
								.getReceived().getTimeInMillis()));

				if (xmlAmendment.isSetVersion()) {
					// The cast narrows the version to int.
					amendmentLog.setVersion((int) xmlAmendment.getVersion());
				}

				if (xmlAmendment.isSetCompensationStarted()) {
					amendmentLog
							.setCompensationStartTimestamp(new Timestamp(
									xmlAmendment.getCompensationStarted()
											.getTimeInMillis()));
				}

				if (xmlAmendment.isSetCompensationCompleted()) {
					amendmentLog
							.setCompensationCompleteTimestamp(new Timestamp(
									xmlAmendment.getCompensationCompleted()
											.getTimeInMillis()));
				}

				// Entries go into a HashSet, so logs that AmendmentLog.equals treats as equal
				// collapse into one.
				amendmentLogs.add(amendmentLog);
			}
		} catch (BadParameterException ex) {
			LOG.warn(String.format(
					"Unable to retrieve orderId from GetOrderResponse... [%s]",
					ex.getMessage()));
		}

		return amendmentLogs;
	}
}
