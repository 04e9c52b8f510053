/*
 * Declares a marker annotation for fields, with no attributes, readable through reflection at run
 * time.
 */
package oracle.communications.ordermanagement.model.partitioning.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Compare {

}
