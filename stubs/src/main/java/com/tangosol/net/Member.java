// Stand-in for the cache grid's cluster member: its unique id and name. In this one-member
// stand-in the only member is this JVM.
package com.tangosol.net;

public interface Member {

  String getUid();

  String getMemberName();
}
