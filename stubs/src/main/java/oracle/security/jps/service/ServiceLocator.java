// Stand-in for the platform security services' locator: finds the service of a given type.
package oracle.security.jps.service;

import oracle.security.jps.JpsException;

public interface ServiceLocator {

  Object lookup(Class<?> serviceType) throws JpsException;
}
