/*
 * Locates the script an automation plugin should run and keeps the resolved resource for reuse.
 * The location comes from the first source present, in this order: the implementation's script
 * URL, its file URL, then the resource, URL and file configuration entries. A config resource is
 * turned into either a model path or a classpath name. The name is resolved through the system
 * catalog URI resolver into a file object. A missing target or a malformed name is reported as
 * IllegalArgumentException.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.automation.AutomationContext;
import com.brivanex.oms.util.io.FileObjectResource;
import com.brivanex.oms.util.io.Resource;

import java.io.IOException;
import java.net.MalformedURLException;

import oracle.communications.ordermanagement.model.base.ModelResourceEntityProvider;
import oracle.communications.ordermanagement.rule.CatalogModuleUriResolver;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.FileObject;

public class AutomatorScriptResourceProvider implements ScriptResourceProvider {

    private static final Log LOG = LogFactory.getLog(AutomatorScriptResourceProvider.class);

    /**
     * The last resolved resource, reused while it still exists and otherwise resolved again on the
     * next call. It is assigned before the existence check, so it can hold a missing resource.
     */
    private Resource resource;

    public AutomatorScriptResourceProvider() {
    }

    @Override
    public Resource getScriptResource(AbstractScriptPluginImplementation scriptPluginImplementation, AutomationContext automationContext) throws IOException {

        // A cached resource is returned without consulting the implementation again, so a changed
        // script location is only picked up once the old resource stops existing.
        if (resource != null && resource.exists()) {
            return resource;
        }

        String resourceName;
        if (scriptPluginImplementation.getScriptURL() != null) {
            resourceName = scriptPluginImplementation.getScriptURL().toString();
        } else if (scriptPluginImplementation.getFileUrl() != null) {
            resourceName = scriptPluginImplementation.getFileUrl().toString();
        } else if (scriptPluginImplementation.hasConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:resource")) {
            // Try the configured script resource.
            String cfgResource = scriptPluginImplementation.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:resource");
            
            // A value starting with the model resource folder name and a slash is a cartridge
            // resource; it is placed under the model root, then the context's namespace and
            // version. Any other value is treated as a classpath entry, e.g. 'scripts/run.xml'
            // becomes 'cp:scripts/run.xml'.
            if (cfgResource.startsWith(ModelResourceEntityProvider.getResourceFolderName() + "/")) {
                // Referencing a CAR resource
                resourceName = ModelResourceEntityProvider.getModelRootUri()
                        + automationContext.getNamespace() + "/" 
                        + automationContext.getVersion() + "/" + cfgResource;
            } else {
                resourceName = "cp:" + cfgResource;
            }
        } else if (scriptPluginImplementation.hasConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:url")) {
            // Try the configured script URL.
            resourceName = scriptPluginImplementation.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:url");
        } else if (scriptPluginImplementation.hasConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:file")) {
            // Try the configured script file.
            resourceName = scriptPluginImplementation.getConfig("http://www.metasolv.com/OMS/AutomationMap/2001/11/23:implement-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:script-http://www.metasolv.com/OMS/AutomationMap/2001/11/23:file");
        } else {
            // Reached only when the implementation has neither URL and none of the three script
            // config entries is present.
            throw new IllegalArgumentException("No Script resource location specified.");
        }

        try {
            FileObject resourceFileObject = CatalogModuleUriResolver.getSystemCatalogUriResolver().safeResolveUriAsFileObject(resourceName);
            resource = new FileObjectResource(resourceFileObject);
            if (!resource.exists()) {
                // The message names the resolved URI only when resolution changed the name, so the
                // log shows where the lookup actually went.
                if (resourceName.equals(resourceFileObject.getName().getURI())){
                    throw new IllegalArgumentException("Script resource [" + resourceName + "] does not exist.");
                } else {
                    throw new IllegalArgumentException("Script resource [" + resourceName + "], resolved to [" 
                                + resourceFileObject.getName().getURI() + "] but nothing exists at that location.");
                }
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(SystemUtils.LINE_SEPARATOR + "script " + SystemUtils.LINE_SEPARATOR + resourceName + SystemUtils.LINE_SEPARATOR + "resolved to " + SystemUtils.LINE_SEPARATOR + resourceFileObject.getName().getURI());
            }
        } catch (MalformedURLException mfExp) {
            // A malformed name is rethrown as IllegalArgumentException with the original as cause,
            // matching the other failures here.
            throw new IllegalArgumentException("Script resource [" + resourceName + "] is invalid. " + mfExp.getMessage(), mfExp);
        }

        return resource;
    }

}
