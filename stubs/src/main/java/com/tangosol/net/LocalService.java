// Part of the one-member stand-in for the cache grid: a service whose only member is this JVM.
// It runs each Invocable on a service thread of this member and reports to the observer that
// this member completed or failed, and that any other member named has left.
package com.tangosol.net;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LocalService implements InvocationService, ServiceInfo {

  private final String name;

  private final Cluster cluster;

  private final List<MemberListener> memberListeners = new CopyOnWriteArrayList<MemberListener>();

  private final ExecutorService executor;

  private volatile boolean running = true;

  LocalService(String name, Cluster cluster) {
    this.name = name;
    this.cluster = cluster;
    this.executor = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, name + " service thread");
      thread.setDaemon(true);
      return thread;
    });
  }

  @Override
  public ServiceInfo getInfo() {
    return this;
  }

  @Override
  public String getServiceName() {
    return name;
  }

  /** A new set on each call, which the caller may change. */
  @Override
  public Set<Member> getServiceMembers() {
    return new HashSet<Member>(Collections.singleton(cluster.getLocalMember()));
  }

  @Override
  public Cluster getCluster() {
    return cluster;
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  /** Nothing to do: a service runs from the moment CacheFactory makes it. */
  @Override
  public void start() {
  }

  /** Kept only: the single member of this service never joins or leaves after it started. */
  @Override
  public void addMemberListener(MemberListener listener) {
    memberListeners.add(listener);
  }

  @Override
  public void execute(final Invocable task, final Set<Member> members, final InvocationObserver observer) {
    final Member local = cluster.getLocalMember();
    executor.execute(() -> {
      if (members == null || members.contains(local)) {
        try {
          task.run();
          if (observer != null) {
            observer.memberCompleted(local, task.getResult());
          }
        } catch (RuntimeException | Error e) {
          if (observer != null) {
            observer.memberFailed(local, e);
          }
        }
      }
      if (observer != null) {
        if (members != null) {
          for (Member member : members) {
            if (!local.equals(member)) {
              observer.memberLeft(member);
            }
          }
        }
        observer.invocationCompleted();
      }
    });
  }

  void shutdown() {
    // Listeners are not told. The cache grid's service sends memberLeaving and memberLeft for the
    // local member when it stops.
    running = false;
    executor.shutdown();
  }

  @Override
  public String toString() {
    return "LocalService(" + name + ")";
  }
}
