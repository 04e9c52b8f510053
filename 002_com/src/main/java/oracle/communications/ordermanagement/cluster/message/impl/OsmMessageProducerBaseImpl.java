/*
 * Base producer that creates a fresh JNDI InitialContext per call and obtains or releases
 * JMSHelper instances by destination name, passing the time this producer was created; subclasses
 * provide the server name.
 */
package oracle.communications.ordermanagement.cluster.message.impl;

import com.brivanex.oms.view.rule.helper.JMSHelper;

import java.util.Date;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.cluster.message.OsmMessageProducer;

public abstract class OsmMessageProducerBaseImpl implements OsmMessageProducer {

    /**
     * Fixed at construction, in epoch milliseconds.
     */
    private final long creationTime = new Date().getTime();

    @Override
    public InitialContext getContext() throws NamingException {
        return new InitialContext();
    }

    @Override
    public JMSHelper getJMSHelper(final String destinationJNDIName) {
        return JMSHelper.instance(destinationJNDIName, creationTime);
    }

    @Override
    public void releaseJMSHelper(final String destinationJNDIName) {
        JMSHelper.clearInstance(destinationJNDIName);
    }

}
