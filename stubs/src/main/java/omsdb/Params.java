// Stand-in for the product's Oracle database: the parameter names of a package member, as the
// PL/SQL package declares them.
package omsdb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The names of a package member's parameters in declaration order ("a_order_seq_id", ...): a
 * positional argument of a call takes the name at its position, so that positional arguments,
 * "name => ?" arguments and JDBC named parameters reach {@link Call} by the same name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Params {

  String[] value();
}
