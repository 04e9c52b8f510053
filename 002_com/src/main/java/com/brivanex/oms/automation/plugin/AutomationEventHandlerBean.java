package com.brivanex.oms.automation.plugin;

import com.brivanex.oms.security.Controller;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJB;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;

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

    @EJB(lookup = "java:global/oms/osm-core-ejbs/ControllerBean!oracle.communications.ordermanagement.security.ControllerLocal")
    private ControllerLocal controller;
    @Resource
    private MessageDrivenContext ctx;

    /**
     * Lets the container release the naming context, the automators and the external-reply
     * dispatcher that this bean holds.
     */
    @Override
    @PreDestroy
    public void ejbRemove() {
        super.ejbRemove();
    }

    @Override
    protected Controller getController() {
        return controller;
    }

    @Override
    protected MessageDrivenContext getMessageDrivenContext() {
        return ctx;
    }
}
