/*
 * Computes the XPath avg() over the numbers of a node-set or a single value, leaving NaN terms out
 * of both the sum and the divisor. call() checks that there is exactly one argument and passes it
 * to the static evaluate(). evaluate() starts from the item count, sums each value read with
 * NumberFunction, and divides by the count that is left.
 */
package com.brivanex.oms.model.order.xforms.function;

import java.util.Iterator;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;
import org.jaxen.function.CountFunction;
import org.jaxen.function.NumberFunction;

/**
 * Average Function.
 * in xpath avg(...) over the numeric values of the selected nodes.
 * NaN value flushed out.
 */
public class AvgFunction implements Function {
	/**
	 * Shared boxed NaN, returned when there is nothing to average.
	 */
	private static Double NaN = new Double(Double.NaN);

	public Object call(Context context, List args)
		throws FunctionCallException {
		if (args.size() == 1) {
			return evaluate(args.get(0), context.getNavigator());
		}
		throw new FunctionCallException("avg() requires one argument.");
	}

	public static Double evaluate(Object obj, Navigator nav)
		throws FunctionCallException {
		double term = 0.0;
		// Each NaN term below lowers this count by one. For example, the values 2, 4 and "abc"
		// give a count of 3, which drops to 2; the sum is 6 and the result is 3.0.
		double count = CountFunction.evaluate(obj);
		if (count == 0.0) {
			return NaN;
		}
		double avg = 0.0;
		if (obj instanceof List) {
			List list = (List) obj;
			Iterator nodeIter = list.iterator();
			while (nodeIter.hasNext()) {
				term = NumberFunction.evaluate(nodeIter.next(), nav).doubleValue();
				if (!NumberFunction.isNaN(term)) {
					avg += term;
				} else {
					count -= 1.0;
				}
			}
		} else {
			term = NumberFunction.evaluate(obj, nav).doubleValue();
			if (!NumberFunction.isNaN(term)) {
				avg += term;
			} else {
				count -= 1.0;
			}
		}
		// If every term is NaN, the count falls to 0 and 0.0/0.0 gives NaN.
		if (count >= 0.0) {
			return new Double(avg / count);
		}
		return NaN;
	}
}
