/*
 * Loads the schema resource into a fresh in-memory H2 database in Oracle mode, then installs
 * OmsPackages on it. It binds a recording proxy of the wrapped data source in in-memory naming, so
 * the SQL the model's loaders send passes through invoke, which counts each text and records each
 * one that fails. It then scans the class output for concrete AbstractProxy subclasses. For each
 * variant, prepare builds an instance from sample arguments made by the recursive sample method,
 * calls the private formSQL and prepares the text. The fields failures, texts and samples are
 * shared by all these calls, and one assertion at the end reports every failure together.
 */
package com.brivanex.oms.dataaccesslayer;

import static org.junit.Assert.assertTrue;

import com.brivanex.oms.j2ee.InMemoryNaming;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.FixedHeader;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.userinfo.preferences.Preferences;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;

import omsdb.OmsPackages;
import omsdb.OracleModeDataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/**
 * Every SQL text of the program prepares on the database stand-in over a fresh database loaded
 * with the shipped schema: the text of each statement proxy of the build (built from sample
 * constructor arguments, again with its flags set and its counts raised, and the order, task and
 * notification lists, showing every fixed column of their kind, once for each column to sort by),
 * plain SQL with prepareStatement and PL/SQL with prepareCall, and the SQL that the model's loaders
 * send when the model loads.
 */
public class SqlTextsPrepareTest {

  /**
   * MODE=Oracle accepts Oracle syntax. DB_CLOSE_DELAY=-1 keeps the in-memory database alive after
   * its last connection closes, so the schema loaded through the first connection is still there
   * for the later ones. NON_KEYWORDS lets KEY, VALUE and INTERVAL serve as identifiers.
   */
  private static final String URL = "jdbc:h2:mem:sqltexts;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY,VALUE,INTERVAL";

  /**
   * Each entry reads "class: SQL with whitespace collapsed", then an indented first line of the
   * database's error message.
   */
  private final List<String> failures = new ArrayList<String>();
  /** The sample of each interface, one for all its uses in a proxy's arguments. */
  private final Map<Class<?>, Object> samples = new HashMap<Class<?>, Object>();
  /**
   * Counts both the proxy texts prepared here and the texts recorded by invoke; it is the total
   * shown in the failure message.
   */
  private int texts;
  private DataSource dataSource;

  @Test
  public void everySqlTextPrepares() throws Exception {
    JdbcDataSource database = new JdbcDataSource();
    database.setURL(URL);
    try (Connection connection = database.getConnection(); Statement statement = connection.createStatement();
        InputStream schema = getClass().getResourceAsStream("/db/oms-schema.sql")) {
      // The whole resource is read in one token with the \A delimiter. Lines starting with -- are
      // blanked, and the text is split at each semicolon; blank pieces, such as the one after the
      // last semicolon, are skipped.
      for (String sql : new Scanner(schema, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "").split(";")) {
        if (!sql.trim().isEmpty()) {
          statement.execute(sql);
        }
      }
      OmsPackages.install(connection);
    }
    // Every later connection, whether from prepare or from the bound recording source, comes
    // through this wrapper.
    dataSource = new OracleModeDataSource(database);
    // the model's loaders, and the proxies that read the model, reach the database as the program does
    InMemoryNaming.install();
    InMemoryNaming.bind("mslv/oms/oms1/internal/jdbc/DataSource", recording(dataSource));
    // A configuration location given by the caller takes precedence; the classpath one is only a
    // default.
    if (System.getProperty("mslv.oms.config") == null) {
      System.setProperty("mslv.oms.config", "cp:META-INF/oms-config.xml");
    }
    // Loading the model sends the loaders' SQL through the recording connections bound at 279.
    MetaDataManager.getMetaData();
    for (Class<?> proxy : proxyClasses()) {
      // the lists once more for each column to sort by
      int variants = Arrays.stream(proxy.getDeclaredConstructors()).anyMatch(
          constructor -> Arrays.asList(constructor.getParameterTypes()).contains(Preferences.class))
          ? 1 + FixedHeader.getAvailableQueryFixedHeaders().size() : 2;
      // Shared by all variants of one proxy class, so a variant whose text matches an earlier
      // variant's is not prepared or counted again.
      Set<String> seen = new HashSet<String>();
      for (int variant = 0; variant < variants; variant++) {
        prepare(proxy, variant, seen);
      }
    }
    assertTrue(failures.size() + " of " + texts + " SQL texts do not prepare; the first: " + (failures.isEmpty() ? "" : failures.get(0))
        + "\n" + String.join("\n", failures), failures.isEmpty());
  }

