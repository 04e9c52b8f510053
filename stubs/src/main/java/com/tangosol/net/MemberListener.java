// Stand-in for the cache grid's MemberListener: told when a member joins, is leaving or has left
// a service.
package com.tangosol.net;

import java.util.EventListener;

public interface MemberListener extends EventListener {

  void memberJoined(MemberEvent event);

  void memberLeaving(MemberEvent event);

  void memberLeft(MemberEvent event);
}
