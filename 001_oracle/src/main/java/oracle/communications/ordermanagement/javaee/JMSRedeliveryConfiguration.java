/*
 * Immutable holder for the redelivery settings of one JMS destination: its JNDI name, the JNDI
 * name of its error destination, a redelivery limit and a redelivery delay. Values are set once in
 * the constructor and only read afterwards.
 */
package oracle.communications.ordermanagement.javaee;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Redelivery configuration. Configuration values of <code>this</code> object correspond to the values of a deployed JMS
 * destination.
 * 
 */
public class JMSRedeliveryConfiguration {

    private final String destinationJndiName;

    private final String errorDestinationJndiName;

    private final int redeliveryLimit;

    private final long redeliveryDelay;

    /**
     * Stores the arguments as given and checks none of them, so null names or negative numbers
     * pass through unchanged.
     */
    public JMSRedeliveryConfiguration(final String destinationJndiName, final String errorDestinationJndiName, final int redeliveryLimit, final long redeliveryDelay) {
        this.destinationJndiName = destinationJndiName;
        this.errorDestinationJndiName = errorDestinationJndiName;
        this.redeliveryLimit = redeliveryLimit;
        this.redeliveryDelay = redeliveryDelay;
    }

    public String getDestinationJndiName() {
        return destinationJndiName;
    }

    public String getErrorDestinationJndiName() {
        return errorDestinationJndiName;
    }

    public int getRedeliveryLimit() {
        return redeliveryLimit;
    }

    public long getRedeliveryDelay() {
        return redeliveryDelay;
    }

    @Override
    public String toString() {
        // Lists every field by reflection in the short-prefix style, so a newly added field shows
        // up in the output without any change here.
        return new ReflectionToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).toString();
    }

}
