// Stand-in for the application server's programmatic servlet sign-in. Only the users named in the
// system property weblogic.servlet.security.ServletAuthentication.users are let in; the property
// holds comma-separated user=password pairs. With the property unset no one is let in.
package weblogic.servlet.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class ServletAuthentication {

  /** System property naming the user=password pairs that may sign in. */
  public static final String USERS_PROPERTY = ServletAuthentication.class.getName() + ".users";

  /** Session attribute holding the name of the signed-in user. */
  public static final String USER_ATTRIBUTE = ServletAuthentication.class.getName() + ".user";

  private static final int AUTHENTICATED = 0;

  private static final int FAILED_AUTHENTICATION = 1;

  private ServletAuthentication() {
  }

  /**
   * Returns 0 and records the user in the session when the user and password match a pair named
   * by the setting; returns 1 otherwise.
   */
  public static int weak(String user, String password, HttpSession session) {
    if (user == null || password == null) {
      return FAILED_AUTHENTICATION;
    }
    String users = System.getProperty(USERS_PROPERTY);
    if (users == null) {
      return FAILED_AUTHENTICATION;
    }
    for (String pair : users.split(",")) {
      int separator = pair.indexOf('=');
      if (separator > 0 && pair.substring(0, separator).trim().equals(user)
          && pair.substring(separator + 1).equals(password)) {
        session.setAttribute(USER_ATTRIBUTE, user);
        return AUTHENTICATED;
      }
    }
    return FAILED_AUTHENTICATION;
  }

  /**
   * Forgets the user signed in to the request's session, if it has one; the session stays, for
   * the caller to end.
   */
  public static void logout(HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    if (session != null) {
      session.removeAttribute(USER_ATTRIBUTE);
    }
  }
}
