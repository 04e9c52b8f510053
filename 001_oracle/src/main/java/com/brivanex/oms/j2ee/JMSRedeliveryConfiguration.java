/*
 * Holds the redelivery settings for one JMS destination: its JNDI name, the error destination's
 * JNDI name, a redelivery limit and a redelivery delay. All fields are final and set only by the
 * constructor, so an instance cannot change once built.
 */
package com.brivanex.oms.j2ee;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class JMSRedeliveryConfiguration {

    private final String destinationJndiName;
    private final String errorDestinationJndiName;
    private final int redeliveryLimit;
    private final long redeliveryDelay;

    public JMSRedeliveryConfiguration(String destinationJndiName, String errorDestinationJndiName, int redeliveryLimit, long redeliveryDelay) {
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
        // Builds the text by reflection over the fields, so any field added later shows up without
        // editing this method.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
