/*
 * Wraps a naming context so that a fixed set of plug-in settings can be looked up as plain names.
 * The constructor reads the plug-in definition once into a Properties table. Lookup by String or
 * Name checks that table first and only then asks the wrapped context, so a setting shadows any
 * binding of the same name. Every other operation, including lookupLink, list and getEnvironment,
 * goes straight to the wrapped context and never sees the table, and close leaves that context
 * open.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.metasolv.oms.automationMap.x2001.x11.x23.AutomationPlugIn;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Environment context of an automator that runs inside the core application rather than in its
 * own plug-in EAR. It answers the configuration names that the deploy tools would write as
 * env-entries of the automator bean (runAs, pluginJndiName, failTaskOnException and the
 * implement-... entries built from the plug-in's implement element) from the plug-in definition,
 * and hands every other name and operation to the naming context.
 */
public class AutomatorConfigContext implements Context {

    private final Context namingContext;
    private final AutomationPlugIn automationPlugin;
    /**
     * Filled only in the constructor and never changed afterwards; every value is a String, so
     * lookup returns a String for any of these keys.
     */
    private final Properties config = new Properties();

    public AutomatorConfigContext(InitialContext namingContext, AutomationPlugIn automationPlugin) {
        this.namingContext = namingContext;
        this.automationPlugin = automationPlugin;
        // A setting that is null is left out, so a lookup of its name falls through to the wrapped
        // context instead of returning null.
        if (automationPlugin.getRunAs() != null) {
            config.setProperty("runAs", automationPlugin.getRunAs());
        }
        if (automationPlugin.getPluginJndiName() != null) {
            config.setProperty("pluginJndiName", automationPlugin.getPluginJndiName());
        }
        // Written only when the element is present in the definition, and stored as the text
        // "true" or "false".
        if (automationPlugin.isSetFailTaskOnException()) {
            config.setProperty("failTaskOnException", Boolean.toString(automationPlugin.getFailTaskOnException()));
        }
        if (automationPlugin.getImplement() != null) {
            Node implement = automationPlugin.getImplement().getDomNode();
            // The namespace of the implement element itself; when it is null, the second key set
            // below gets no prefix on implement.
            String ns = implement.getNamespaceURI();
            for (Node child = implement.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Only element children give entries; text, comments and other nodes between them
                // are skipped.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // Both the plain and the namespaced keys, as the deploy tools write them.
                    addImplementEntries(false, "implement", (Element) child);
                    // Example: with implement in namespace urn:x and a child a holding a leaf b
                    // with text v, both also in urn:x, the plain call writes implement-a-b and
                    // this call writes urn:x:implement-urn:x:a-urn:x:b, each with the value v.
                    // Without any namespaces, both calls write the same keys.
                    addImplementEntries(true, (ns != null ? ns + ":" : "") + "implement", (Element) child);
                }
            }
        }
    }

    public AutomationPlugIn getAutomationPlugin() {
        return automationPlugin;
    }

    /**
     * Adds one entry per leaf element, keyed by the element path from implement joined with '-'.
     */
    private void addImplementEntries(boolean nsAware, String parentPath, Element elem) {
        // Each level appends '-' and then the element's name, so the path grows from implement
        // down to the leaf.
        StringBuilder path = new StringBuilder(parentPath).append("-");
        if (nsAware && elem.getNamespaceURI() != null) {
            path.append(elem.getNamespaceURI()).append(":");
        }
        // getLocalName is null for elements made without namespace support, so the node name is
        // used then.
        path.append(elem.getLocalName() != null ? elem.getLocalName() : elem.getNodeName());

        boolean leaf = true;
        // Only element children count here: an element that holds just text is a leaf. An element
        // with element children gets no entry of its own, and its direct text is dropped.
        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                leaf = false;
                addImplementEntries(nsAware, path.toString(), (Element) child);
            }
        }
        if (leaf) {
            // Sibling leaves with the same name give the same key, so the later one overwrites the
            // earlier.
            config.setProperty(path.toString(), XMLHelper.getText(elem));
        }
    }

    @Override
    public Object lookup(String name) throws NamingException {
        // Names are matched as whole strings, so a longer name that merely ends in runAs is not
        // answered from the table.
        if (config.containsKey(name)) {
            return config.getProperty(name);
        }
        return namingContext.lookup(name);
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        // The Name is turned into its string form, so it passes the same table check as a String
        // lookup.
        return lookup(name.toString());
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        // Bindings go to the wrapped context only; a name that is also a key of the table still
        // looks up the table's value.
        namingContext.bind(name, obj);
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        namingContext.bind(name, obj);
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        namingContext.rebind(name, obj);
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        namingContext.rebind(name, obj);
    }

    @Override
    public void unbind(Name name) throws NamingException {
        namingContext.unbind(name);
    }

    @Override
    public void unbind(String name) throws NamingException {
        namingContext.unbind(name);
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        namingContext.rename(oldName, newName);
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        namingContext.rename(oldName, newName);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        // Listings come from the wrapped context and include none of the table's names.
        return namingContext.list(name);
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        return namingContext.list(name);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        return namingContext.listBindings(name);
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        return namingContext.listBindings(name);
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        namingContext.destroySubcontext(name);
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        namingContext.destroySubcontext(name);
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        return namingContext.createSubcontext(name);
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        return namingContext.createSubcontext(name);
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        // Unlike lookup, lookupLink skips the table, so for a setting's name it can answer
        // differently from lookup.
        return namingContext.lookupLink(name);
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        return namingContext.lookupLink(name);
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        return namingContext.getNameParser(name);
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        return namingContext.getNameParser(name);
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        return namingContext.composeName(name, prefix);
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        return namingContext.composeName(name, prefix);
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return namingContext.addToEnvironment(propName, propVal);
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        return namingContext.removeFromEnvironment(propName);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() throws NamingException {
        return namingContext.getEnvironment();
    }

    /**
     * The naming context belongs to the caller and is left open.
     */
    @Override
    public void close() throws NamingException {
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        return namingContext.getNameInNamespace();
    }
}
