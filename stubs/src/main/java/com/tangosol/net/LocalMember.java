// Part of the one-member stand-in for the cache grid: the member that is this JVM, named after the
// JVM (pid@host) and ordered by its unique id.
package com.tangosol.net;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.UUID;

final class LocalMember implements Member, Comparable<Member>, Serializable {

  private static final long serialVersionUID = 1L;

  private final String uid = UUID.randomUUID().toString();

  private final String name = ManagementFactory.getRuntimeMXBean().getName();

  @Override
  public String getUid() {
    return uid;
  }

  @Override
  public String getMemberName() {
    return name;
  }

  @Override
  public int compareTo(Member other) {
    return uid.compareTo(other.getUid());
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Member && uid.equals(((Member) other).getUid());
  }

  @Override
  public int hashCode() {
    return uid.hashCode();
  }

  @Override
  public String toString() {
    return "Member(" + name + ")";
  }
}
