/*
 * Resolves XQuery module imports for Saxon through XML catalogs, building on CatalogUriResolver.
 * Saxon calls resolve with the location hints of an import, and the inherited
 * resolveAsStreamSource resolves each hint against the base URI. A static, process-wide instance
 * made with no catalog URI can be read or replaced through the static accessors.
 */
package oracle.communications.ordermanagement.rule;

import java.util.Collection;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.lib.ModuleURIResolver;
import net.sf.saxon.trans.XPathException;

import oracle.communications.ordermanagement.util.net.CatalogUriResolver;

import org.apache.commons.vfs2.FileSystemManager;
import org.apache.xml.resolver.CatalogEntry;

public class CatalogModuleUriResolver extends CatalogUriResolver implements ModuleURIResolver
{
    private static final long serialVersionUID = -2752892298642053664L;
    /**
     * The cast picks the String constructor. A bare null would match both single-argument
     * constructors and would not compile.
     */
    private static CatalogModuleUriResolver systemCatalogModuleUriResolver =
        new CatalogModuleUriResolver((String)null);
    
    public CatalogModuleUriResolver(String catalogUri)
    {
        super(catalogUri);
    }

    public CatalogModuleUriResolver(String catalogUri, FileSystemManager fileSystemManager)
    {
        super(catalogUri, fileSystemManager);
    }

	public CatalogModuleUriResolver(Collection<String> catalogUris)
    {
        // The cast selects the two-collection constructor rather than the one that takes a
        // FileSystemManager.
        this(catalogUris, (Collection<CatalogEntry>)null);
    }

    public CatalogModuleUriResolver(Collection<String> catalogUris, FileSystemManager fileSystemManager)
    {
        this(catalogUris, null, fileSystemManager);
    }

    public CatalogModuleUriResolver(Collection<String> catalogUris, Collection<CatalogEntry> catalogEntries, FileSystemManager fileSystemManager)
    {
        super(catalogUris, catalogEntries, fileSystemManager);
    }

    public CatalogModuleUriResolver(Collection<String> catalogUris, Collection<CatalogEntry> catalogEntries)
    {
        super(catalogUris, catalogEntries);
    }

    @Override
    public StreamSource[] resolve(String moduleUri, String baseUri, String[] locationHints) throws XPathException
    {
        // The result holds one source per hint, in hint order, and is empty when there are no
        // hints. The first hint that fails to resolve ends the loop, and its TransformerException
        // is rethrown as an XPathException with the same message.
        StreamSource[] resolvedStreams = new StreamSource[locationHints.length];
        int counter = 0;
        while(counter < locationHints.length)
        {
            try
            {
                resolvedStreams[counter] = resolveAsStreamSource(locationHints[counter], baseUri);
                ++counter;
            }
            catch (TransformerException e)
            {
                throw new XPathException(e.getMessage(), e);
            }
        }
        return resolvedStreams;
    }
    
    /**
     * Set an alternative system-wide module resolver.
     * @param systemModuleCatalogUriResolver the system-wide module resolver
     */
    public static void setSystemCatalogUriResolver(CatalogModuleUriResolver systemModuleCatalogUriResolver)
    {
        // Replaces the shared instance for every later caller of getSystemCatalogUriResolver.
        systemCatalogModuleUriResolver = systemModuleCatalogUriResolver;
    }
    
    /**
     * Get the system-wide module resolver
     * @return The system-wide module resolver
     */
    public static CatalogModuleUriResolver getSystemCatalogUriResolver()
    {
        return systemCatalogModuleUriResolver;
    }
}
