package com.brivanex.oms.j2ee.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import weblogic.servlet.security.ServletAuthentication;

/**
 * The example realm's users and groups. The users and their passwords are those that the stand-in
 * ServletAuthentication lets in: its system property, comma-separated user=password pairs, which
 * the example sets to DEFAULT_USERS when it is unset. GROUPS names each group's members; a role
 * of a web module is held by the members of the group of that name, compared ignoring case (the
 * group OMS_xml_api holds the role OMS_XML_API).
 */
public final class ExampleUsers {

  /** omsadmin is in every group that the program reads; guest is in none. */
  public static final String DEFAULT_USERS = "omsadmin=omsadmin1,guest=guest1";

  /** Group name to members. */
  public static final Map<String, List<String>> GROUPS = new TreeMap<String, List<String>>();

  static {
    for (String group : new String[] {"OMS_client", "OSM_automation", "OMS_ws_api", "OMS_xml_api", "osmRestApiGroup",
        "OMS_user_assigner", "OMS_workgroup_manager", "Cartridge_Management_WebService"}) {
      GROUPS.put(group, Collections.unmodifiableList(Arrays.asList("omsadmin")));
    }
  }

  private ExampleUsers() {
  }

  /** Sets the users that sign in, unless the system property names them already. */
  public static void install() {
    if (System.getProperty(ServletAuthentication.USERS_PROPERTY) == null) {
      System.setProperty(ServletAuthentication.USERS_PROPERTY, DEFAULT_USERS);
    }
  }

  /** True when the user is a member of the group that the name (of a group or a role) names. */
  public static boolean isInGroup(String user, String name) {
    for (Map.Entry<String, List<String>> group : GROUPS.entrySet()) {
      if (group.getKey().equalsIgnoreCase(name) && group.getValue().contains(user)) {
        return true;
      }
    }
    return false;
  }
}
