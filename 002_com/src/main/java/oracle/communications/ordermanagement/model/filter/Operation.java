package oracle.communications.ordermanagement.model.filter;

import java.io.Serializable;

/**
 * Marker type; callers cast to the concrete class to read its values.
 */
public interface Operation extends Serializable {
	// no specific method for an operation, however each operation will have his own methods

}
