/*
 * Callback contract: one method takes batched event and thread records, the other handles a
 * timeout; both return an int.
 */
package com.brivanex.oms.poller;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.handler.transition.JMSThreadSQLData;

import java.util.Collection;

public interface PollerListener {

    int processEvents(Collection<JMSEventSQLData> jmsEvents, Collection<JMSThreadSQLData> jmsThreads) throws OMSException;

    int processTimeout() throws OMSException;

}
