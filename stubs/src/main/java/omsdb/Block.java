// Stand-in for the product's Oracle database: the PL/SQL that the program sends (anonymous blocks
// and {call} escapes), parsed when the statement is prepared and run on the embedded database.
package omsdb;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import org.h2.api.ErrorCode;

/**
 * The part of PL/SQL that the program's calls use: "{[? =] call pkg.member[(...)]}", "call
 * pkg.member(...)" and "[declare ...] begin ... [exception when ... then ...] end;" blocks holding
 * member calls, "? := expression" and "pkg.variable := ?" assignments, nested blocks, "if ... then
 * ... end if", "null", "raise", "close cursor", and SQL statements (select ... into, insert,
 * update, delete). Arguments are placeholders, literals, locals, package variables and
 * constants, function calls and "name => value" pairs. Anything else fails when the text is
 * parsed, with an SQLException that names it. Placeholders are numbered in text order, as JDBC
 * binds them.
 */
final class Block {

  /** The bound values and out parameters of the statement that runs the block. */
  interface Binds {
    Object in(int index);

    void out(int index, Object value);
  }

  /**
   * The tokens cover no double-quoted identifiers, no named ":name" binds, no q-quoted strings and
   * no numbers with an exponent, so text that uses any of these fails here. Oracle PL/SQL accepts
   * all of them.
   */
  private static final Pattern TOKEN = Pattern.compile("\\s+|--[^\\n]*|/\\*.*?\\*/|(\\?)|('(?:[^']|'')*')"
      + "|([A-Za-z][\\w$#]*)|(\\d+(?:\\.\\d+)?)|(:=|=>|<>|!=|<=|>=|\\|\\||[(){},;.%=<>+\\-*/])", Pattern.DOTALL);
  private static final List<String> SQL_STATEMENTS = Arrays.asList("select", "insert", "update", "delete", "merge");
  private static final List<String> EXCEPTIONS = Arrays.asList("others", "no_data_found", "too_many_rows");

  private final String sql;
  private final List<Token> tokens = new ArrayList<Token>();
  private final List<MemberCall> calls = new ArrayList<MemberCall>();
  private int position;
  private int placeholders;
  private final Statement body;

  Block(String sql) throws SQLException {
    this.sql = sql;
    Matcher matcher = TOKEN.matcher(sql);
    for (int start = 0; start < sql.length(); start = matcher.end()) {
      if (!matcher.find(start) || matcher.start() != start) {
        throw unsupported(start);
      }
      for (int group = 1; group <= 5; group++) {
        if (matcher.group(group) != null) {
          tokens.add(new Token(group, matcher.group(group), matcher.start(), matcher.end()));
        }
      }
    }
    body = unit();
  }

  /** Whether the text is PL/SQL that this class runs rather than plain SQL. */
  static boolean isPlsql(String sql) {
    return sql.trim().toLowerCase(Locale.ROOT).matches("(?s)(begin|declare)\\b.*|\\{\\s*(\\?\\s*=\\s*)?call\\b.*");
  }

  int placeholders() {
    return placeholders;
  }

  /**
   * The JDBC parameter names of the block: the names of the member parameters that take a
   * placeholder, given in the call ("name => ?") or declared on the member ({@link Params}).
   */
  Map<String, Integer> parameterNames() throws SQLException {
    Map<String, Integer> names = new HashMap<String, Integer>();
    for (MemberCall call : calls) {
      if (call.member() != null || call.names.stream().anyMatch(name -> name != null)) {
        List<String> parameters = call.parameters(call.member());
        for (int i = 0; i < call.arguments.size(); i++) {
          if (call.arguments.get(i) instanceof Placeholder) {
            names.putIfAbsent(parameters.get(i), ((Placeholder) call.arguments.get(i)).index);
          }
        }
      }
    }
    return names;
  }

  /** The first member called as a procedure that is not defined, or null. */
  String missingProcedure() {
    for (MemberCall call : calls) {
      if (call.procedure && call.member() == null) {
        return call.member;
      }
    }
    return null;
  }

