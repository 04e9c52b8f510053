/*
 * Holds the settings for one JMS destination as five plain strings (JNDI name, destination type,
 * provider URL, initial context factory and connection factory), filled through one of three
 * constructors or the setters and read back through matching getters. No value is checked, and any
 * field never set stays null.
 */
package oracle.communications.ordermanagement.automation.deploy;

public class JMSDestination
{
    private String jndiName;
    private String destinationType;
    private String providerUrl;
    private String initCtxFactory;
    private String connFactory;

    /**
     * Every field stays null until a setter assigns it.
     */
    public JMSDestination() {

    }

    /**
     * Only the name and type are set, so the provider URL and both factories stay null.
     */
    public JMSDestination(String name, String type){
        jndiName = name;
        destinationType = type;
    }

    public JMSDestination(String name, String type, String url,
                                String ctxFactory, String connFactory) {
        jndiName = name;
        destinationType = type;
        providerUrl = url;
        initCtxFactory = ctxFactory;
        // The field needs this. because the parameter has the same name and would otherwise hide
        // it.
        this.connFactory = connFactory;
    }

    public void setJNDIName(String name){
        jndiName = name;
    }

    public String getJNDIName(){
        return jndiName;
    }

    public void setDestinationType(String type){
        destinationType = type;
    }

    public String getDestinationType(){
        return destinationType;
    }


    public void setProviderUrl(String url) {
        providerUrl = url;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public void setInitContextFactory(String initFactory) {
        initCtxFactory = initFactory;
    }

    public String getInitContextFactory() {
        return initCtxFactory;
    }

    public void setConnFactory(String factory) {
        connFactory = factory;
    }

    public String getConnFactory() {
        return connFactory;
    }
}
