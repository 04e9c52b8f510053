package com.brivanex.oms.model.order.xforms.function;

import java.util.Iterator;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;
import org.jaxen.function.StringFunction;

/**
 * Extended Count Function.
 * count() will only get all nodes selected by Xpath.
 * count-not-empty() will only count not empty values of selected elements.
 * Element is empty in case its text value is empty, null or absent.
 */
public class CountNotEmptyFunction implements Function {
	public Object call(Context context, List args)
		throws FunctionCallException {
		if (args.size() == 1) {
			return evaluate(args.get(0), context.getNavigator());
		}
		throw new FunctionCallException("count-not-empty() requires one argument.");
	}

	/**
	 * A node counts only when its string value is non-empty. Whitespace-only text still counts
	 * because it is not trimmed.
	 */
	public static Double evaluate(Object obj, Navigator nav) {
		double count = 0.0;
		if (obj instanceof List) {
			List list = (List) obj;
			Iterator nodeIter = list.iterator();
			while (nodeIter.hasNext()) {
				String term = StringFunction.evaluate(nodeIter.next(), nav);
				if (term != null && !term.equals("")) {
					count += 1.0;
				}
			}
		} else {
			String term = StringFunction.evaluate(obj, nav);
			if (term != null && !term.equals("")) {
				count += 1.0;
			}
		}
		return new Double(count);
	}
}