  /**
   * Runs the block on the connection as one statement: its changes are committed when it ends
   * and undone when an error leaves it (with the JMS events and threads it queued; package
   * variables keep their values, as in the database). Returns the number of rows it changed.
   */
  int run(Connection connection, OracleConnection wrapper, Binds binds) throws SQLException {
    Frame frame = new Frame(connection, wrapper, binds);
    boolean autoCommit = connection.getAutoCommit();
    Savepoint savepoint = null;
    if (autoCommit) {
      connection.setAutoCommit(false);
    } else {
      savepoint = connection.setSavepoint();
    }
    try {
      body.run(frame);
      if (autoCommit) {
        connection.commit();
      }
      return frame.updateCount;
    } catch (SQLException | RuntimeException e) {
      if (autoCommit) {
        connection.rollback();
      } else {
        connection.rollback(savepoint);
      }
      frame.dropQueued();
      throw e;
    } finally {
      if (autoCommit) {
        connection.setAutoCommit(true);
      }
    }
  }

  // ---------------------------------------------------------------- parsing

  private static final class Token {
    final int kind;
    final String text;
    final int start;
    final int end;

    Token(int kind, String text, int start, int end) {
      this.kind = kind;
      this.text = kind == WORD ? text.toLowerCase(Locale.ROOT) : text;
      this.start = start;
      this.end = end;
    }
  }

  private static final int PLACEHOLDER = 1;
  private static final int STRING = 2;
  private static final int WORD = 3;
  private static final int NUMBER = 4;

  private SQLException unsupported(int offset) {
    return new SQLFeatureNotSupportedException("The database stand-in does not support the PL/SQL at \""
        + sql.substring(offset, Math.min(sql.length(), offset + 40)).trim() + "\" in: " + sql.trim());
  }

  private SQLException unsupported() {
    return unsupported(position < tokens.size() ? tokens.get(position).start : sql.length());
  }

  private boolean at(String text) {
    return position < tokens.size() && tokens.get(position).kind != STRING && tokens.get(position).text.equals(text);
  }

  private boolean accept(String text) {
    if (at(text)) {
      position++;
      return true;
    }
    return false;
  }

  private void expect(String text) throws SQLException {
    if (!accept(text)) {
      throw unsupported();
    }
  }

  private String word() throws SQLException {
    if (position >= tokens.size() || tokens.get(position).kind != WORD) {
      throw unsupported();
    }
    return tokens.get(position++).text;
  }

  private String name() throws SQLException {
    StringBuilder name = new StringBuilder(word());
    while (accept(".")) {
      name.append('.').append(word());
    }
    return name.toString();
  }

  private Statement unit() throws SQLException {
    Statement unit;
    if (accept("{")) {
      Placeholder result = accept("?") ? placeholder() : null;
      if (result != null) {
        expect("=");
      }
      expect("call");
      MemberCall call = memberCall(name());
      expect("}");
      call.procedure = result == null;
      unit = result == null ? call : new Assignment(result, call);
    } else if (accept("call")) {
      MemberCall call = memberCall(name());
      call.procedure = true;
      unit = call;
    } else {
      unit = block();
      accept(";");
    }
    if (position < tokens.size()) {
      throw unsupported();
    }
    return unit;
  }

  private BlockStatement block() throws SQLException {
    BlockStatement block = new BlockStatement();
    if (accept("declare")) {
      while (!at("begin")) {
        String local = word();
        if (Arrays.asList("cursor", "type", "procedure", "function", "pragma").contains(local)) {
          throw unsupported();
        }
        // The declared type of a local is skipped, not checked. A local therefore holds whatever
        // value is assigned to it, and "constant" or "not null" in its declaration is not
        // enforced, unlike in Oracle.
        while (!at(":=") && !at(";")) {
          position++;
          if (position >= tokens.size()) {
            throw unsupported();
          }
        }
        block.locals.put(local, accept(":=") ? expression() : null);
        expect(";");
      }
    }
    expect("begin");
    block.body = statements("exception", "end");
    if (accept("exception")) {
      // Only the exception names in EXCEPTIONS can be handled here, while Oracle also handles its
      // other predefined exceptions and exceptions that a block declares.
      while (accept("when")) {
        List<String> names = new ArrayList<String>();
        do {
          names.add(word());
          if (!EXCEPTIONS.contains(names.get(names.size() - 1))) {
            position--;
            throw unsupported();
          }
        } while (accept("or"));
        expect("then");
        block.handlers.put(names, statements("when", "end"));
      }
    }
    expect("end");
    return block;
  }

