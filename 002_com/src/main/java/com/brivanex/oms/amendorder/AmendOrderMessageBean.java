package com.brivanex.oms.amendorder;

import com.brivanex.oms.handler.cancelorder.CancelOrderHandlerEJB;
import com.brivanex.oms.handler.resumeorder.ResumeOrderHandlerEJB;
import com.brivanex.oms.handler.updateorder.UpdateOrderHandlerEJB;
import com.brivanex.oms.handler.util.OrderEventHelper;
import com.brivanex.oms.j2ee.EJBTransactionContext;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.view.rule.helper.JMSHelper;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJBException;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message-driven bean on the order updates queue: it receives the start-compensation messages
 * (AmendOrderMessage, start_compensation_event) that AmendHelper.sendOrderStartCompensationEvent
 * sends, and starts the order's compensation by its type: an amendment (A) with
 * AmendHelper.compensateOrder, a cancellation (C) with startCancellingOrder and a fallout (F)
 * with startFallout, as the message's user, in the container's transaction.
 */
@MessageDriven(mappedName = AmendHelper.ORDER_AMENDMENT_EVENT_JMS_DESTINATION,
    activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
    })
public class AmendOrderMessageBean implements MessageListener {

    private static final Log log = LogFactory.getLog(AmendOrderMessageBean.class);

    @Resource
    private MessageDrivenContext ctx;

    /**
     * Starts the compensation that the message names, with a context bound over the container's
     * transaction unless the thread has one, as the session beans do. A failure rolls the
     * transaction back, and the message is delivered again.
     */
    @Override
    public void onMessage(Message message) {
        // bind returns true only when it created the context. Only then is the context cleared in
        // the finally block, so a context the thread already had stays in place.
        boolean newTransaction = EJBTransactionContext.bind(ctx);
        // Declared before the try so the catch can tell an unreadable message from a known order.
        AmendOrderMessage amendment = null;
        try {
            // A message that is not an ObjectMessage holding an AmendOrderMessage throws
            // ClassCastException. It ends in the EJBException below and is delivered again.
            amendment = (AmendOrderMessage) ((ObjectMessage) message).getObject();
            if (log.isDebugEnabled()) {
                log.debug("Starting compensation " + amendment.getCompensationType() + " of order[" + amendment.getOrderID() + "]");
            }
            MetaData metaData = MetaDataManager.getMetaData();
            XMLDataFormatFactory factory = XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory();
            JMSHelper jmsHelper = JMSHelper.instance(AmendHelper.ORDER_AMENDMENT_EVENT_JMS_DESTINATION);
            // A compensation type without a case does nothing, and the message is consumed. A null
            // type throws and is redelivered.
            switch (amendment.getCompensationType()) {
            case AMEND:
                // New handler instances are created for every message.
                AmendHelper.compensateOrder(metaData, amendment.getOrderID(), amendment.getAmendmentOrderID(),
                        amendment.getAmendmentCreationHistID(), amendment.getCompensationID(), factory, amendment.getUserName(),
                        new UpdateOrderHandlerEJB(), new ResumeOrderHandlerEJB(), jmsHelper, OrderEventHelper.instance());
                break;
            case CANCEL:
                AmendHelper.startCancellingOrder(metaData, amendment.getOrderID(), factory, amendment.getUserName(),
                        new CancelOrderHandlerEJB(), jmsHelper, OrderEventHelper.instance());
                break;
            case FALLOUT:
                AmendHelper.startFallout(metaData, amendment.getOrderID(), amendment.getCompensationID(), factory,
                        new ResumeOrderHandlerEJB(), jmsHelper, OrderEventHelper.instance());
                break;
            }
        } catch (Exception x) {
            // The EJBException makes the container roll back. The text names the order and
            // compensation once the message was read.
            throw new EJBException("Cannot start the compensation of " + (amendment == null ? "a message" : "order["
                    + amendment.getOrderID() + "] compensation[" + amendment.getCompensationID() + "]"), x);
        } finally {
            if (newTransaction) {
                TransactionHelper.getTransactionHelper().clearTransactionContext(false);
            }
        }
    }
}
