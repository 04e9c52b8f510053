/*
 * Finds the script that a script plugin runs and returns it as a Resource, caching it on the
 * provider for later calls. The location comes from the implementation's script URL, its file URL,
 * or one of three configuration entries, tried in that order. The chosen name is resolved through
 * the system catalog URI resolver and checked for existence. Any failure to find or resolve a
 * location surfaces as IllegalArgumentException.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.util.io.FileObjectResource;
import com.brivanex.oms.util.io.Resource;

import java.io.IOException;

import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class AutomatorScriptResourceProvider implements ScriptResourceProvider {

    private static final Log LOG = LogFactory.getLog(AutomatorScriptResourceProvider.class);
    private Resource resource;

    public Resource getScriptResource(AbstractScriptPluginImplementation scriptImpl, AutomationContext context)
        throws IOException {
        // The cached resource is reused only while it still exists; otherwise the location is
        // worked out and resolved again.
        if (resource != null && resource.exists()) {
            return resource;
        }

        final String resourceName;
        if (scriptImpl.getScriptURL() != null) {
            resourceName = scriptImpl.getScriptURL().toString();
        } else if (scriptImpl.getFileUrl() != null) {
            resourceName = scriptImpl.getFileUrl().toString();
        } else if (scriptImpl.hasConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:resource")) {
            String cfgResource = scriptImpl.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:resource");
            if (cfgResource.startsWith(
                    ModelResourceEntityProvider.getResourceFolderName() + "/")) {
                resourceName = ModelResourceEntityProvider.getModelRootUri() +
                    context.getNamespace() + "/" + context.getVersion() +
                    "/" + cfgResource;
            } else {
                resourceName = "cp:" + cfgResource;
            }
        } else if (scriptImpl.hasConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:url")) {
            resourceName = scriptImpl.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:url");
        } else if (scriptImpl.hasConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:file")) {
            resourceName = scriptImpl.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:file");
        } else {
            // Thrown when none of the five sources gives a location.
            throw new IllegalArgumentException("No Script resource location specified.");
        }

        try {
            FileObject resourceFileObject =
                CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUriAsFileObject(resourceName);
            // The resource is cached before the existence check. A missing resource still fails
            // the check at the top of the next call, so it is resolved again.
            resource = new FileObjectResource(resourceFileObject);
            if (!resource.exists()) {
                // The message names the resolved URI only when resolution changed the name,
                // showing where the lookup actually went.
                if (resourceName.equals(resourceFileObject.getName().getURI())) {
                    throw new IllegalArgumentException("Script resource [" + resourceName + "] does not exist.");
                } else {
                    throw new IllegalArgumentException("Script resource [" + resourceName + "], resolved to [" +
                        resourceFileObject.getName().getURI() + "] but nothing exists at that location.");
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(SystemUtils.LINE_SEPARATOR + "script " + SystemUtils.LINE_SEPARATOR + resourceName +
                    SystemUtils.LINE_SEPARATOR + "resolved to " + SystemUtils.LINE_SEPARATOR +
                    resourceFileObject.getName().getURI());
            }
            return resource;
        } catch (FileSystemException e) {
            // Resolver failures are rethrown as IllegalArgumentException with the original
            // exception as the cause, the same type as the other error paths.
            throw new IllegalArgumentException("Script resource [" + resourceName + "] is invalid. " + e.getMessage(),
                e);
        }
    }
}
