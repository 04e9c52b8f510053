package oracle.communications.ordermanagement.cluster;

import com.brivanex.oms.model.MetaDataManager;

import oracle.communications.ordermanagement.util.coherence.AbstractTypeSafeInvocable;

/**
 * The cluster member metadata refresh agent. This agent refreshes the metadata in the local member JVM.
 * 
 *
 */
public class ClusterMemberMetadataRefreshAgent extends AbstractTypeSafeInvocable<Object> {

    /** The serial version UID */
    private static final long serialVersionUID = 405216866103102740L;

    /**
     * Runs in each cluster member that receives this invocable and refreshes only that JVM's
     * metadata; it returns no result.
     */
    @Override
    public void run() {
        // refresh meta data
        MetaDataManager.refresh();
    }
}
