package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.CreateEntityDocument;
import com.metasolv.provisioning.ws.xmlbean.CreateEntityResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.FindEntityDocument;
import com.metasolv.provisioning.ws.xmlbean.FindEntityResponseDocument;
import com.metasolv.provisioning.ws.xmlbean.GetEntityDocument;
import com.metasolv.provisioning.ws.xmlbean.GetEntityResponseDocument;
import com.brivanex.oms.util.ws.WSHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.communications.ordermanagement.userinfo.UserInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The entity management web-service port: takes an operation element of the web-service
 * namespace (alone or in the body of a SOAP envelope), hands it to its *OperationImpl and answers
 * with the operation's response document. Faults are thrown to the caller.
 */
public final class EntityManagementWSPortImpl {

	private static final Log log = LogFactory.getLog(EntityManagementWSPortImpl.class);

	private static final String CREATE_ENTITY = "CreateEntity";
	private static final String GET_ENTITY = "GetEntity";
	private static final String FIND_ENTITY = "FindEntity";

	/**
	 * A name added here must also get its own branch in processWSRequest. Without one it falls
	 * into the last branch and is parsed as FindEntity.
	 */
	private static final Set<String> OPERATIONS = new HashSet<String>(Arrays.asList(CREATE_ENTITY, GET_ENTITY, FIND_ENTITY));

	private EntityManagementWSPortImpl() {
	}

	/**
	 * The operation element of the request, or null when the request holds none of this port's
	 * operations.
	 */
	public static Node getOperationNode(Document request) {
		return ProvisioningWSHelper.getOperationNode(request, OPERATIONS);
	}

	/**
	 * operationNode is expected from getOperationNode, and its local name alone picks the
	 * operation. Only CreateEntity takes requireNewTransaction. No domain id is passed on this
	 * port. The response document is returned as XML text.
	 */
	public static String processWSRequest(Node operationNode, UserInfo userInfo, boolean requireLocalProcess, boolean requireNewTransaction)
			throws Exception {
		String operation = operationNode.getLocalName();
		if (log.isDebugEnabled()) {
			log.debug("processWSRequest operation[" + operation + "] user[" + userInfo.getName() + "]");
		}
		XmlObject response;
		if (CREATE_ENTITY.equals(operation)) {
			// The response document is built with the same XmlOptions used to parse the request.
			CreateEntityResponseDocument doc = CreateEntityResponseDocument.Factory.newInstance(WSHelper.getXmlOptions());
			doc.setCreateEntityResponse(CreateEntityOperationImpl.createEntities(userInfo,
					CreateEntityDocument.Factory.parse(operationNode, WSHelper.getXmlOptions()).getCreateEntity(),
					requireLocalProcess, requireNewTransaction));
			response = doc;
		} else if (GET_ENTITY.equals(operation)) {
			GetEntityResponseDocument doc = GetEntityResponseDocument.Factory.newInstance(WSHelper.getXmlOptions());
			doc.setGetEntityResponse(GetEntityOperationImpl.getEntity(userInfo,
					GetEntityDocument.Factory.parse(operationNode, WSHelper.getXmlOptions()).getGetEntity(),
					requireLocalProcess));
			response = doc;
		} else {
			// getOperationNode admits FIND_ENTITY as the only other operation
			FindEntityResponseDocument doc = FindEntityResponseDocument.Factory.newInstance(WSHelper.getXmlOptions());
			doc.setFindEntityResponse(FindEntityOperationImpl.findEntity(userInfo,
					FindEntityDocument.Factory.parse(operationNode, WSHelper.getXmlOptions()).getFindEntity(),
					requireLocalProcess));
			response = doc;
		}
		return response.xmlText();
	}
}
