// Stand-in for the cache grid's InvocationObserver: told of each member's result, failure or
// departure, and when the whole invocation is done.
package com.tangosol.net;

public interface InvocationObserver {

  void memberCompleted(Member member, Object result);

  void memberFailed(Member member, Throwable throwable);

  void memberLeft(Member member);

  void invocationCompleted();
}
