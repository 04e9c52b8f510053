package com.brivanex.oms.model.base;

import com.metasolv.oms.orderModel.x2002.x06.x25.CartridgeReferenceType;
import com.metasolv.oms.orderModel.x2002.x06.x25.CompositeCartridgeManifestType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.context.SolutionContextServicesProvider;
import oracle.communications.ordermanagement.xmlmetadata.InvalidXmlObjectException;
import oracle.communications.ordermanagement.xmlmetadata.XmlEntityProvider;

import org.apache.xmlbeans.XmlObject;

/**
 * Provides information about associations of composite cartridges and their
 * referenced cartridges. A composite cartridge is comprised of one or
 * more referenced (constituent) cartridges.
 */
public final class CompositeCartridgeProvider extends XmlEntityProvider {

    /**
     * Maps solution cartridges to referenced cartridges and back; entries are only ever added, so
     * reloading into the same instance keeps earlier links.
     */
    public static final String XML_TYPE = "manifest";

    // solution cart id -> list ref cart ids
    private final transient Map<Long, Set<Long>> solutionCartridge =
        new HashMap<Long, Set<Long>>();

    // ref cart id -> list solution cart ids
    private final transient Map<Long, Set<Long>> compCartridge =
        new HashMap<Long, Set<Long>>();

    public CompositeCartridgeProvider() {
        super(XML_TYPE);
    }

    /**
     * Reparses the generic XmlObject into the manifest type; any parse failure is rethrown as
     * InvalidXmlObjectException.
     */
    private CompositeCartridgeManifestType toCompositeCartridgeManifestType(XmlObject xmlObject) {
        try {
            return CompositeCartridgeManifestType.Factory.parse(xmlObject.newReader(), XMLBEAN_PARSE_OPTIONS);
        } catch (Exception e) {
            throw new InvalidXmlObjectException(e);
        }
    }

    protected Set<Long> createReferenceCartridgeSet(final Long cartridgeId) {
        Set<Long> refCartIDs = new HashSet<Long>();
        solutionCartridge.put(cartridgeId, refCartIDs);
        return refCartIDs;
    }

    protected Set<Long> createSolutionCartridgeSet(final Long cartridgeId) {
        Set<Long> refCartIDs = new HashSet<Long>();
        compCartridge.put(cartridgeId, refCartIDs);
        return refCartIDs;
    }

    /**
     * Creates and registers an empty set on first use, so callers can add to the result directly.
     */
    protected Set<Long> getReferenceCartridgeSet(final Long cartridgeId) {
        Set<Long> refCartIDs = solutionCartridge.get(cartridgeId);
        return refCartIDs == null ? createReferenceCartridgeSet(cartridgeId)
                : refCartIDs;
    }

    /**
     * Same lazy creation as getReferenceCartridgeSet, for the reverse map.
     */
    protected Set<Long> getSolutionCartridgeSet(final Long cartridgeId) {
        Set<Long> solutionCartIDs = compCartridge.get(cartridgeId);
        return solutionCartIDs == null ? createSolutionCartridgeSet(cartridgeId)
                : solutionCartIDs;
    }

    @Override
    protected void setXmlObjects(final List<? extends XmlObject> data) {
        SolutionContextServicesProvider servicesProvider = SolutionContext
            .getSolutionContextServicesProvider();

        for (XmlObject entry : data) {
            String namespaceUri = XmlEntityProvider
                .getXmlObjectNamespaceURI(entry);
            // The id comes from a document property keyed by the entry's namespace; a non-Long
            // value fails the cast.
            Long cartridgeId = (Long) entry.documentProperties().get(
                    namespaceUri + ":CARTRIDGE_ID"
                );

            // Manifests of non-solution cartridges are skipped entirely and never parsed.
            if (servicesProvider.isSolutionCartridge(cartridgeId)) {
                Set<Long> refCartIDs = getReferenceCartridgeSet(cartridgeId);
                CompositeCartridgeManifestType manifest = toCompositeCartridgeManifestType(entry);
                CartridgeReferenceType[] refCartList = manifest
                    .getReferencedCartridgeArray();

                for (CartridgeReferenceType refCart : refCartList) {
                    String namespace = refCart.getNamespace();
                    String version = refCart.getVersion();

                    Long refCartridgeId = servicesProvider.getCartridgeId(
                            namespace, version
                        );
                    // cartridge can be disabled
                    if (refCartridgeId != null) {
                        // solution containing referenced cartridge
                        refCartIDs.add(refCartridgeId);
                        // Both directions are recorded together so the two maps stay mirror
                        // images, e.g. solution 5 referencing 7 gives 5 -> {7} and 7 -> {5}.
                        Set<Long> solutionCartIDs = getSolutionCartridgeSet(refCartridgeId);
                        // referenced cartridge is contained by solution
                        solutionCartIDs.add(cartridgeId);
                    }
                }
            }
        }
    }

    /**
     * Returns the list of all composite cartridge ids from metadata
     * repository.
     *
     * @return unmodifiable list of all composite cartridge ids from metadata
     *         repository
     */
    public List<Long> getAllCompositeCartridges() {
        // Only solution cartridges that reached getReferenceCartridgeSet are listed, including
        // those whose references all resolved to null.
        Set<Long> idsSet = solutionCartridge.keySet();
        List<Long> idsList = new ArrayList<Long>(idsSet);
        return Collections.unmodifiableList(idsList);
    }

    /**
     * Returns the list of composite cartridges which use specified cartridge
     * as their constituent cartridge.
     *
     * @param cartridgeId
     *            id of referenced cartridge
     * @return list of composite cartridges containing specified cartridge
     */
    public List<Long> getCompositeCartridges(final Long cartridgeId) {
        // An unknown id yields an empty list, never null; the list is a copy, so later loads do
        // not change it.
        final Set<Long> cartridgeIds = compCartridge.get(cartridgeId);
        final List<Long> list = new ArrayList<Long>();
        if (cartridgeIds != null) {
            list.addAll(cartridgeIds);
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Returns the list of referenced cartridges for composite cartridge.
     *
     * @param cartridgeId
     *            id of composite (solution) cartridge
     * @return list of referenced cartridges
     */
    public List<Long> getReferencedCartridges(final Long cartridgeId) {
        final Set<Long> cartridgeIds = solutionCartridge.get(cartridgeId);
        final List<Long> list = new ArrayList<Long>();
        if (cartridgeIds != null) {
            list.addAll(cartridgeIds);
        }
        return Collections.unmodifiableList(list);
    }
}
