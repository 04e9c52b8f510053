package com.brivanex.oms.j2ee.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanNotificationInfo;
import javax.management.modelmbean.ModelMBeanOperationInfo;

import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.servlet.security.ServletAuthentication;

/**
 * The example's security realm: its one authentication provider, as the server's MBean of the
 * provider gives it. It holds the example's users, each with a password, a description and the
 * groups it is in; a group may also be a member of a group. Its operations are those of the
 * provider's user and group reader, lister and editor types, with name lists read through
 * cursors; a user or group that is not there gives NotFoundException. Names match without regard
 * to case. The users and passwords are handed to the servlet sign-in (the system property
 * ServletAuthentication.users) whenever they change, so the web module signs in the same users.
 */
public class ExampleRealm implements DynamicMBean {

  /** The provider's MBean type. */
  public static final String TYPE = "weblogic.security.providers.authentication.DefaultAuthenticatorMBean";

  /** The types the provider implements, as the MBean type service gives the subtypes of each. */
  private static final List<String> SUPERTYPES = Arrays.asList("GroupReaderMBean", "GroupMemberListerMBean",
      "MemberGroupListerMBean", "UserReaderMBean", "UserEditorMBean", "GroupEditorMBean", "UserRemoverMBean",
      "UserPasswordEditorMBean").stream().map(type -> "weblogic.management.security.authentication." + type)
      .collect(Collectors.toList());

  /** The groups that the program names; each user below is in some of them. */
  private static final String[] GROUPS = {"OMS_client", "OMS_xml_api", "OMS_ws_api", "OSM_automation",
      "osmRestApiGroup", "OMS_user_assigner", "OMS_workgroup_manager", "Cartridge_Management_WebService"};

  /** The example's users: name, password, then the groups the user is in. */
  private static final String[][] USERS = {
      {"omsadmin", "omsadmin1", "OMS_client", "OMS_xml_api", "OMS_ws_api", "OMS_user_assigner", "OMS_workgroup_manager",
          "Cartridge_Management_WebService"},
      {"omsuser", "omsuser1", "OMS_client", "OMS_xml_api", "OMS_ws_api"},
      {"oms-automation", "oms-automation1", "OSM_automation"},
      // the program's internal user, as which CreateOrderAutomator creates child orders
      {"oms-internal", "oms-internal1", "OSM_automation"}};

  /**
   * Users by the name as held, in the order added; its key set is the set of users, and the
   * sign-in property lists them in this order.
   */
  private final Map<String, String> passwords = new LinkedHashMap<String, String>();
  /**
   * Holds an entry for every user in passwords, added and removed with it.
   */
  private final Map<String, String> descriptions = new LinkedHashMap<String, String>();
  /**
   * Each group's direct members, users or groups, by the name as given. A member name is not
   * checked against the users or groups.
   */
  private final Map<String, Set<String>> members = new LinkedHashMap<String, Set<String>>();
  /**
   * Open cursors by name. An entry leaves only through close.
   */
  private final Map<String, Cursor> cursors = new ConcurrentHashMap<String, Cursor>();
  /**
   * Gives each cursor a new name within this realm: cursor1, cursor2, and so on.
   */
  private final AtomicLong cursorCount = new AtomicLong();

  /**
   * A copy of the matching names taken when the list is made, so later changes to the realm do not
   * show in it. current starts at 0, and the cursor has no current name once current reaches the
   * size.
   */
  private static final class Cursor {
    final List<String> names;
    int current;

    Cursor(List<String> names) {
      this.names = names;
    }
  }

  /**
   * The groups are made first so that members.get finds a set for each group a user names. Every
   * group named in USERS must therefore be in GROUPS.
   */
  public ExampleRealm() {
    for (String group : GROUPS) {
      members.put(group, new LinkedHashSet<String>());
    }
    for (String[] user : USERS) {
      passwords.put(user[0], user[1]);
      descriptions.put(user[0], "");
      for (int i = 2; i < user.length; i++) {
        members.get(user[i]).add(user[0]);
      }
    }
    // Published now, so the servlet sign-in knows the users from the start.
    publishSignIn();
  }

  /** The MBean types of which the provider's type is a subtype, if the given type is one. */
  public static String[] subtypes(String type) {
    // Gives a new array on each call, and an empty one for any other type, null included.
    return SUPERTYPES.contains(type) ? new String[] {TYPE} : new String[0];
  }

