package com.brivanex.oms.model.order.xforms.function;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.Navigator;
import org.jaxen.function.StringFunction;

/**
 * Design to cope with custom known-value boolean values such as
 * true, 1, yes. Regular xpath boolean() function regular treat all
 * strings as true.
 */
public class BooleanFromStringFunction implements Function {
	public Object call(Context context, List args) throws FunctionCallException {
		if (args.size() == 1) {
			return evaluate(args.get(0), context.getNavigator());
		}
		throw new FunctionCallException("boolean-from-string() requires one string parameter");
	}

	/**
	 * Comparison is case-insensitive because the string is lowercased first. Any value other than
	 * true, 1 or yes, including an empty string, gives FALSE.
	 */
	public static Boolean evaluate(Object strArg, Navigator nav) {
		String str = StringFunction.evaluate(strArg, nav).toLowerCase();
		if (str.equals("true") || str.equals("1") || str.equals("yes") || Boolean.valueOf(str).booleanValue())
			return Boolean.TRUE;
		else
			return Boolean.FALSE;
	}
}
