// Stand-in for the platform security credential store's Credential: any stored secret.
package oracle.security.jps.service.credstore;

public interface Credential {
}
