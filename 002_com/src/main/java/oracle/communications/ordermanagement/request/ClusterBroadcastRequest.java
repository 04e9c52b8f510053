package oracle.communications.ordermanagement.request;

/**
 * A <i>Cluster Broadcast Request</i> is any Request whose event results in a change to metadata 
 * on every server in a cluster.  In such a cluster, their event should be broadcasted to all 
 * servers as a JMS message to trigger any changes in metadata.
 */
public interface ClusterBroadcastRequest {

}