  private List<Statement> statements(String... ends) throws SQLException {
    List<Statement> statements = new ArrayList<Statement>();
    while (position < tokens.size() && Arrays.stream(ends).noneMatch(this::at)) {
      statements.add(statement());
    }
    return statements;
  }

  private Statement statement() throws SQLException {
    Statement statement;
    if (at("begin") || at("declare")) {
      statement = block();
    } else if (accept("if")) {
      If conditional = new If();
      do {
        conditional.conditions.add(expression());
        expect("then");
        conditional.branches.add(statements("elsif", "else", "end"));
      } while (accept("elsif"));
      if (accept("else")) {
        conditional.conditions.add(new Literal(Boolean.TRUE));
        conditional.branches.add(statements("end"));
      }
      expect("end");
      expect("if");
      statement = conditional;
    } else if (accept("null")) {
      statement = frame -> { };
    } else if (accept("raise")) {
      statement = frame -> {
        if (frame.raised.isEmpty()) {
          throw new SQLException("ORA-06510: raise outside of an exception handler", null, 6510);
        }
        throw frame.raised.peek();
      };
    } else if (accept("close")) {
      String cursor = word();
      statement = frame -> {
        Object value = frame.local(cursor);
        if (!(value instanceof ResultSet) || ((ResultSet) value).isClosed()) {
          throw new SQLException("ORA-01001: invalid cursor " + cursor, null, 1001);
        }
        ((ResultSet) value).close();
      };
    } else if (position < tokens.size() && tokens.get(position).kind == WORD
        && SQL_STATEMENTS.contains(tokens.get(position).text)) {
      statement = sqlStatement();
    } else if (accept("?")) {
      Placeholder target = placeholder();
      expect(":=");
      statement = new Assignment(target, expression());
    } else {
      int start = position;
      String name = name();
      if (!at(":=") && !at("(") && !at(";")) {
        position = start;
        throw unsupported();
      }
      if (accept(":=")) {
        statement = new Assignment(new Name(name), expression());
      } else {
        MemberCall call = memberCall(name);
        call.procedure = true;
        statement = call;
      }
    }
    expect(";");
    return statement;
  }

  private Placeholder placeholder() {
    return new Placeholder(++placeholders);
  }

  /** An SQL statement up to its ";": the select ... into of a block runs without its into list. */
  private Statement sqlStatement() throws SQLException {
    boolean select = at("select");
    int start = tokens.get(position).start;
    StringBuilder text = new StringBuilder();
    List<Integer> indexes = new ArrayList<Integer>();
    List<String> into = new ArrayList<String>();
    int copied = start;
    int depth = 0;
    while (position < tokens.size() && !(depth == 0 && at(";"))) {
      Token token = tokens.get(position);
      if (token.kind == PLACEHOLDER) {
        indexes.add(++placeholders);
      } else if (at("(")) {
        depth++;
      } else if (at(")")) {
        depth--;
      } else if (select && depth == 0 && at("into") && into.isEmpty()) {
        text.append(sql, copied, token.start);
        position++;
        do {
          into.add(name());
        } while (accept(","));
        if (position >= tokens.size()) {
          throw unsupported(start);
        }
        copied = tokens.get(position).start;
        continue;
      }
      position++;
    }
    if (position >= tokens.size() || (select && into.isEmpty())) {
      throw unsupported(start);
    }
    text.append(sql, copied, tokens.get(position - 1).end);
    return new SqlStatement(text.toString(), indexes, select ? into : null);
  }

  private MemberCall memberCall(String member) throws SQLException {
    MemberCall call = new MemberCall(member);
    if (accept("(") && !accept(")")) {
      do {
        boolean named = position + 1 < tokens.size() && tokens.get(position).kind == WORD
            && tokens.get(position + 1).text.equals("=>");
        call.names.add(named ? word() : null);
        if (named) {
          position++;
        }
        call.arguments.add(expression());
      } while (accept(","));
      expect(")");
    }
    calls.add(call);
    return call;
  }

