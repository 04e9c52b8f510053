/*
 * Extends the visitor contract with a typed callback for each visited object.
 */
package com.brivanex.oms.util;

public interface ObjectVisitor<E> extends Visitor{
	public void visitObject (final E o);
}
