/*
 * XPath extension function for Jaxen. call accepts exactly two arguments and passes them to
 * evaluate, which turns both into XPath string values with the context's navigator before
 * matching.
 */
package com.brivanex.oms.model.order.xforms.function;

import java.util.List;
import java.util.regex.Pattern;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;
import org.jaxen.function.StringFunction;

/**
 * match(string, pattern): true when the regular expression matches somewhere in the string value
 * of the first argument.
 */
public class MatchFunction implements Function {
	public Object call(Context context, List args) throws FunctionCallException {
		if (args.size() == 2) {
			return evaluate(args.get(0), args.get(1), context.getNavigator());
		}
		throw new FunctionCallException("match() requires two arguments.");
	}

	public static Boolean evaluate(Object strArg, Object patternArg, Navigator nav) {
		String str = StringFunction.evaluate(strArg, nav);
		String pattern = StringFunction.evaluate(patternArg, nav);
		// find() looks for a match anywhere in the string, so match("abc", "b") is true. The
		// pattern is compiled again on every call.
		return Boolean.valueOf(Pattern.compile(pattern).matcher(str).find());
	}
}