  /**
   * Expressions have no binary operators here, although the tokenizer reads their symbols.
   * Comparisons, arithmetic, "||", "and" and "or" all fail when parsed, while Oracle evaluates
   * them. For example, "if x = 1 then" parses x as a Name, then expects "then" and fails at "=".
   */
  private Expression expression() throws SQLException {
    if (accept("not")) {
      Expression operand = expression();
      // "not" of a null value gives true here, while in Oracle NOT NULL stays null. So an "if not
      // x then" branch runs here for a null x but does not run in Oracle.
      return frame -> !Boolean.TRUE.equals(operand.value(frame));
    }
    // Unary minus works only on a number literal here, while Oracle also negates locals, binds and
    // function results.
    if (accept("-")) {
      Token token = position < tokens.size() ? tokens.get(position++) : null;
      if (token == null || token.kind != NUMBER) {
        throw unsupported();
      }
      return new Literal(number("-" + token.text));
    }
    if (accept("?")) {
      return placeholder();
    }
    Token token = position < tokens.size() ? tokens.get(position) : null;
    if (token != null && token.kind == NUMBER) {
      position++;
      return new Literal(number(token.text));
    }
    if (token != null && token.kind == STRING) {
      position++;
      return new Literal(token.text.substring(1, token.text.length() - 1).replace("''", "'"));
    }
    if (accept("null")) {
      return new Literal(null);
    }
    String name = name();
    if (accept("%")) {
      if (!accept("isopen")) {
        throw unsupported();
      }
      return frame -> {
        Object cursor = frame.local(name);
        return cursor instanceof ResultSet && !((ResultSet) cursor).isClosed();
      };
    }
    return at("(") ? memberCall(name) : new Name(name);
  }

  private static Object number(String text) {
    return text.contains(".") ? new java.math.BigDecimal(text) : (Object) Long.valueOf(text);
  }

  // ---------------------------------------------------------------- the parts of a block

  interface Statement {
    void run(Frame frame) throws SQLException;
  }

  interface Expression {
    Object value(Frame frame) throws SQLException;
  }

  private static final class Literal implements Expression {
    final Object value;

    Literal(Object value) {
      this.value = value;
    }

    @Override
    public Object value(Frame frame) {
      return value;
    }
  }

  static final class Placeholder implements Expression {
    final int index;

    Placeholder(int index) {
      this.index = index;
    }

    @Override
    public Object value(Frame frame) {
      return frame.binds.in(index);
    }
  }

  /** A local, a package variable or constant, or a member function called without arguments. */
  static final class Name implements Expression {
    final String name;

    Name(String name) {
      this.name = name;
    }

    @Override
    public Object value(Frame frame) throws SQLException {
      // Names are resolved only when the expression is evaluated. A block that uses an undeclared
      // name in a branch that never runs therefore succeeds here, while Oracle rejects the whole
      // block when it compiles it.
      if (frame.isLocal(name)) {
        return frame.local(name);
      }
      if (name.contains(".")) {
        Session session = frame.session();
        if (session.variables.containsKey(name)) {
          return session.variables.get(name);
        }
        if (Call.member(name) != null) {
          return new MemberCall(name).value(frame);
        }
        Field constant = constant(name);
        if (constant != null) {
          try {
            return constant.get(null);
          } catch (IllegalAccessException e) {
            throw new SQLException(e);
          }
        }
      }
      return frame.select(name, new ArrayList<Object>());
    }
  }

  private static final class Assignment implements Statement {
    final Expression target;
    final Expression value;

    Assignment(Expression target, Expression value) {
      this.target = target;
      this.value = value;
    }

    @Override
    public void run(Frame frame) throws SQLException {
      frame.assign(target, value.value(frame));
    }
  }

  /** A call of a package member, as a procedure (a statement) or as a function (an expression). */
  static final class MemberCall implements Statement, Expression {
    final String member;
    final List<String> names = new ArrayList<String>();
    final List<Expression> arguments = new ArrayList<Expression>();
    boolean procedure;

    MemberCall(String member) {
      this.member = member;
    }

    Method member() {
      return Call.member(member);
    }

    /** The parameter name of each argument, from the call or from the member's declaration. */
    List<String> parameters(Method method) throws SQLException {
      List<String> declared = method == null || method.getAnnotation(Params.class) == null ? null
          : Arrays.asList(method.getAnnotation(Params.class).value());
      List<String> parameters = new ArrayList<String>();
      for (int i = 0; i < arguments.size(); i++) {
        String name = names.get(i);
        if (name == null && method == null) {
          throw Call.missing(member);
        }
        if (name == null && (declared == null || i >= declared.size())) {
          throw new SQLException("ORA-06550: wrong number of arguments in call to " + member + " ("
              + Call.describe(member) + " declares " + (declared == null ? "no" : declared.size())
              + " parameter names with @Params)", null, 6550);
        }
        if (name != null && declared != null && !declared.contains(name)) {
          throw new SQLException("ORA-06550: " + member + " has no parameter " + name, null, 6550);
        }
        parameters.add(name == null ? declared.get(i) : name);
      }
      return parameters;
    }

