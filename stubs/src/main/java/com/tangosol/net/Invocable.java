// Stand-in for the cache grid's Invocable: a task an InvocationService runs on a member, leaving
// a result behind.
package com.tangosol.net;

import java.io.Serializable;

public interface Invocable extends Runnable, Serializable {

  Object getResult();
}
