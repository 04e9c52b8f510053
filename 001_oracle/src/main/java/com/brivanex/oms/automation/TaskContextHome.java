package com.brivanex.oms.automation;

import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.security.OMSSession;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * TaskContextHome home interface for Home invocations.
 */
public interface TaskContextHome extends EJBHome {


    /**
     * Creates a TaskContext (remote) object.
     *
     * @param orderId Order ID.
     * @param viewId View ID.
     * @param taskName Task name.
     * @param taskHistoryId Task history ID.
     * @param accept Accept flag.
     * @param session Automation session.
     * @param automationId Automation identifier for this automation.
     * @param user OMS user ID.
     * @param cartridgeId Cartridge ID.
     * @param dataFormatFactory XML data format factory.
     * @return New Task context.
     * @throws CreateException CreateException.
     * @throws RemoteException RemoteException.
     */
    TaskContext create(long orderId, long viewId, String taskName, long taskHistoryId, boolean accept,
            OMSSession session, long automationId, String user, long cartridgeId,
            	XMLDataFormatFactory dataFormatFactory)
        throws CreateException, RemoteException;

}