  /** The concrete statement proxies of the build. */
  private static List<Class<?>> proxyClasses() throws Exception {
    // The tree walked is the one holding AbstractProxy's compiled classes.
    Path classes = Paths.get(AbstractProxy.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    List<Class<?>> proxies = new ArrayList<Class<?>>();
    try (Stream<Path> files = Files.walk(classes)) {
      // Sorting gives a stable order of proxies, and with it a stable order of failures.
      for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().collect(Collectors.toList())) {
        // Turns the relative path into a binary class name; nested classes keep their $ separator.
        String name = classes.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
        Class<?> type;
        try {
          // Loaded without initialization so that static initializers do not run during the scan;
          // a class that cannot be loaded is skipped.
          type = Class.forName(name, false, SqlTextsPrepareTest.class.getClassLoader());
        } catch (Throwable notLoadable) {
          continue;
        }
        if (AbstractProxy.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers()) && !type.isAnonymousClass()) {
          proxies.add(type);
        }
      }
    }
    return proxies;
  }

  /**
   * The proxy's SQL text prepared as the proxy prepares it, built by its simplest constructor that
   * gives one from sample arguments; the other variants set its flags and raise its zero counts
   * first. A text seen before is not prepared again.
   */
  private void prepare(Class<?> type, int variant, Set<String> seen) throws Exception {
    // formSQL is private to AbstractProxy, so it is called by reflection on each instance.
    Method formSQL = AbstractProxy.class.getDeclaredMethod("formSQL");
    formSQL.setAccessible(true);
    Constructor<?>[] constructors = type.getDeclaredConstructors();
    // Fewest parameters first: the first constructor that builds and yields a text decides the
    // variant.
    Arrays.sort(constructors, Comparator.comparingInt(Constructor::getParameterCount));
    // Interface samples capture the variant in their answers, so they are cleared for each call;
    // otherwise, for example, a variant-0 sample would keep answering 0 in variant 2.
    samples.clear();
    try (Connection connection = dataSource.getConnection()) {
      for (Constructor<?> constructor : constructors) {
        String sql;
        try {
          constructor.setAccessible(true);
          Object[] arguments = new Object[constructor.getParameterCount()];
          for (int i = 0; i < arguments.length; i++) {
            arguments[i] = sample(constructor.getParameterTypes()[i], constructor.getGenericParameterTypes()[i], variant, 0);
          }
          AbstractProxy proxy = (AbstractProxy) constructor.newInstance(arguments);
          proxy.setConnection(connection);
          // Only for variants above 0: walks from the class up through its superclasses, stopping
          // before AbstractProxy's own fields.
          for (Class<?> level = type; variant > 0 && level != AbstractProxy.class; level = level.getSuperclass()) {
            for (Field field : level.getDeclaredFields()) {
              if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                  && (field.getType() == boolean.class || field.getType() == int.class)) {
                field.setAccessible(true);
                // Each non-static, non-final boolean field becomes true, and each such int field
                // is raised to at least 2: 0 becomes 2, while 5 stays 5.
                field.set(proxy, field.getType() == boolean.class ? (Object) true : (Object) Math.max(field.getInt(proxy), 2));
              }
            }
          }
          sql = (String) formSQL.invoke(proxy);
        } catch (ReflectiveOperationException | RuntimeException notFormed) {
          continue;
        }
        // A text already seen ends this variant uncounted; a null text tries the next constructor.
        if (sql != null && !seen.add(sql)) {
          return;
        }
        if (sql != null) {
          texts++;
          try {
            // Subclasses of CallableProxy hold PL/SQL and are prepared with prepareCall; all
            // others use prepareStatement.
            if (CallableProxy.class.isAssignableFrom(type)) {
              connection.prepareCall(sql).close();
            } else {
              connection.prepareStatement(sql).close();
            }
          } catch (SQLException e) {
            failures.add(type.getName() + ": " + sql.replaceAll("\\s+", " ") + "\n    " + e.getMessage().split("\n")[0]);
          }
          // One text at most per variant, whether it prepared or failed.
          return;
        }
      }
    }
  }

  /**
   * A sample value of the type: numbers 0 (2 in the other variants), text "1", a collection or map
   * of one sample element, an array of one, the first enum constant, an interface whose methods
   * answer samples (one for all uses of the interface), or an object built by its simplest
   * constructor; the lists' preferences select every fixed column of each list.
   */
  private Object sample(Class<?> type, Type generic, int variant, int depth) throws Exception {
    // Every Preferences sample selects the fixed columns of all three lists, and each list is
    // sorted as the variant says.
    if (type == Preferences.class) {
      Preferences preferences = new Preferences();
      select(preferences.getQueryPreferences(), FixedHeader.getAvailableQueryFixedHeaders(), variant);
      select(preferences.getWorklistPreferences(), FixedHeader.getAvailableWorklistFixedHeaders(), variant);
      select(preferences.getNotificationPreferences(), FixedHeader.getAvailableNotificationFixedHeaders(), variant);
      return preferences;
    }
    if (type == Locale.class) {
      return Locale.US;
    }
    if (type == Header.class) {
      return FixedHeader.getFixedHeader(variant == 0 ? 7 : 26);
    }
    if (type == boolean.class || type == Boolean.class) {
      // false in variant 0, true in the others, matching the flag fields set at 346.
      return variant > 0;
    }
    if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
      // The boxed class comes from the default element of a one-element primitive array, then its
      // valueOf(String) is called. For example, an int in variant 1 gives Integer.valueOf("2"). A
      // Number type without valueOf(String) throws NoSuchMethodException, and the constructor that
      // needed it is skipped.
      Object number = type == char.class || type == Character.class ? (Object) '1' : (Object) (variant == 0 ? 0 : 2);
      Class<?> boxed = type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
      return boxed == Character.class ? number : boxed.getMethod("valueOf", String.class).invoke(null, number.toString());
    }
    // Object parameters get the same text "1".
    if (type == String.class || type == Object.class) {
      return "1";
    }
    if (type == Connection.class) {
      return dataSource.getConnection();
    }
    if (java.util.Date.class.isAssignableFrom(type)) {
      return new Timestamp(0);
    }
    if (type.isEnum()) {
      // An enum with no constants gives null.
      return type.getEnumConstants().length == 0 ? null : type.getEnumConstants()[0];
    }
    // Past depth 3, arrays, containers, interfaces and built objects become null; this ends
    // recursion through types that contain themselves. The simple cases above are still answered
    // at any depth.
    if (depth > 3) {
      return null;
    }
    // The element type is the first type argument. A raw type, or an argument that is neither a
    // class nor a parameterized type (such as a wildcard), falls back to Object, which is sampled
    // as "1".
    Type element = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0] : Object.class;
    Class<?> elementType = element instanceof Class ? (Class<?>) element
        : element instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) element).getRawType() : Object.class;
    if (type.isArray()) {
      Object array = Array.newInstance(type.getComponentType(), 1);
      Array.set(array, 0, sample(type.getComponentType(), type.getComponentType(), variant, depth + 1));
      return array;
    }
    if (Map.class.isAssignableFrom(type)) {
      // A HashMap when the declared type accepts one (Map, HashMap); otherwise a TreeMap, for
      // example for a SortedMap.
      Map<Object, Object> map = type.isAssignableFrom(HashMap.class) ? new HashMap<Object, Object>() : new TreeMap<Object, Object>();
      Type value = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[1] : Object.class;
      Object key = sample(elementType, element, variant, depth + 1);
      // An entry is added only for a non-null key and a plain class as value type; a value type
      // such as List<String> leaves the map empty.
      if (key != null && value instanceof Class) {
        map.put(key, sample((Class<?>) value, value, variant, depth + 1));
      }
      return map;
    }
    if (Collection.class.isAssignableFrom(type)) {
      // An ArrayList for List or Collection, a HashSet for Set, and otherwise a TreeSet, for
      // example for a SortedSet.
      Collection<Object> collection = type.isAssignableFrom(ArrayList.class) ? new ArrayList<Object>()
          : type.isAssignableFrom(HashSet.class) ? new HashSet<Object>() : new TreeSet<Object>();
      Object value = sample(elementType, element, variant, depth + 1);
      if (value != null) {
        collection.add(value);
      }
      return collection;
    }
    if (type.isInterface() && samples.containsKey(type)) {
      return samples.get(type);
    }
    if (type.isInterface()) {
      // Each method's answer is made once and reused, so repeated calls return the same object.
      Map<Method, Object> answers = new HashMap<Method, Object>();
      // The proxy is stored in samples before any method is answered, so a method returning the
      // same interface gets this proxy back instead of recursing.
      samples.put(type, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, arguments) -> {
        switch (method.getName()) {
          // The Object methods are answered without sampling, so these proxies behave consistently
          // as map keys and set members.
          case "hashCode":
            return System.identityHashCode(proxy);
          case "equals":
            return proxy == arguments[0];
          case "toString":
            return type.getSimpleName();
          default:
            if (method.getReturnType() == void.class) {
              return null;
            }
            if (!answers.containsKey(method)) {
              answers.put(method, sample(method.getReturnType(), method.getGenericReturnType(), variant, depth + 1));
            }
            return answers.get(method);
        }
      }));
      return samples.get(type);
    }
    // Any other class is built by its constructors, fewest parameters first; any failure,
    // including a LinkageError, tries the next one, and null is returned if none succeeds.
    Constructor<?>[] constructors = type.getDeclaredConstructors();
    Arrays.sort(constructors, Comparator.comparingInt(Constructor::getParameterCount));
    for (Constructor<?> constructor : constructors) {
      try {
        constructor.setAccessible(true);
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
          arguments[i] = sample(constructor.getParameterTypes()[i], constructor.getGenericParameterTypes()[i], variant, depth + 1);
        }
        Object built = constructor.newInstance(arguments);
        if (built instanceof PartitioningRealm) {
          // the realm store writes a realm's parameters when it has some
          ((PartitioningRealm) built).setParameters(Collections.singletonMap("1", "1"));
        }
        return built;
      } catch (ReflectiveOperationException | RuntimeException | LinkageError notBuilt) {
        // the next constructor
      }
    }
    return null;
  }

  /** The list shows its fixed columns, sorted by default (variant 0) or by the column of the variant. */
  private static void select(TablePreferences preferences, List<FixedHeader> headers, int variant) {
    preferences.setSelectedHeaders(new ArrayList<Header>(headers));
    LinkedList<SortedHeader> sortOrder = new LinkedList<SortedHeader>();
    // Variant 0 adds one SortedHeader made by its no-argument constructor. Variant k sorts
    // ascending by header k − 1; for example, variant 3 sorts by headers.get(2). A variant past
    // this list's own header count leaves the list with an empty sort order.
    if (variant == 0) {
      sortOrder.add(new SortedHeader());
    } else if (variant <= headers.size()) {
      sortOrder.add(new SortedHeader(headers.get(variant - 1), TablePreferences.ASCENDING_STRING));
    }
    preferences.setSortOrder(sortOrder);
  }

  /** The data source whose connections record each SQL text that does not prepare or run, with the class that sent it. */
  private DataSource recording(DataSource target) {
    return (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {DataSource.class},
        (proxy, method, arguments) -> {
          // DataSource methods pass through with no SQL, so getConnection is never counted; each
          // Connection it returns is wrapped in turn.
          Object result = invoke(method, target, arguments, null);
          return result instanceof Connection ? recording(result) : result;
        });
  }

  private Object recording(Object target) {
    // The proxy implements the interfaces that the target's class declares directly; getInterfaces
    // leaves out those declared only by superclasses.
    return Proxy.newProxyInstance(getClass().getClassLoader(), target.getClass().getInterfaces(), (proxy, method, arguments) -> {
      // The SQL is the first argument when it is a String, as in prepareStatement(sql) or
      // execute(sql).
      String sql = arguments != null && arguments.length > 0 && arguments[0] instanceof String ? (String) arguments[0] : null;
      Object result = invoke(method, target, arguments, sql);
      // Statements from createStatement are wrapped too, so their execute(sql) calls are recorded.
      // Prepared statements are not wrapped: their text was already recorded when they were
      // prepared.
      return method.getName().equals("createStatement") ? recording(result) : result;
    });
  }

  private Object invoke(Method method, Object target, Object[] arguments, String sql) throws Throwable {
    // Only prepare* and execute* calls that carry a text count.
    boolean text = sql != null && method.getName().matches("prepare.*|execute.*");
    texts += text ? 1 : 0;
    try {
      return method.invoke(target, arguments);
    } catch (InvocationTargetException e) {
      if (text && e.getCause() instanceof SQLException) {
        // The sender is the first stack frame from the program's packages outside the
        // dataaccesslayer package; this skips these proxies and this test class. It is "?" when no
        // such frame exists.
        String caller = Arrays.stream(new Throwable().getStackTrace()).map(StackTraceElement::getClassName)
            .filter(name -> name.startsWith("com.brivanex") || name.startsWith("oracle.communications"))
            .filter(name -> !name.startsWith("com.brivanex.oms.dataaccesslayer")).findFirst().orElse("?");
        failures.add(caller + ": " + sql.replaceAll("\\s+", " ") + "\n    " + e.getCause().getMessage().split("\n")[0]);
      }
      // The cause is rethrown so that the caller sees the database's own exception rather than the
      // reflection wrapper.
      throw e.getCause();
    }
  }
}
