package oracle.communications.ordermanagement.eventengine;

import com.brivanex.oms.OMSException;

import java.util.Collection;

import com.brivanex.oms.handler.transition.JMSEventSQLData;
import com.brivanex.oms.handler.transition.JMSThreadSQLData;

/**
 * Provides methods for listening to poller events.
 */
public interface PollerListener {

	/**
	 * Process automation events.
	 * 
	 * @return PollerResult specific to automation events.
	 * @throws OMSException
	 *             if automation listener throws an exception
	 */
	public PollerResult processAutomationEvents() throws OMSException;

	/**
	 * Fail automation events.
	 * 
	 * @return PollerResult specific to automation events.
	 * @throws OMSException
	 *             if listener throws an exception
	 */
	public PollerResult failAutomationEvents() throws OMSException;

	/**
	 * Process task assignment events.
	 * 
	 * @return PollerResult specific to task assignment events
	 * 
	 * @throws OMSException
	 *             if listener throws an exception
	 */
	public PollerResult processTaskAssignmentEvents() throws OMSException;

	/**
	 * Process grace period events.
	 * 
	 * @return PollerResult specific to grace period events.
	 * 
	 * @throws OMSException
	 *             if listener throws an exception
	 */
	public PollerResult processGracePeriodEvents() throws OMSException;

	/**
	 * Process pending state events.
	 * 
	 * @return PollerResult specific to pending state events
	 * @throws OMSException
	 *             if listener throws an exception
	 */
	public PollerResult processPendingStateEvents() throws OMSException;

	/**
	 * Process retrieved events.
	 * 
	 * @param automationEvents
	 *            The collection of automation events retrieved.
	 * @param threadEvents
	 *            The collection of thread events retrieved
	 * @return The number of entities processed by the poller
	 * @throws OMSException
	 *             if listener throws an exception processing events.
	 */
	public int processEvents(Collection<JMSEventSQLData> automationEvents,
			Collection<JMSThreadSQLData> threadEvents) throws OMSException;
}
