// Stand-in for the cache grid's cluster: this JVM's member and all members (here only this one).
package com.tangosol.net;

import java.util.Set;

public interface Cluster {

  Member getLocalMember();

  Set<Member> getMemberSet();
}
