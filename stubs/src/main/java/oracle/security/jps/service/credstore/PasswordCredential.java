// Stand-in for the platform security credential store's password credential: a user name and its
// password.
package oracle.security.jps.service.credstore;

public class PasswordCredential implements Credential {

  private final String name;

  private final char[] password;

  public PasswordCredential(String name, char[] password) {
    this.name = name;
    this.password = password.clone();
  }

  public String getName() {
    return name;
  }

  public char[] getPassword() {
    return password.clone();
  }
}
