/*
 * Runs a three-parameter stored-procedure call for one order and turns the stored orchestration
 * plan into an XMLBeans OrchestrationPlanOutputType. The plan is read from a compressed BLOB, or
 * from a CLOB when opening the BLOB throws. loadGeneratedOrchestrationPlan drives the whole flow.
 * It calls execute and parses the captured stream as UTF-8. On an XMLBeans parse error it rereads
 * the LOB through the statement that prepareStatement kept, moves the content of an old-style root
 * under a new orchestrationPlan root and parses again. The proxy is closed at the end of that
 * method on every path.
 */
package oracle.communications.ordermanagement.handler.orchestration;

import com.brivanex.oms.dataaccesslayer.AbstractProxy;
import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.dataaccesslayer.ProxyException;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanDocument;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOutputType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationExecutionException;
import oracle.communications.ordermanagement.util.jdbc.support.LOBUtil;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GetGeneratedOrchestrationPlanProxy extends CallableProxy {

    private static Log LOG = LogFactory.getLog(GetGeneratedOrchestrationPlanProxy.class);

    /**
     * The placeholders, in order, are the order ID (in), the plan as a CLOB (out) and the plan as
     * a BLOB (out), matching the Params ordinals 1 to 3.
     */
    private static final String SQL = "begin om_orchestration_pkg.get_generated_orch_plan(?,?,?); end;";

    private long orderId;

    /**
     * Set by retrieveOutputValues. It stays null when neither LOB could be read, and
     * loadGeneratedOrchestrationPlan then returns null.
     */
    private InputStream generatedOrchestrationPlanSource;
    
    // Use statement if we encounter errors and we try another strategy.
    private CallableStatement statement;

    // Enum that lets me have 1 based indexes 
    // and also keeps the retrieval of the parameters and the sql definition in sync.
    private enum Params {
        // dummy entry to make the next entries 1 based...
        // not sure if we should ever reference the value at position 0...
        _dummy, // 0th is ignored
        // Return parameter ids offset by +1 as 0th is ignored.
        ORDER_SEQ_ID, // 1st is in
        ORCH_PLAN_DATA, // 2nd is out
        ORCH_PLAN_BDATA; // 3rd is out
    }
    
    /**
     * The order ID is fixed at construction, since its setter is private.
     */
    public GetGeneratedOrchestrationPlanProxy(long orderId) {
        setOrderId(orderId);
    }

    @Override
    protected void prepareStatement(CallableStatement statement) throws SQLException {
        // Kept so that the XmlException fallback in loadGeneratedOrchestrationPlan can read the
        // output LOBs again after execute.
        this.statement = statement;
        // ordinal() is used as the index directly because the _dummy entry shifts ORDER_SEQ_ID to
        // 1, ORCH_PLAN_DATA to 2 and ORCH_PLAN_BDATA to 3.
        statement.setLong(Params.ORDER_SEQ_ID.ordinal(), this.orderId);
        statement.registerOutParameter(Params.ORCH_PLAN_DATA.ordinal(), Types.CLOB);
        statement.registerOutParameter(Params.ORCH_PLAN_BDATA.ordinal(), Types.BLOB);
    }

    @Override
    protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
        try {
            // InflaterInputStream decompresses lazily, so only failures while opening the BLOB
            // reach the catch below. For example, a null BLOB makes getBinaryStream throw a
            // NullPointerException. Corrupt compressed data is not detected here.
            InputStream inputStream = new InflaterInputStream(new BufferedInputStream(statement.getBlob(Params.ORCH_PLAN_BDATA.ordinal()).getBinaryStream()));
            setGeneratedOrchestrationPlanInput(inputStream);
        } catch (Exception x) {
            // Some problem may have occurred trying to read the binary blob, so
            // let's also check the clob column
            String clobValue = LOBUtil.readClobAsString(statement.getClob(Params.ORCH_PLAN_DATA.ordinal()));
            // When the CLOB text is null or empty, the source stays null and the caller returns
            // null instead of failing.
            if (StringUtils.isNotEmpty(clobValue)) {
                InputStream inputStream = IOUtils.toInputStream(clobValue);
                setGeneratedOrchestrationPlanInput(inputStream);
            } else {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Neither a binary (BLOB) nor a character-based (CLOB) orchestration plan could be read for the order " + this.orderId + " as both alternatives are empty in the database");
                }
            }
        }
        // The plan is passed on through the field, not through a result set.
        return null;
    }

    /**
     * @param orderId the orderId to set
     */
    private void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    /**
     * @return the orderId
     */
    long getOrderId() {
        return orderId;
    }

    /* (non-Javadoc)
     * @see com.brivanex.oms.dataaccesslayer.CallableProxy#formSQL()
     */
    @Override
    protected String formSQL() throws Exception {

        return SQL;
    }

    /**
     * @return the generatedOrchestrationPlanInput
     */
    private InputStream getGeneratedOrchestrationPlanInput() {
        return this.generatedOrchestrationPlanSource;
    }

    /**
     * @param inputStream the generatedOrchestrationPlanInput to set
     */
    private void setGeneratedOrchestrationPlanInput(InputStream inputStream) {
        this.generatedOrchestrationPlanSource = inputStream;
    }
    
    public OrchestrationPlanOutputType loadGeneratedOrchestrationPlan() throws OrchestrationExecutionException {
        OrchestrationPlanOutputType generatedOrchestrationPlan = null;
        InputStreamReader reader = null;
        try {
            execute();
            // A null source, left when both LOBs were empty, skips parsing, and the method returns
            // null.
            if (getGeneratedOrchestrationPlanInput() != null) {
                try {
                    reader = new InputStreamReader(getGeneratedOrchestrationPlanInput(), "UTF8");
                    generatedOrchestrationPlan = OrchestrationPlanDocument.Factory.parse(reader).getOrchestrationPlan();
                } catch (XmlException e) {
                    //Processing for backward compatibility
                    //previous versions used different root tag which won't be parsed properly with xmlbeans
                    InputStream inputStream = null;
                    // The fallback opens a fresh stream because the first one was already read by
                    // the failed parse. The statement can still be read here because the proxy is
                    // closed only in the outer finally.
                    try {
                        // This path rereads the BLOB, or the CLOB when the BLOB is null.
                        Blob blob = statement.getBlob(Params.ORCH_PLAN_BDATA.ordinal());
                        if (blob != null) {
                            inputStream = new InflaterInputStream(new BufferedInputStream(blob.getBinaryStream()));
                        } else {
                            inputStream = IOUtils.toInputStream(LOBUtil.readClobAsString(statement.getClob(Params.ORCH_PLAN_DATA.ordinal())));
                        }
                        // check orchPlan Document
                        Document orchPlanDocument = XMLHelper.parse(inputStream, true);
                        // A root already named orchestrationPlan means the XmlException has some
                        // other cause. Rethrowing it lands in the XmlException handler below,
                        // which wraps the original error in an OrchestrationExecutionException.
                        if (orchPlanDocument.getDocumentElement().getLocalName().equals("orchestrationPlan")) {
                            // not backward compatibility issue
                            throw e;
                        }
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("The orcestration plan stored in DB has invalid/old root:" + orchPlanDocument.getDocumentElement().getLocalName());
                        }
                        // lets try to move the content to new DOM document
                        orchPlanDocument = moveContentToNewDocument(orchPlanDocument);
                        // Example: a plan stored under an old root with children A and B is
                        // rebuilt as an orchestrationPlan root holding A and B, and then parsed
                        // from the DOM instead of the stream.
                        generatedOrchestrationPlan = OrchestrationPlanDocument.Factory.parse(orchPlanDocument).getOrchestrationPlan();
                    } catch (XmlException ex) {
                        throw new OrchestrationExecutionException("Exception occured in getting Orchestration Plan Response", e);
                    } catch (SQLException ex) {
                        throw new OrchestrationExecutionException("Exception occured in getting Orchestration Plan Response", e);
                    } finally {
                        if (inputStream != null) {
                            IOUtils.closeQuietly(inputStream);
                        }
                    }
                }
            }
        } catch (ProxyException e) {
            throw new OrchestrationExecutionException("Exception occured in getting Orchestration Plan Response", e);
        } catch (IOException e) {
            throw new OrchestrationExecutionException("Exception occured in getting Orchestration Plan Response", e);
        } catch (SAXException e) {
            throw new OrchestrationExecutionException("Exception occured in getting Orchestration Plan Response", e);
        } finally {
            if (reader != null) {
                IOUtils.closeQuietly(reader);
            }
            // Runs on every exit, including after the fallback reread and when the method returns
            // null.
            AbstractProxy.closeQuietly(this);
        }
        return generatedOrchestrationPlan;
    }

    /**
     * Only the old root's child nodes are taken, so attributes on the old root are not carried
     * over. The new root is created in the ordermanagement model namespace.
     */
    static Document moveContentToNewDocument(Document existingPlan) throws XmlException, SAXException {
        // get Document builder
        DocumentBuilder docBuilder = XMLHelper.getDocumentBuilder(true, true, false);
        Document newPlan = docBuilder.newDocument();

        Element newRoot = newPlan.createElementNS("http://xmlns.oracle.com/communications/ordermanagement/model", "orchestrationPlan");
        newPlan.appendChild(newRoot);

        NodeList nodeList;
        nodeList = existingPlan.getDocumentElement().getChildNodes();
        // Every child node, whatever its type, is handed to XMLHelper.copy in document order, with
        // the new root as the target.
        for (int i = 0; i < nodeList.getLength(); i++) {
            XMLHelper.copy(nodeList.item(i), newPlan.getDocumentElement());
        }
        return newPlan;
    }

}
