package oracle.communications.ordermanagement.requestprocessor;

import com.metasolv.provisioning.ws.xmlbean.CreateOrderBySpecificationRequestType;
import com.metasolv.provisioning.ws.xmlbean.CreateRemarkType;

import java.util.ArrayList;
import java.util.List;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.Node;

/**
 * The result of recognizing a create order payload: the request that creates the order by its
 * specification, and why the order must be failed instead, if it must.
 */
public class CreateOrderBySpecTemplate {

	private final CreateOrderBySpecificationRequestType createOrderBySpecRequest;
	private final String failOrderReason;
	/**
	 * Empty until addDiagnosticMessage; the getter returns this live list.
	 */
	private final List<String> diagnosticMessages = new ArrayList<String>();

	/**
	 * @param createOrderBySpecRequest the request that creates the recognized order
	 * @param failOrderReason why the recognized order is to be failed, or null
	 */
	public CreateOrderBySpecTemplate(CreateOrderBySpecificationRequestType createOrderBySpecRequest, String failOrderReason) {
		this.createOrderBySpecRequest = createOrderBySpecRequest;
		this.failOrderReason = failOrderReason;
	}

	public CreateOrderBySpecificationRequestType getCreateOrderBySpecRequest() {
		return createOrderBySpecRequest;
	}

	/**
	 * The request that creates the order with no data and the original payload kept as the text
	 * of a remark, for an order that is failed right after it is created.
	 */
	public CreateOrderBySpecificationRequestType getCreateOrderBySpecRequestWithAttachment(Node createOrderContent) {
		// A new request rather than the recognized one, so the recognized data is not carried
		// over. Only the specification and the reference are taken.
		CreateOrderBySpecificationRequestType request = CreateOrderBySpecificationRequestType.Factory.newInstance();
		request.setSpecification(createOrderBySpecRequest.getSpecification());
		if (createOrderBySpecRequest.isSetReference()) {
			request.setReference(createOrderBySpecRequest.getReference());
		}
		// The data element is present but empty, so the order is created with no data.
		request.addNewData();
		CreateRemarkType remark = request.addNewRemark();
		// The whole payload is kept as XML text in the remark.
		remark.setText(XMLHelper.asXML(createOrderContent, false));
		return request;
	}

	public String getFailOrderReason() {
		return failOrderReason;
	}

	public List<String> getDiagnosticMessages() {
		return diagnosticMessages;
	}

	/**
	 * Adds a diagnostic: the message followed by the exception's message.
	 */
	public void addDiagnosticMessage(String message, Exception exception) {
		// No separator is added, so the message is expected to end with one. Example: "rule X
		// failed: " + the exception's message.
		diagnosticMessages.add(message + exception.getLocalizedMessage());
	}
}
