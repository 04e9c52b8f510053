package oracle.communications.ordermanagement.cluster.message;

import com.brivanex.oms.OMSException;

import java.rmi.RemoteException;

/**
 * This handler forwards requests for local processing on the correct server of a cluster.
 *
 */
public interface RemoteMessageHandler{
	/**
	 * Sends the request to the server that owns its order, addressed by the given destination
	 * name.
	 */
	public void processRemoteRequest(final ClusterRequestContext cctx, String destinationJNDIName)
			throws OMSException, RemoteException;
}
