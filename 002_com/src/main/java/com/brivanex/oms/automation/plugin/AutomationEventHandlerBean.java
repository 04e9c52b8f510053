package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.j2ee.EJBTransactionContext;
import com.brivanex.oms.j2ee.TransactionHelper;
import com.brivanex.oms.security.Controller;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;

import oracle.communications.ordermanagement.security.ControllerLocal;

/**
 * Message-driven bean on the internal events queue: it receives the task, notification and
 * order events that the event dispatcher publishes and runs the automators registered for them
 * through AutomationEventHandlerImpl.
 */
@MessageDriven(mappedName = "mslv/oms/oms1/internal/jms/events",
    activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
    })
public class AutomationEventHandlerBean extends AutomationEventHandlerImpl {

    // The global name must match the deployed application, module and bean of ControllerBean, or
    // injection fails at deployment.
    @EJB(lookup = "java:global/oms/osm-core-ejbs/ControllerBean!oracle.communications.ordermanagement.security.ControllerLocal")
    private ControllerLocal controller;
    @Resource
    private MessageDrivenContext ctx;

    /**
     * Handles the message in the container's transaction, with a context bound over it unless the
     * thread has one, as the session beans do, so that the orders the message touches are held
     * for that transaction.
     */
    @Override
    public void onMessage(Message message) {
        // The context is created and cleared as in the session beans. A context the thread already
        // had is left in place.
        boolean newTransaction = EJBTransactionContext.bind(ctx);
        try {
            // Exceptions from the base handling still propagate, after the context is cleared.
            super.onMessage(message);
        } finally {
            if (newTransaction) {
                TransactionHelper.getTransactionHelper().clearTransactionContext(false);
            }
        }
    }

    /**
     * Lets the container release the naming context, the automators and the external-reply
     * dispatcher that this bean holds.
     */
    @Override
    @PreDestroy
    public void ejbRemove() {
        super.ejbRemove();
    }

    // Injection fills this subclass's fields. These overrides hand the controller and context to
    // the base class.
    @Override
    protected Controller getController() {
        return controller;
    }

    @Override
    protected MessageDrivenContext getMessageDrivenContext() {
        return ctx;
    }
}
