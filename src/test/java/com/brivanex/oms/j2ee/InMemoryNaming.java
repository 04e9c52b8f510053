package com.brivanex.oms.j2ee;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * The application server's naming service for tests, in memory: one name space for the process.
 * A name under which other names are bound (for example java:comp/env) looks up as a context.
 * A name bound to a Supplier gives a new object on each lookup, as the name of a stateful session
 * bean gives a new session.
 */
public class InMemoryNaming implements InitialContextFactory {

  /**
   * Static, so every context of the process shares these bindings until clear() is called.
   */
  private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

  /** Makes every new InitialContext of the process use this name space. */
  public static void install() {
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InMemoryNaming.class.getName());
  }

  public static void bind(String name, Object value) {
    BINDINGS.put(name, value);
  }

  public static void clear() {
    BINDINGS.clear();
  }

  @Override
  public Context getInitialContext(Hashtable<?, ?> environment) {
    // The environment is ignored; every InitialContext starts at the root of the one name space.
    return context("");
  }

  private static Context context(final String prefix) {
    return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "lookup":
              // A sub-context's prefix ends with "/", so a lookup of "x" in the context of
              // "java:comp/env" reads "java:comp/env/x".
              String name = prefix + args[0];
              Object value = BINDINGS.get(name);
              // A Supplier is called on every lookup, so each lookup gets a new object and never
              // the Supplier itself.
              if (value instanceof Supplier) {
                return ((Supplier<?>) value).get();
              }
              if (value != null) {
                return value;
              }
              // A name that is not bound but has names bound under it is a context. The scan is
              // linear in the number of bindings.
              for (String bound : BINDINGS.keySet()) {
                if (bound.startsWith(name + "/")) {
                  return context(name + "/");
                }
              }
              throw new NameNotFoundException(name);
            // Closing does nothing; binding, listing and every other operation throw
            // OperationNotSupportedException.
            case "close":
              return null;
            case "hashCode":
              // Identity is used, so two contexts with the same prefix are not equal.
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            case "toString":
              return "InMemoryNaming[" + prefix + "]";
            default:
              throw new OperationNotSupportedException(method.getName());
          }
        });
  }
}
