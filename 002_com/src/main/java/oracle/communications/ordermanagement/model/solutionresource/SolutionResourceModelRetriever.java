/*
 * Converts raw XmlObjects to typed documents and builds a cartridge's model from them.
 */
package oracle.communications.ordermanagement.model.solutionresource;

import java.util.Collection;

import org.apache.xmlbeans.XmlObject;

public interface SolutionResourceModelRetriever<M, MT extends XmlObject> {
    public M createModel(long cartridgeId, Collection<MT> documents);
    public MT retrieveModelType(XmlObject xmlObject);
}
