/*
 * Builds, per dedicated solution cartridge, a list of XML catalog URIs. Each list holds the
 * configured system catalog URIs followed by the XML files found under each resource's core
 * folder. The rebuilt map replaces the previous one in a single assignment, and the optional
 * listener is told afterwards. Lookups for a solution without an entry fall back to the -1L entry,
 * and then to an empty collection.
 */
package com.brivanex.oms.model.base;

import com.oracle.xmlns.communications.ordermanagement.model.ModelResourceType;
import com.oracle.xmlns.communications.ordermanagement.model.XmlCatalogDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.context.AbstractSolutionResourceSorter;
import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.util.net.vfs.ExtensionFileFilter;
import oracle.communications.ordermanagement.util.net.vfs.VfsUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.xmlbeans.XmlObject;

class XmlCatalogEntityProvider extends ModelResourceEntityProvider {
	public static final String XML_TYPE = "xmlCatalog";

    /**
     * Keyed by solution cartridge id. Each load replaces the whole map instead of editing it, so a
     * failed rebuild leaves the previous map in place.
     */
    private Map<Long, Collection<String>> allSolutionXmlCatalogUris = new HashMap<Long, Collection<String>>();

	/**
	 * Semicolon-separated URIs. They are read when indexing runs, so they must be set before
	 * resources finish loading to be included.
	 */
	private String systemCatalogUris = "";

    /**
     * May be null, in which case loading finishes without notification.
     */
    final XmlCatalogEntityListener listener;

	public XmlCatalogEntityProvider() {
		this(null);
    }

    public XmlCatalogEntityProvider(XmlCatalogEntityListener listener) {
        super(XML_TYPE);
        this.listener = listener;
    }

    @Override
	protected ModelResourceType toModelResourceType(final XmlObject xmlObject) {
		return ((XmlCatalogDocument)xmlObject).getXmlCatalog();
	}

	@Override
	protected void doAfterAllResourcesLoaded(
			Map<ModelResourceType, FileObject> resources) {
        // Indexing runs before the listener is called, so the listener sees the new URIs.
        XmlCatalogEntityIndexer indexer = new XmlCatalogEntityIndexer();
        indexer.sort(resources);
        if (listener != null) {
            listener.onLoaded();
        }
	}

	public void setSystemCatalogUris(final String systemCatalogUris) {
		this.systemCatalogUris = systemCatalogUris;
	}

	public Collection<String> getAllXmlCatalogUris() {
        // The -1L entry serves as the default catalog list.
        final Collection<String> xmlCatalogUris = allSolutionXmlCatalogUris.get(-1L);
        final Collection<String> empty = Collections.emptyList();
		return Collections.unmodifiableCollection(xmlCatalogUris == null ? empty : xmlCatalogUris);
	}

    public Collection<String> getAllXmlCatalogUris(final Long solutionCartridgeId) {
        final Collection<String> xmlCatalogUris = allSolutionXmlCatalogUris.get(solutionCartridgeId);
        // For example, if solution 7 was skipped as non-dedicated, it has no entry, and the call
        // returns the -1L list or an empty one.
        return xmlCatalogUris == null ? getAllXmlCatalogUris() : Collections.unmodifiableCollection(xmlCatalogUris);
    }

    public Map<Long, Collection<String>> getAllSolutionsXmlCatalogUris() {
        // The view wraps the map current at call time. A later reload assigns a new map, so a view
        // taken earlier keeps showing the old contents.
        return Collections.unmodifiableMap(allSolutionXmlCatalogUris);
    }

	public static void getUrisForXmlChildren(final FileObject file,
			final Collection<String> uris) throws FileSystemException {
		// Adds to the caller's collection rather than replacing it, so URIs from several resources
		// accumulate in one list.
		VfsUtils.findFileUris(file, ExtensionFileFilter.XML_FILES_SELECTOR, uris);
	}

    class XmlCatalogEntityIndexer extends AbstractSolutionResourceSorter<ModelResourceType, FileObject> {
        public XmlCatalogEntityIndexer() {
            super(":CARTRIDGE_ID");
        }

        @Override
        protected void processSortedResources(Map<ModelResourceType, FileObject> xmlObjectMap, Map<Long, Collection<FileObject>> solutionCartResources, Map<Long, Boolean> dedicatedPool) {
            // For example, "a.xml;b.xml" gives two entries. StringUtils.split treats adjacent
            // separators as one, so "a.xml;;b.xml" also gives two. A blank value adds none.
            String[] catalogs = StringUtils.isNotBlank(systemCatalogUris) ? StringUtils.split(systemCatalogUris, ";") : null;
            Map<Long, Collection<String>> newSolutionXmlCatalogUris = new HashMap<Long, Collection<String>>();
            for (Long solutionCartId : solutionCartResources.keySet()) {
                Boolean dedicated = dedicatedPool.get(solutionCartId);
                // Skipped solutions get no entry, so their lookups fall back to the -1L list.
                if (!dedicated) {
                    continue;
                }
                Collection<String> solutionXmlCatalogUris = new ArrayList<String>();
                Collection<FileObject> solutionRes = solutionCartResources.get(solutionCartId);
                if (catalogs != null) {
                    // System catalog URIs come first in each solution's list, ahead of the
                    // solution's own files.
                    solutionXmlCatalogUris.addAll(Arrays.asList(catalogs));
                }

                for (FileObject resourceFile : solutionRes) {
                    try {
                        // Only XML files under each resource's layered core folder are collected.
                        // A file system error aborts the whole rebuild before the assignment
                        // below.
                        getUrisForXmlChildren(VfsUtils.getLayeredFileContents(resourceFile).resolveFile("core"), solutionXmlCatalogUris);
                    } catch (FileSystemException e) {
                        throw new RuntimeException(e.getMessage(), e);
                    }
                }
            
                newSolutionXmlCatalogUris.put(solutionCartId, solutionXmlCatalogUris);
            }
            // The rebuilt map replaces the old one in a single assignment once every solution has
            // been processed.
            allSolutionXmlCatalogUris = newSolutionXmlCatalogUris;

        }
    }
}
