// Stand-in for the Oracle JDBC driver's Datum: the common base of values in the database's own
// form (ARRAY, STRUCT), as returned by ORAData.toDatum and CustomDatum.toDatum.
package oracle.sql;

public abstract class Datum {
}
