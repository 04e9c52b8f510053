// Stand-in for the cache grid's invocation service: runs an Invocable on the given members (all
// service members when null) and reports each member's result to the observer.
package com.tangosol.net;

import java.util.Set;

public interface InvocationService extends Service {

  void execute(Invocable task, Set<Member> members, InvocationObserver observer);
}