    @Override
    public void run(Frame frame) throws SQLException {
      // A missing procedure is reported only when the call runs, so calls placed before it in the
      // block have already run, although the error rolls their changes back. Oracle rejects such a
      // block when it compiles it, before anything runs.
      if (member() == null) {
        throw Call.missing(member);
      }
      value(frame);
    }

    @Override
    public Object value(Frame frame) throws SQLException {
      Method method = member();
      List<Object> values = new ArrayList<Object>();
      for (Expression argument : arguments) {
        values.add(argument.value(frame));
      }
      if (method == null) {
        if (names.stream().anyMatch(name -> name != null)) {
          throw Call.missing(member);
        }
        return frame.select(member, values);
      }
      Call call = new Call(frame, member, parameters(method), arguments, values);
      try {
        return method.invoke(null, call);
      } catch (InvocationTargetException e) {
        if (e.getCause() instanceof SQLException) {
          throw (SQLException) e.getCause();
        }
        throw new SQLException("ORA-06512: " + member + " failed: " + e.getCause(), null, 6512, e.getCause());
      } catch (IllegalAccessException e) {
        throw new SQLException(e);
      }
    }
  }

  private static final class BlockStatement implements Statement {
    final Map<String, Expression> locals = new LinkedHashMap<String, Expression>();
    List<Statement> body;
    final Map<List<String>, List<Statement>> handlers = new LinkedHashMap<List<String>, List<Statement>>();

    @Override
    public void run(Frame frame) throws SQLException {
      Map<String, Object> scope = new HashMap<String, Object>();
      frame.scopes.push(scope);
      try {
        for (Map.Entry<String, Expression> local : locals.entrySet()) {
          scope.put(local.getKey(), local.getValue() == null ? null : local.getValue().value(frame));
        }
        try {
          for (Statement statement : body) {
            statement.run(frame);
          }
        } catch (SQLException e) {
          List<Statement> handler = handler(e);
          if (handler == null) {
            throw e;
          }
          frame.raised.push(e);
          try {
            for (Statement statement : handler) {
              statement.run(frame);
            }
          } finally {
            frame.raised.pop();
          }
        }
      } finally {
        frame.scopes.pop();
      }
    }

    private List<Statement> handler(SQLException e) {
      for (Map.Entry<List<String>, List<Statement>> handler : handlers.entrySet()) {
        for (String name : handler.getKey()) {
          if (name.equals("others") || name.equals("no_data_found") && e.getErrorCode() == 1403
              || name.equals("too_many_rows") && e.getErrorCode() == 1422) {
            return handler.getValue();
          }
        }
      }
      return null;
    }
  }

  private static final class If implements Statement {
    final List<Expression> conditions = new ArrayList<Expression>();
    final List<List<Statement>> branches = new ArrayList<List<Statement>>();

    @Override
    public void run(Frame frame) throws SQLException {
      for (int i = 0; i < conditions.size(); i++) {
        if (Boolean.TRUE.equals(conditions.get(i).value(frame))) {
          for (Statement statement : branches.get(i)) {
            statement.run(frame);
          }
          return;
        }
      }
    }
  }

  private static final class SqlStatement implements Statement {
    final String text;
    final List<Integer> placeholders;
    final List<String> into;

    SqlStatement(String text, List<Integer> placeholders, List<String> into) {
      this.text = text;
      this.placeholders = placeholders;
      this.into = into;
    }

    @Override
    public void run(Frame frame) throws SQLException {
      try (PreparedStatement statement = frame.connection.prepareStatement(OracleModeDataSource.translate(text))) {
        for (int i = 0; i < placeholders.size(); i++) {
          statement.setObject(i + 1, frame.binds.in(placeholders.get(i)));
        }
        if (into == null) {
          frame.updateCount += statement.executeUpdate();
          return;
        }
        try (ResultSet result = statement.executeQuery()) {
          if (!result.next()) {
            throw new SQLException("ORA-01403: no data found", "02000", 1403);
          }
          Object[] row = new Object[into.size()];
          for (int i = 0; i < row.length; i++) {
            row[i] = result.getObject(i + 1);
          }
          if (result.next()) {
            throw new SQLException("ORA-01422: exact fetch returns more than requested number of rows", null, 1422);
          }
          for (int i = 0; i < row.length; i++) {
            frame.assign(new Name(into.get(i)), row[i]);
          }
        }
      }
    }
  }

