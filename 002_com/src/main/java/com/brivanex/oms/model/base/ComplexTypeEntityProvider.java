/*
 * Turns each loaded complexType document into a ComplexType and hands the set to an
 * AbstractSolutionResourceSorter subclass, which groups the types by cartridge. From that grouping
 * it builds a fresh ComplexTypeResolver and ComplexTypeNamespaceResolver. Id -1L gets every loaded
 * type, and each dedicated solution cartridge gets only its own types. Both resolvers then replace
 * the global instances. Nothing is kept on the provider itself.
 */
package com.brivanex.oms.model.base;

import com.oracle.xmlns.communications.ordermanagement.model.ComplexType;
import com.oracle.xmlns.communications.ordermanagement.model.ComplexTypeDocument;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.communications.ordermanagement.context.AbstractSolutionResourceSorter;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceManager;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeNamespaceResolver;
import oracle.communications.ordermanagement.datadictionary.ComplexTypeResolver;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class ComplexTypeEntityProvider extends XmlEntityProvider {
	private static final Log LOG = LogFactory.getLog(ComplexTypeEntityProvider.class);
	public static final String XML_TYPE = "complexType";

	public ComplexTypeEntityProvider() {
		super(XML_TYPE);
	}

	@Override
	protected void setXmlObjects(final List<? extends XmlObject> data) {
		// Key and value are the same object because the sorter is typed to pair each resource with
		// a payload, and here the resource is its own payload.
		final Map<ComplexType, ComplexType> localMap = new HashMap<ComplexType, ComplexType>();
		for (XmlObject xmlObject : data) {
			ComplexType complexType =
				((ComplexTypeDocument) xmlObject).getComplexType();
			localMap.put(complexType, complexType);
		}
        // The resolver building happens in the indexer's processSortedResources override below.
        ComplexTypeIndexer indexer = new ComplexTypeIndexer();
        indexer.sort(localMap);
	}

    class ComplexTypeIndexer extends AbstractSolutionResourceSorter<ComplexType, ComplexType> {
        private ComplexTypeIndexer() {
            // This is the same suffix that CompositeCartridgeProvider appends to a document's
            // namespace URI to read its cartridge id property.
            super(":CARTRIDGE_ID");
        }

        @Override
        protected void processSortedResources(Map<ComplexType, ComplexType> xmlObjectMap, Map<Long, Collection<ComplexType>> solutionCartResources, Map<Long, Boolean> dedicatedPool) {
            // Flattens every loaded complex type, whatever its cartridge, into one array for the
            // -1L entry.
            ComplexType[] complexTypes = xmlObjectMap.values().toArray(new ComplexType[xmlObjectMap.size()]);
            ComplexTypeResolver complexTypeResolver = ComplexTypeResolver.createComplexTypeResolver();
            ComplexTypeNamespaceResolver complexTypeNamespaceResolver = ComplexTypeNamespaceResolver.createComplexTypeNamespaceResolver();

            // Id -1L holds all types in one manager. The loop below skips -1L, so this entry is
            // never overwritten by a solution's subset.
            complexTypeResolver.putComplexTypeManager(-1L, complexTypes);
            complexTypeNamespaceResolver.putNamespaceManager(-1L, new ComplexTypeNamespaceManager(complexTypes));
            for (Long solutionCartId : solutionCartResources.keySet()) {
                Boolean dedicated = dedicatedPool.get(solutionCartId);
                // Only ids flagged dedicated get a manager limited to their own types.
                // Non-dedicated ids get no entry of their own from this method.
                if (solutionCartId != -1L && dedicated.booleanValue()) {
                    Collection<ComplexType> solutionComplexTypes = solutionCartResources.get(solutionCartId);
                    ComplexType[] solutionComplexTypesArray = solutionComplexTypes.toArray(new ComplexType[solutionComplexTypes.size()]);
                    complexTypeResolver.putComplexTypeManager(solutionCartId, solutionComplexTypesArray);
                    complexTypeNamespaceResolver.putNamespaceManager(solutionCartId, new ComplexTypeNamespaceManager(solutionComplexTypesArray));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Add complext type to solution " + solutionCartId);
                    }
                }
            }

            // Both resolvers are installed only after they are fully populated, so getInstance is
            // never handed a half-built resolver by this method.
            ComplexTypeResolver.setInstance(complexTypeResolver);
            ComplexTypeNamespaceResolver.setInstance(complexTypeNamespaceResolver);
        }
    }
}
