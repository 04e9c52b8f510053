/*
 * Validates a partitioning realm bean by reflection. validate gathers the fields declared on the
 * bean's class and each superclass, then runs every registered check on every field, stopping at
 * the first exception. The Id check uses a static counter that validate resets first, so the count
 * covers all fields of one bean.
 */
package oracle.communications.ordermanagement.model.partitioning.validation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.communications.ordermanagement.model.partitioning.PartitioningRealm;
import oracle.communications.ordermanagement.model.partitioning.annotation.Compare;
import oracle.communications.ordermanagement.model.partitioning.annotation.Id;
import oracle.communications.ordermanagement.model.partitioning.annotation.NotNull;

/**
 * Static validation of the fields in the given partitioning realm entity bean.
 * 
 *
 */
public class PartitioningRealmBeanValidator {
	
	
	/**
	 * Internal field validation
	 */
	private abstract static class FieldValidator {
		
		/**
		 * Throws when the field breaks this check's rule, and returns quietly when the field
		 * passes or lacks the annotation.
		 */
		public abstract void doCheck(PartitioningRealm bean, Field field) 
			throws PartitioningRealmValidationException;
	}
	
	
	/**
	 * Any field tagged as @NotNull must have a non-null object value.
	 */
	private static class NotNullFieldValidator extends FieldValidator  {
		private NotNullFieldValidator() {}
		
		@Override
		public void doCheck(PartitioningRealm bean, Field field) 
				throws PartitioningRealmValidationException {
		
			if (field.isAnnotationPresent(NotNull.class)) {
				boolean accessible = field.isAccessible();
				
				try {
					if (!accessible) {
						int modifiers = field.getModifiers();
						
						if (!Modifier.isPublic(modifiers)) {
							field.setAccessible(true);
						}
					}
					
					// Field.get boxes primitive values, so a primitive field never fails this
					// check.
					if (null == field.get(bean)) {
						throw new PartitioningRealmValidationException("Null value in field '" 
								+ field.getName() + "'");
					}
					
				} catch (SecurityException | IllegalAccessException e) {
					// Reflection failures are rewrapped so that callers only handle the one
					// checked exception type.
					throw new PartitioningRealmValidationException("Unable to perform "
							+ "null check on field " + field, e);
				
				} finally {
					// Restore only when this code opened the field: it was closed before and is
					// open now.
					boolean changedAccessibility = !accessible && field.isAccessible();
					
					if (changedAccessibility) {
						try {
							// A failure here is swallowed so that it cannot replace an exception
							// already leaving the try block.
							field.setAccessible(accessible);
						} catch (SecurityException e) {}
					}
				}
			}
		}
	}
	
	
	/**
	 * Only one @Id field should be tagged, and it should not specify any @Compare options
	 */
	private static class IdFieldValidator extends FieldValidator {
		private IdFieldValidator() {}
		
		@Override
		public void doCheck(PartitioningRealm bean, Field field) 
			throws PartitioningRealmValidationException {
	
			if (field.isAnnotationPresent(Id.class)) {
				// The count spans all fields of the bean, so the second Id field raises it to 2
				// and throws.
				if (++idFieldCounter > 1) {
					throw new PartitioningRealmValidationException("Too many fields tagged @Id");
				}
				
				if (field.isAnnotationPresent(Compare.class)) {
					throw new PartitioningRealmValidationException("@Id field cannot be tagged @Compare");
				}
			}
		}
	}
	
	/**
	 * Each field gets the null check before the Id check, which decides which error is reported
	 * first.
	 */
	private static final List<FieldValidator> FIELD_VALIDATORS = new ArrayList<>();
	static {
		FIELD_VALIDATORS.add(new NotNullFieldValidator());
		FIELD_VALIDATORS.add(new IdFieldValidator());
	}
	
	private static int idFieldCounter;
	
	
	private PartitioningRealmBeanValidator() {}

	/**
	 * Validate every field in the partitioning realm bean, if any validation
	 * fails a PartitioningRealmValidationException is thrown.
	 * 
	 * @param realm
	 *            the partitioning realm to be validated
	 * @throws PartitioningRealmValidationException
	 */
	public static void validate(PartitioningRealm realm) throws PartitioningRealmValidationException {
		// Without this reset, Id fields from an earlier bean would add to the count.
		idFieldCounter = 0;
		
		List<Field> fields = getFields(new ArrayList<Field>(), realm.getClass());
		for (Field field: fields) {
			for (FieldValidator validator: FIELD_VALIDATORS) {
				validator.doCheck(realm, field);
			}
		}
	}
	
	private static List<Field> getFields(List<Field> fields, Class<?> clazz) {
		// getDeclaredFields includes private fields but not inherited ones, hence the walk up the
		// superclass chain, with subclass fields listed first.
		fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
		if (null != clazz.getSuperclass()) {
			fields = getFields(fields, clazz.getSuperclass());
		}
		return fields;
	}

}
