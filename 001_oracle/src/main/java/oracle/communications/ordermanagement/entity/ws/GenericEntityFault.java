package oracle.communications.ordermanagement.entity.ws;

import com.metasolv.provisioning.ws.xmlbean.EntityFaultType;
import com.metasolv.provisioning.ws.xmlbean.GenericEntityFaultDocument;

import oracle.communications.ordermanagement.entity.exception.EntityManagerException;
import oracle.communications.ordermanagement.ws.FaultException;

import org.w3c.dom.Node;

/**
 * Fault of the entity operations. It carries the error code of the entity manager and the headers
 * of the entity that failed; the subclasses name the kind of failure.
 */
public class GenericEntityFault extends FaultException {

	/**
	 * These stay null until setFieldsFromException, and null fields are left out of the XML.
	 */
	private String errorCode;
	private String type;
	private Long id;
	private String externalId;
	private String name;
	private String state;

	public GenericEntityFault(String description, Throwable cause) {
		super(description, cause);
	}

	/**
	 * Copies the error code and the entity headers of the exception into this fault.
	 */
	public void setFieldsFromException(EntityManagerException exception) {
		// Every field is overwritten, with null where the exception has no value.
		this.errorCode = exception.getErrorCode();
		this.type = exception.getType();
		this.id = exception.getId();
		this.externalId = exception.getExternalId();
		this.name = exception.getName();
		this.state = exception.getState();
	}

	public Node getDomNode() {
		GenericEntityFaultDocument doc = GenericEntityFaultDocument.Factory.newInstance();
		setFaultFields(doc.addNewGenericEntityFault());
		return doc.getDomNode();
	}

	/**
	 * Fills the XML form of the fault; fields that were never set are left out.
	 */
	protected void setFaultFields(EntityFaultType fault) {
		// The description is always written; the other fields only when set.
		fault.setDescription(getDescription());
		if (errorCode != null) {
			fault.setErrorCode(errorCode);
		}
		if (type != null) {
			fault.setType(type);
		}
		if (id != null) {
			// The id is unboxed only after the null check.
			fault.setId(id.longValue());
		}
		if (externalId != null) {
			fault.setExternalId(externalId);
		}
		if (name != null) {
			fault.setName(name);
		}
		if (state != null) {
			fault.setState(state);
		}
	}
}
