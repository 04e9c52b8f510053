/*
 * Computes the XPath max() over the numeric values of the selected nodes. call() checks that there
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
 * Maximum Function.
 * in xpath max(...) over the numeric values of the selected nodes.
 * A NaN value gives NaN.
 */
public class MaxFunction implements Function {
	private static Double NaN = new Double(Double.NaN);
	
	public Object call(Context context, List args) throws FunctionCallException {
		if (args.size() == 1) {
			return evaluate(args.get(0), context.getNavigator());
		}
		throw new FunctionCallException("max() requires one argument.");
	}

	public static Double evaluate(Object obj, Navigator nav) {
		double max = 0.0;
		double term = 0.0;
		if (obj instanceof List) {
			List list = (List) obj;
			// An empty list skips the loop, so the result is 0.0, not NaN.
			if (list.size() > 0) {
				// The first value seeds max, and the loop reads that element again without
				// changing the result. For [3, 7, 5], max goes 3, 7, 7 and the result is 7.0.
				max = NumberFunction.evaluate(list.get(0), nav).doubleValue();
				Iterator nodeIter = list.iterator();
				while (nodeIter.hasNext()) {
					term = NumberFunction.evaluate(nodeIter.next(), nav).doubleValue();
					// Any non-numeric node makes the whole result NaN at once, and the nodes after
					// it are not read.
					if (NumberFunction.isNaN(term)) {
						return NaN;
					}
					if (max < term) {
						max = term;
					}
				}
			}
		} else {
			max = NumberFunction.evaluate(obj, nav).doubleValue();
			if (NumberFunction.isNaN(term)) {
				return NaN;
			}
		}
		return new Double(max);
	}
}
