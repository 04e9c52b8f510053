// Stand-in for the Oracle JDBC driver's STRUCT: a value of a database object type. The project
// only passes STRUCTs it was given on into an ARRAY; no member of it is called.
package oracle.sql;

public abstract class STRUCT extends Datum {
}
