package com.brivanex.oms.j2ee.example;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * The application server's naming service, in memory: every InitialContext of the process sees
 * the one name space that the example fills. Named by the system property
 * java.naming.factory.initial.
 */
public class InMemoryContextFactory implements InitialContextFactory {

  private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

  public static void bind(String name, Object value) {
    BINDINGS.put(name, value);
  }

  public static void clear() {
    BINDINGS.clear();
  }

  @Override
  public Context getInitialContext(final Hashtable<?, ?> environment) {
    return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "lookup":
              Object value = BINDINGS.get(String.valueOf(args[0]));
              if (value == null) {
                throw new NameNotFoundException(String.valueOf(args[0]));
              }
              return value;
            case "bind":
            case "rebind":
              BINDINGS.put(String.valueOf(args[0]), args[1]);
              return null;
            case "unbind":
              BINDINGS.remove(String.valueOf(args[0]));
              return null;
            case "close":
              return null;
            case "getEnvironment":
              return new Hashtable<Object, Object>(environment);
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            case "toString":
              return "InMemoryContext";
            default:
              throw new OperationNotSupportedException(method.getName());
          }
        });
  }
}
