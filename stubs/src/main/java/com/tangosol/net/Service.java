// Stand-in for the cache grid's clustered service: its description, cluster and running state,
// and listeners told when members join or leave it.
package com.tangosol.net;

public interface Service {

  ServiceInfo getInfo();

  Cluster getCluster();

  boolean isRunning();

  void start();

  void addMemberListener(MemberListener listener);
}
