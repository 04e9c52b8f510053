/*
 * Computes the XPath min() over the numeric values of the selected nodes. call() checks that there
 * is exactly one argument and passes it to the static evaluate().
 */
package com.brivanex.oms.model.order.xforms.function;

import java.util.Iterator;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;
import org.jaxen.function.NumberFunction;

/**
 * Minimum Function.
 * in xpath min(...) over the numeric values of the selected nodes.
 * A NaN value gives NaN.
 */
public class MinFunction implements Function {
	private static Double NaN = new Double(Double.NaN);
	
	public Object call(Context context, List args) throws FunctionCallException {
		if (args.size() == 1) {
			return evaluate(args.get(0), context.getNavigator());
		}
		throw new FunctionCallException("min() requires one argument.");
	}

	public static Double evaluate(Object obj, Navigator nav) {
		double min = 0.0;
		double term = 0.0;
		if (obj instanceof List) {
			List list = (List) obj;
			// An empty list skips the loop, so the result is 0.0, not NaN.
			if (list.size() > 0) {
				// The first value seeds min, and the loop reads that element again without
				// changing the result. For [3, 1, 5], min goes 3, 1, 1 and the result is 1.0.
				min = NumberFunction.evaluate(list.get(0), nav).doubleValue();
				Iterator nodeIter = list.iterator();
				while (nodeIter.hasNext()) {
					term = NumberFunction.evaluate(nodeIter.next(), nav).doubleValue();
					// Any non-numeric node makes the whole result NaN at once, and the nodes after
					// it are not read.
					if (NumberFunction.isNaN(term)) {
						return NaN;
					}
					if (term < min) {
						min = term;
					}
				}
			}
		} else {
			min = NumberFunction.evaluate(obj, nav).doubleValue();
			if (NumberFunction.isNaN(term)) {
				return NaN;
			}
		}
		return new Double(min);
	}
}
