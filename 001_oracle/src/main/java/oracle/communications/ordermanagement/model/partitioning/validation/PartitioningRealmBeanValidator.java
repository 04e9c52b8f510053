/*
 * Checks a partitioning realm object by reflection. validate gathers the fields the realm's class
 * declares, then those of each superclass in turn, and runs each registered field check on each
 * field. The first failing check throws PartitioningRealmValidationException and the walk stops
 * there. One check requires @NotNull fields to hold a value. The other allows at most one @Id
 * field, which may not also carry @Compare. It counts @Id fields in a static counter that validate
 * resets at the start of each call, so the count covers one realm's whole field list.
 */
package oracle.communications.ordermanagement.model.partitioning.validation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.annotation.Compare;
import oracle.communications.ordermanagement.model.partitioning.annotation.Id;
import oracle.communications.ordermanagement.model.partitioning.annotation.NotNull;

/**
 * Native JavaBean validator for partitioning realms.
 */
public class PartitioningRealmBeanValidator {

    /**
     * Generic field validator.
     */
    private static abstract class FieldValidator {
        /**
         * Implementations return normally when the field passes and throw to reject it; fields
         * without the relevant annotation are passed over.
         */
        public abstract void doCheck(PartitioningRealm realm, Field field) throws PartitioningRealmValidationException;
    }

    /**
     * Check that <code>@NotNull</code> fields are not null.
     */
    private static class NotNullFieldValidator extends FieldValidator {

        private NotNullFieldValidator() {
            super();
        }

        public void doCheck(PartitioningRealm realm, Field field) throws PartitioningRealmValidationException {
            if (field.isAnnotationPresent(NotNull.class)) {
                // Lets the private fields of realm classes be read, since the field list includes
                // every declared field and not only public ones.
                field.setAccessible(true);
                try {
                    if (field.get(realm) == null) {
                        throw new PartitioningRealmValidationException("Null value in field '" + field.getName() + "'");
                    }
                } catch (IllegalAccessException iae) {
                    // Reflection failures surface as the same validation exception, so callers
                    // handle a single exception type.
                    throw new PartitioningRealmValidationException(iae);
                }
            }
        }
    }

    /**
     * Check that at most one field is tagged <code>@Id</code> and that it is not also tagged <code>@Compare</code>.
     */
    private static class IdFieldValidator extends FieldValidator {

        private IdFieldValidator() {
            super();
        }

        public void doCheck(PartitioningRealm realm, Field field) throws PartitioningRealmValidationException {
            if (field.isAnnotationPresent(Id.class)) {
                // For example, one @Id field in a subclass and one in its superclass take the
                // counter to 2 on the second, which throws.
                ++idFieldCounter;
                if (idFieldCounter > 1) {
                    throw new PartitioningRealmValidationException("Too many fields tagged @Id");
                }
                // Only fields that carry @Id reach this test, so @Compare on its own is accepted.
                if(field.isAnnotationPresent(Compare.class)){
                    throw new PartitioningRealmValidationException("@Id field cannot be tagged @Compare");
                }
            }
        }
    }

    private static final List<FieldValidator> FIELD_VALIDATORS = new ArrayList<FieldValidator>();
    static {
        FIELD_VALIDATORS.add(new NotNullFieldValidator());
        FIELD_VALIDATORS.add(new IdFieldValidator());
    }

    private static int idFieldCounter;

    /**
     * Private constructor.
     */
    private PartitioningRealmBeanValidator() {
        super();
    }

    /**
     * Validate the given partitioning realm.
     *
     * @param realm the partitioning realm.
     * @throws PartitioningRealmValidationException any error.
     */
    public static void validate(PartitioningRealm realm) throws PartitioningRealmValidationException {
        // Without this reset, a count left over from an earlier realm would make a later valid
        // realm with one @Id field fail.
        idFieldCounter = 0;
        List<Field> fields = getFields(new ArrayList<Field>(), realm.getClass());
        for (Field field : fields) {
            for (FieldValidator validator : FIELD_VALIDATORS) {
                validator.doCheck(realm, field);
            }
        }
    }

    /**
     * Appends the class's own fields first and then recurses into the superclass until
     * getSuperclass returns null. Static fields are included because getDeclaredFields returns
     * them too.
     */
    private static List<Field> getFields(List<Field> fields, Class<?> clazz) {
        fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
        if (null != clazz.getSuperclass()) {
            fields = getFields(fields, clazz.getSuperclass());
        }
        return fields;
    }
}
