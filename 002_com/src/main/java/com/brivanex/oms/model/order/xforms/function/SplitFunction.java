package com.brivanex.oms.model.order.xforms.function;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;
import org.jaxen.function.StringFunction;

/**
 * split(string, separator): the parts of the string value of the first argument between the
 * occurrences of the (literal) separator.
 */
public class SplitFunction implements Function {
	public Object call(Context context, List args) throws FunctionCallException {
		if (args.size() == 2) {
			return evaluate(args.get(0), args.get(1), context.getNavigator());
		}
		throw new FunctionCallException("split() requires two arguments.");
	}

	public static List<String> evaluate(Object strArg, Object separatorArg, Navigator nav) {
		String str = StringFunction.evaluate(strArg, nav);
		String separator = StringFunction.evaluate(separatorArg, nav);
		// Pattern.quote makes the separator literal, so "." splits on dots. Trailing empty parts
		// are dropped: "a,b,," gives [a, b]; an empty string gives [""].
		return Arrays.asList(str.split(Pattern.quote(separator)));
	}
}
