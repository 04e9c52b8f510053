/*
 * Unchecked exception that ends a view walk; DefaultViewWalker rethrows it while swallowing other
 * errors, and one shared instance is predefined.
 */
package com.brivanex.oms.view.visitor;

public class ViewVisitAbortedException extends RuntimeException
{
	public static final ViewVisitAbortedException VIEW_VISIT_ABORTED_EXCEPTION = new ViewVisitAbortedException("Visit aborted");
	public ViewVisitAbortedException(String msg)
	{
		super(msg);
	}

	public ViewVisitAbortedException(String msg, Throwable err)
	{
		super(msg, err);
	}
}