  /** A public static final field of the package class, for a package constant. */
  private static Field constant(String name) {
    Class<?> type = Call.packageClass(name.substring(0, name.lastIndexOf('.')));
    if (type != null) {
      try {
        Field field = type.getField(name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT));
        if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
          return field;
        }
      } catch (NoSuchFieldException e) {
        return null;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- running

  /** One run of a block: its connection, bound values, locals and the errors being handled. */
  static final class Frame {
    final Connection connection;
    final OracleConnection wrapper;
    final Binds binds;
    final Deque<Map<String, Object>> scopes = new ArrayDeque<Map<String, Object>>();
    final Deque<SQLException> raised = new ArrayDeque<SQLException>();
    int updateCount;
    private Session session;
    private int eventsBefore;
    private int threadsBefore;

    Frame(Connection connection, OracleConnection wrapper, Binds binds) {
      this.connection = connection;
      this.wrapper = wrapper;
      this.binds = binds;
    }

    Session session() throws SQLException {
      if (session == null) {
        session = Session.of(connection);
        eventsBefore = session.jmsEvents.size();
        threadsBefore = session.jmsThreads.size();
      }
      return session;
    }

    /** Drops the JMS events and threads that the block queued, whose changes are undone. */
    void dropQueued() {
      if (session != null) {
        session.jmsEvents.subList(Math.min(eventsBefore, session.jmsEvents.size()), session.jmsEvents.size()).clear();
        session.jmsThreads.subList(Math.min(threadsBefore, session.jmsThreads.size()), session.jmsThreads.size()).clear();
      }
    }

    boolean isLocal(String name) {
      return scopes.stream().anyMatch(scope -> scope.containsKey(name));
    }

    Object local(String name) throws SQLException {
      for (Map<String, Object> scope : scopes) {
        if (scope.containsKey(name)) {
          return scope.get(name);
        }
      }
      throw new SQLException("ORA-06550: " + name + " is not declared", null, 6550);
    }

    /** Gives the value to a placeholder (an out parameter), a local or a package variable. */
    void assign(Expression target, Object value) throws SQLException {
      if (target instanceof Placeholder) {
        binds.out(((Placeholder) target).index, value);
        return;
      }
      String name = target instanceof Name ? ((Name) target).name : null;
      for (Map<String, Object> scope : scopes) {
        if (scope.containsKey(name)) {
          scope.put(name, value);
          return;
        }
      }
      if (name == null || !name.contains(".")) {
        throw new SQLException("ORA-06550: cannot assign to " + (name == null ? "an expression" : name), null, 6550);
      }
      session().variables.put(name, value);
    }

    /**
     * The value of a function or constant that is not a member: one the embedded database defines
     * (an alias or constant of OmsPackages, or its own), selected from dual.
     */
    Object select(String name, List<Object> arguments) throws SQLException {
      StringBuilder text = new StringBuilder("SELECT ").append(name);
      if (!arguments.isEmpty()) {
        text.append('(');
        for (int i = 0; i < arguments.size(); i++) {
          text.append(i == 0 ? "?" : ", ?");
        }
        text.append(')');
      }
      try (PreparedStatement statement = connection.prepareStatement(
          OracleModeDataSource.translate(text.append(" FROM DUAL").toString()))) {
        for (int i = 0; i < arguments.size(); i++) {
          statement.setObject(i + 1, arguments.get(i));
        }
        try (ResultSet result = statement.executeQuery()) {
          result.next();
          return result.getObject(1);
        }
      } catch (SQLException e) {
        if (Arrays.asList(ErrorCode.FUNCTION_NOT_FOUND_1, ErrorCode.COLUMN_NOT_FOUND_1, ErrorCode.SCHEMA_NOT_FOUND_1,
            ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1, ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1).contains(e.getErrorCode())) {
          throw Call.missing(name);
        }
        throw e;
      }
    }
  }
}
