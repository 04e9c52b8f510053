// Stand-in for the cache grid's MemberEvent: a member joined, is leaving or left a service.
package com.tangosol.net;

import java.util.EventObject;

public class MemberEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  public static final int MEMBER_JOINED = 1;

  public static final int MEMBER_LEAVING = 2;

  public static final int MEMBER_LEFT = 3;

  private final int id;

  private final transient Member member;

  public MemberEvent(Service service, int id, Member member) {
    super(service);
    this.id = id;
    this.member = member;
  }

  public int getId() {
    return id;
  }

  public Member getMember() {
    return member;
  }

  public Service getService() {
    return (Service) getSource();
  }

  /** True when the member is this JVM's own member. */
  public boolean isLocal() {
    return member != null && member.equals(getService().getCluster().getLocalMember());
  }
}
