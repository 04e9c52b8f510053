package com.brivanex.oms.model.filter;

import java.io.Serializable;

/**
 * Common type of the operations a filter can apply to its operands.
 */
public interface Operation extends Serializable {

}
