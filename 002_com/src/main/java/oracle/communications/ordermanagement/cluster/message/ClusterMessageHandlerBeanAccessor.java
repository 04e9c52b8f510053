/*
 * Gives callers outside this package a public route to the bean's protected onLocalMessage, which
 * is reachable here through package access.
 */
package oracle.communications.ordermanagement.cluster.message;

public final class ClusterMessageHandlerBeanAccessor {
	protected ClusterMessageHandlerBeanAccessor(){}

	public static void onLocalMessage(
			final ClusterMessageHandlerBean clusterMessageHandlerBean,
			final ClusterRequestContext cctx){
		clusterMessageHandlerBean.onLocalMessage(cctx);
	}

}