  /** True when the user is in the group, directly or through a group that is in it. */
  public synchronized boolean isMember(String group, String member) {
    // The group is found without regard to case, and each member name is compared the same way. A
    // member is followed as a nested group only when its name equals a group's key exactly.
    Set<String> direct = members.get(key(members, group));
    if (direct == null) {
      return false;
    }
    for (String name : direct) {
      if (name.equalsIgnoreCase(member) || members.containsKey(name) && isMember(name, member)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Replaces the whole property on each call, as name=password pairs joined by commas. Users a
   * with x and b with y give "a=x,b=y".
   */
  private synchronized void publishSignIn() {
    System.setProperty(ServletAuthentication.USERS_PROPERTY, passwords.entrySet().stream()
        .map(user -> user.getKey() + "=" + user.getValue()).collect(Collectors.joining(",")));
  }

  /** The name as held, matched without regard to case; null if none. */
  private static String key(Collection<String> names, String name) {
    // The first name that matches without regard to case. A null name matches nothing.
    for (String key : names) {
      if (key.equalsIgnoreCase(name)) {
        return key;
      }
    }
    return null;
  }

  private static String key(Map<String, ?> names, String name) {
    return key(names.keySet(), name);
  }

  /**
   * The NotFoundException is the cause of the MBeanException, so a caller through the MBean server
   * can tell a missing user or group from other failures.
   */
  private static String existing(Collection<String> names, String name, String kind) throws MBeanException {
    String key = key(names, name);
    if (key == null) {
      throw new MBeanException(new NotFoundException(), kind + " " + name + " does not exist");
    }
    return key;
  }

  private static String existing(Map<String, ?> names, String name, String kind) throws MBeanException {
    return existing(names.keySet(), name, kind);
  }

  /**
   * Only "*" is special in a wildcard: it stands for any run of characters, the rest is taken
   * literally, and case is ignored. "oms*" gives \Qoms\E.*, which matches omsadmin and OMSuser.
   * The -1 keeps the empty piece after a trailing star; without it "oms*" would match only "oms".
   */
  private String cursor(List<String> names, String wildcard) {
    Pattern pattern = Pattern.compile(Arrays.stream(wildcard.split("\\*", -1)).map(Pattern::quote)
        .collect(Collectors.joining(".*")), Pattern.CASE_INSENSITIVE);
    // Returns the cursor's name, which the cursor operations take as their one parameter.
    String name = "cursor" + cursorCount.incrementAndGet();
    cursors.put(name, new Cursor(names.stream().filter(n -> pattern.matcher(n).matches()).collect(Collectors.toList())));
    return name;
  }

  @Override
  public synchronized Object invoke(String operation, Object[] params, String[] signature)
      throws MBeanException, ReflectionException {
    // The cursor operations take the cursor's name as their only parameter. For any other
    // one-parameter call the lookup finds nothing and is not used.
    Cursor cursor = params != null && params.length == 1 && params[0] != null ? cursors.get(params[0]) : null;
    switch (operation) {
      case "listUsers":
        return cursor(new ArrayList<String>(passwords.keySet()), (String) params[0]);
      case "listGroups":
        return cursor(new ArrayList<String>(members.keySet()), (String) params[0]);
      case "listGroupMembers":
        // A missing group gives NotFoundException; its members are then filtered by the wildcard
        // in the second parameter.
        return cursor(new ArrayList<String>(members.get(existing(members, (String) params[0], "Group"))), (String) params[1]);
      case "listMemberGroups":
        String member = (String) params[0];
        // Only the groups the member is directly in, with no wildcard filter, and the member's
        // name compared without regard to case.
        return cursor(members.keySet().stream().filter(group -> key(members.get(group), member) != null)
            .collect(Collectors.toList()), "*");
      case "getCurrentName":
        // An unknown or used-up cursor gives null rather than an exception.
        return cursor != null && cursor.current < cursor.names.size() ? cursor.names.get(cursor.current) : null;
      case "advance":
        if (cursor != null) {
          cursor.current++;
        }
        return null;
      case "haveCurrent":
        return cursor != null && cursor.current < cursor.names.size();
      case "close":
        // Closing an unknown name does nothing.
        cursors.remove(params[0]);
        return null;
      case "isMember":
        existing(members, (String) params[0], "Group");
        // The group must exist. A third parameter of TRUE follows nested groups; anything else
        // checks direct membership only.
        return Boolean.TRUE.equals(params[2]) ? isMember((String) params[0], (String) params[1])
            : key(members.get(key(members, (String) params[0])), (String) params[1]) != null;
      case "groupExists":
        return key(members, (String) params[0]) != null;
      case "userExists":
        return key(passwords, (String) params[0]) != null;
      case "createUser":
        String user = (String) params[0];
        // The duplicate check, in any case, comes before the parameter check. A null name finds no
        // key and so fails the parameter check. A new user is in no group.
        if (key(passwords, user) != null) {
          throw new MBeanException(new AlreadyExistsException(), "User " + user + " already exists");
        }
        if (user == null || user.trim().isEmpty() || params[1] == null || ((String) params[1]).isEmpty()) {
          throw new MBeanException(new InvalidParameterException(), "A user needs a name and a password");
        }
        passwords.put(user, (String) params[1]);
        descriptions.put(user, params[2] == null ? "" : (String) params[2]);
        publishSignIn();
        return null;
      case "removeUser":
        String removed = existing(passwords, (String) params[0], "User");
        passwords.remove(removed);
        descriptions.remove(removed);
        // Takes the user out of every group's set as well, by the name as held.
        members.values().forEach(group -> group.remove(removed));
        publishSignIn();
        return null;
      case "getUserDescription":
        return descriptions.get(existing(passwords, (String) params[0], "User"));
      case "setUserDescription":
        // Descriptions are not part of the sign-in, so nothing is published.
        descriptions.put(existing(passwords, (String) params[0], "User"), (String) params[1]);
        return null;
      case "addMemberToGroup":
        // The member is added as given, unchecked. The set drops only an exact duplicate.
        members.get(existing(members, (String) params[0], "Group")).add((String) params[1]);
        return null;
      case "removeMemberFromGroup":
        Set<String> group = members.get(existing(members, (String) params[0], "Group"));
        // The member must be in the group, matched without regard to case.
        group.remove(existing(group, (String) params[1], "Member"));
        return null;
      case "resetUserPassword":
        // Sets the password without the old one.
        passwords.put(existing(passwords, (String) params[0], "User"), (String) params[1]);
        publishSignIn();
        return null;
      case "changeUserPassword":
        String changed = existing(passwords, (String) params[0], "User");
        // The old password must match exactly, case included.
        if (!passwords.get(changed).equals(params[1])) {
          throw new MBeanException(new InvalidParameterException(), "The old password of " + changed + " does not match");
        }
        passwords.put(changed, (String) params[2]);
        publishSignIn();
        return null;
      default:
        throw new ReflectionException(new NoSuchMethodException(operation));
    }
  }

  @Override
  public Object getAttribute(String name) throws AttributeNotFoundException {
    // Name is the only attribute, and it is read-only.
    if (name.equals("Name")) {
      return "DefaultAuthenticator";
    }
    throw new AttributeNotFoundException(name);
  }

  @Override
  public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
    throw new AttributeNotFoundException(attribute.getName());
  }

  @Override
  public AttributeList getAttributes(String[] names) {
    AttributeList list = new AttributeList();
    if (Arrays.asList(names).contains("Name")) {
      list.add(new Attribute("Name", "DefaultAuthenticator"));
    }
    return list;
  }

  @Override
  public AttributeList setAttributes(AttributeList attributes) {
    // Sets nothing; the empty list it returns says that no attribute was set.
    return new AttributeList();
  }

  /** The provider's model MBean information, whose descriptor names the provider's type. */
  @Override
  public MBeanInfo getMBeanInfo() {
    // The info lists no attributes or operations; invoke is reached by the operation's name alone.
    DescriptorSupport descriptor = new DescriptorSupport(new String[] {"name=DefaultAuthenticator",
        "descriptorType=mbean", "displayName=DefaultAuthenticator", "interfaceClassName=" + TYPE});
    return new ModelMBeanInfoSupport(getClass().getName(), "authentication provider", new ModelMBeanAttributeInfo[0],
        new ModelMBeanConstructorInfo[0], new ModelMBeanOperationInfo[0], new ModelMBeanNotificationInfo[0], descriptor);
  }
}
