/*
 * HashMap from Long keys to ComplexTypeManager values; only this package or subclasses can
 * construct it.
 */
package oracle.communications.ordermanagement.datadictionary;

import java.util.HashMap;

/**
 * Map of ComplexTypeManager.
 */
public class SolutionComplexTypeMap extends HashMap<Long, ComplexTypeManager> {

	private static final long serialVersionUID = -4436456297803299984L;

	protected SolutionComplexTypeMap() {}
}
