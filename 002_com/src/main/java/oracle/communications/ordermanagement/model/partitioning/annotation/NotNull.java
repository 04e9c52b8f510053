/*
 * Declares a field marker annotation without attributes, kept at run time for reflective lookup.
 */
package oracle.communications.ordermanagement.model.partitioning.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NotNull {
	
}
