// Stand-in for the cache grid's service description: the service name and the members running it.
package com.tangosol.net;

import java.util.Set;

public interface ServiceInfo {

  String getServiceName();

  Set<Member> getServiceMembers();
}
