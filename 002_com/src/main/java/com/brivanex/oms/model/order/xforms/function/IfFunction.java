package com.brivanex.oms.model.order.xforms.function;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;
import org.jaxen.function.BooleanFunction;
import org.jaxen.function.StringFunction;

/**
 * if(condition, then, else): the string value of the second argument when the first is true,
 * else the string value of the third.
 */
public class IfFunction implements Function {
	public Object call(Context context, List args) throws FunctionCallException {
		// Exactly three arguments are required; any other count fails rather than defaulting the
		// else branch.
		if (args.size() == 3) {
			return evaluate(args.get(0), args.get(1), args.get(2), context.getNavigator());
		}
		throw new FunctionCallException("if() requires three arguments.");
	}

	public static String evaluate(Object condition, Object then, Object otherwise, Navigator nav) {
		// Both branches arrive already evaluated; the chosen one goes through the XPath string()
		// rules, so a node set gives its first node's text.
		return StringFunction.evaluate(BooleanFunction.evaluate(condition, nav).booleanValue() ? then : otherwise, nav);
	}
}
