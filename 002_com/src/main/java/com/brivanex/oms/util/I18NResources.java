package com.brivanex.oms.util;

import com.brivanex.oms.model.datadictionary.BaseDataType;
import com.brivanex.oms.model.datadictionary.DVDate;
import com.brivanex.oms.model.datadictionary.DVDateFormat;
import com.brivanex.oms.model.datadictionary.DVDateTime;
import com.brivanex.oms.model.datadictionary.DVDateTimeFormat;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.util.date.DateFormatParser;
import com.brivanex.oms.util.date.ZapatecDateFormatVisitor;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletRequest;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.util.ThreadLocalMap;

import org.apache.commons.collections4.Transformer;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains localization helper methods.
 */
public final class I18NResources {
	private static final Log LOG = LogFactory.getLog(I18NResources.class);

	/**
	 * Per-thread time zone; unset threads fall back to the JVM default in getThreadLocalTimeZone.
	 */
	private static ThreadLocal<TimeZone> threadLocal = new ThreadLocal<TimeZone>();

    /**
     * SimpleDateFormat is not thread-safe, so cached formatters live in a per-thread map keyed by
     * pattern plus the other constructor arguments.
     */
    private static Map<MultiKey<?>, SimpleDateFormat> dateFormatterMap = new ThreadLocalMap();
    
	/**
	 * Converts a Java date pattern into the Zapatec calendar format by walking it with the
	 * visitor; results are cached per pattern.
	 */
	private static Transformer<String, String> zapatecDateTimeFormatTransformer = new Transformer<String, String>() {
    	@Override
		public String transform(String dateFormat) {
    		ZapatecDateFormatVisitor visitor = new ZapatecDateFormatVisitor();
	        DateFormatParser.visitDateFormat(dateFormat, visitor);
	        return visitor.getResult().toString();
		}
    };
	
    /**
     * Lazy map: a get on a missing pattern runs the transformer and stores the result, so each
     * pattern is converted at most once per map.
     */
    private static Map<String, String> zapatecDateTimeFormatMap = LazyMap
	        .lazyMap(new ThreadLocalMap(), zapatecDateTimeFormatTransformer);
    
    static {
        // ensure date formatters in map for thread local are cleared on refresh
        RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory
                .getRefreshListenerRegistry();
        // With no registry, the caches are never replaced and keep their formatters for the life
        // of the class.
        if (refreshListenerRegistry != null) {
            refreshListenerRegistry.addListener(new RefreshListener() {

                @Override
                public void refresh() {
                    try {
                        // Replacing the maps rather than clearing them drops every thread's cached
                        // formatters at once.
                        dateFormatterMap = new ThreadLocalMap();
                        zapatecDateTimeFormatMap = LazyMap.lazyMap(new ThreadLocalMap(),
                                zapatecDateTimeFormatTransformer);
                    } catch (Exception x) {
                        LOG.error("Failed to clear thread local date format maps", x);
                    }
                }

            });
        }
    }

	/**
	 * Base name of the resource bundles used by OMS.
	 */
	public static final String RESOURCE_BUNDLE = "resources/resources";

    private static Log log_logI18NMissingResourceException = LogFactory
	        .getLog("com.brivanex.oms.core.logI18NMissingResourceException");
	private static MessageFormat msglogI18NMissingResourceException = new MessageFormat(
	        "Unable to locate resource bundle: file name {0}_ {1}.properties with key(s) {2}.");

	/**
	 * Returns resource bundle for a specified locale.
	 * @param baseName resource bundle file name
	 * @param locale selected locale
	 * @return a resource bundle for a specified locale
	 * @throws NullPointerException if <code>baseName</code> or <code>locale</code> is <code>null</code>
	 */
	public static ResourceBundle getResourceBundle(String baseName, Locale locale) {
		// Uses the context class loader so bundles on the web application's class path are found.
		return ResourceBundle.getBundle(baseName, locale, Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Returns localization <i>Locale</i> for a specified HTTP servlet request.
	 * @param request object to determine localization
	 * @return <i>Locale</i> in which user prefers to see the content of the page,
	 * or the default locale if <code>request</code> is <code>null</code>
	 */
	public static Locale getLocale(ServletRequest request) {
		// A null request gives the JVM default locale, not a failure.
		if (request == null ) return Locale.getDefault();
		return request.getLocale();
	}
	
	/**
	 * Returns text value of the specified resource key in the resource bundle for
	 * the specified locale.
	 * @param keyName resource key
	 * @param locale selected locale
	 * @return text value of the specified resource key in the resource bundle for
	 * the specified locale
	 */
	public static String getString(String keyName, Locale locale) {
        try {
            return getResourceBundle(RESOURCE_BUNDLE, locale).getString(keyName);
        } catch (MissingResourceException e) {
            // Logs the missing key and rethrows, so callers can still fall back to a JDK default.
            logI18NMissingResourceException(RESOURCE_BUNDLE, locale.toString(), keyName);
            throw e;
        }
	}

    /**
     * Logs only when error logging is enabled; always returns null.
     */
    public static String logI18NMissingResourceException(String baseName, String locale, String key) {
        if (log_logI18NMissingResourceException.isErrorEnabled()) {
            Object[] args = { baseName, locale, key };
            log_logI18NMissingResourceException.error(msglogI18NMissingResourceException
                    .format(args));
        }
        return null;
    }


	/**
	 * Returns a displayed text value for the specified resource key in the resource bundle for
	 * the specified locale.
	 * @param textName resource key
	 * @param locale selected locale
	 * @return a displayed text value for the specified resource key in the resource bundle for
	 * the specified locale
	 */
	public static String getText(String textName, Locale locale) {
		return getString("text." + textName, locale);
	}

	/**
	 * Returns a displayed description value for the specified resource key in the resource bundle for
	 * the specified locale.
	 * @param descripName resource key
	 * @param locale selected locale
	 * @return a displayed description value for the specified resource key in the resource bundle for
	 * the specified locale
	 */
	public static String getDescription(String descripName, Locale locale) {
		return getString("description." + descripName, locale);
	}

	/**
	 * Returns a displayed error value for the specified resource key in the resource bundle for
	 * the specified locale.
	 * @param textName resource key
	 * @param locale selected locale
	 * @return a displayed error value for the specified resource key in the resource bundle for
	 * the specified locale
	 */
	public static String getError(String textName, Locale locale) {
		return getString("error." + textName, locale);
	}

	/**
	 * Returns a title of the web page for the specified logical name in the resource bundle for
	 * the specified locale.
	 * @param pageName logical name of the web page
	 * @param locale selected locale
	 * @return a title of the web page for the specified logical name in the resource bundle for
	 * the specified locale
	 */
	public static String getTitle(String pageName, Locale locale) {
		return getString("page." + pageName + ".title", locale);
	}

	/**
	 * Returns <i>alt</i> text for the specified image in the resource bundle for the specified locale.
	 * @param imageName image file name, e.g. save.gif
	 * @param locale selected locale
	 * @return <i>alt</i> text for the specified image in the resource bundle for the specified locale
	 */
	public static String getImageAltText(String imageName, Locale locale) {
		return getString("image." + imageName + ".alt", locale);
	}

	/**
	 * Returns full image URL (including image file name) of the specified image in the resource bundle for
	 * the specified locale.
	 * @param imageName image file name, e.g. save.gif
	 * @param locale selected locale
	 * @return full image URL (including image file name) of the specified image in the resource bundle for
	 * the specified locale
	 */
	public static String getImageSrc(String imageName, Locale locale) {
		return getString("image." + imageName + ".src", locale);
	}

	/**
	 * Returns <i>encoding</i> text for the specified locale.
	 * @param locale selected locale
	 * @return <i>encoding</i> text for the specified locale
	 */
	public static String getPageEncoding(Locale locale) {
		
		return getString("format.encoding", locale);
		
	}

	/**
	 * Returns a currency format for the specified locale.
	 * @param locale selected locale
	 * @return a currency format for the specified locale
	 */
	public static String getCurrencyFormat(Locale locale) {
		// A missing "format.currency" key falls back to the JDK currency pattern for the locale.
		try {
		return getString("format.currency", locale);
		}
		catch (MissingResourceException e) {
    		NumberFormat format = NumberFormat.getCurrencyInstance(locale);
    		
        	// Assumes the JDK currency instance is a DecimalFormat; otherwise this cast throws
        	// ClassCastException.
        	return ((DecimalFormat)format).toPattern();
		}
		
	}

	/**
	 * Returns a currency symbol for the specified locale.
	 * @param locale selected locale
	 * @return a currency symbol for the specified locale
	 */
	public static String getCurrencySymbol(Locale locale) {
		try {
		return getString("format.currencysymbol", locale);
		}
		catch (MissingResourceException e) {
    		NumberFormat format = NumberFormat.getCurrencyInstance(locale);
    		return ((DecimalFormat)format).getDecimalFormatSymbols().getCurrencySymbol();
		}
		
	}

	/**
	 * Returns a <i>date</i> display format for the specified locale.
	 * @param locale selected locale
	 * @return a <i>date</i> display format for the specified locale
	 * @exception MissingResourceException no default date format for specified locale
	 */
	public static String getDateDisplayFormat(Locale locale) {
		// A bundle key overrides the JDK's LONG date pattern; the original exception is rethrown
		// when the JDK format has no pattern.
		try {
		return getString("format.date.display", locale);
		}
		catch (MissingResourceException ex) {
            DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, locale);
            if (format instanceof SimpleDateFormat) {
                return ((SimpleDateFormat) format).toPattern();
            } else {
                throw ex;
            }
		}
	}

	/**
	 * Returns a <i>date and time</i> format for the specified locale.
	 * @param locale selected locale
	 * @return a <i>date and time</i> format for the specified locale
	 * @exception MissingResourceException no default date format for specified locale
	 */
	public static String getDateTimeDisplayFormat(Locale locale) {
		try {
		return getString("format.datetime.display", locale);
		}
		catch (MissingResourceException ex) {
			
            // Fallback uses a LONG date with a MEDIUM time.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, locale);
            if (format instanceof SimpleDateFormat) {
                return ((SimpleDateFormat) format).toPattern();
            } else {
                throw ex;
            }
		}
	}

	/**
	 * Returns a data entry date format for the specified locale.
	 * @param locale selected locale
	 * @return a data entry date format for the specified locale
	 */
	public static String getDateInputFormat(Locale locale) {
		try {
		return getString("format.date.input", locale);
		}
		catch (MissingResourceException ex) {
			// Input dates fall back to the SHORT JDK pattern.
			DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
			if (format instanceof SimpleDateFormat) {
	        	return ((SimpleDateFormat)format).toPattern();
			}
			else {
				throw ex;
			}
			
		}
	}

	/**
	 * Returns a data entry date format that can be used by Zapatec for the specified locale.
	 * @param locale selected locale
	 * @return a data entry date format that can be used by Zapatec for the specified locale
	 */
	public static String getZaptecDateFormat(Locale locale) {
		
		
		// Derived from the display format, not the input format, despite the name.
		return getZapatecDateTimeFormat(getDateDisplayFormat(locale));
	}

	/**
	 * Returns a data and time format for the specified locale.
	 * @param locale selected locale
	 * @return a data and time format for the specified locale
	 */
	public static String getDateTimeInputFormat(Locale locale) {
		try {
		return getString("format.datetime.input", locale);
		}
		catch (MissingResourceException ex) {
			// Fallback uses a SHORT date with a LONG time.
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, locale);
	        if (format instanceof SimpleDateFormat) {
	        	
	        	return ((SimpleDateFormat)format).toPattern();
	        	
	        }
	        else {
	        	throw ex;
	        }
			
		}
	}

	/**
	 * Returns a data and time format that can be used by Zapatec for the specified locale.
	 * @param locale selected locale
	 * @return a data and time format that can be used by Zapatec for the specified locale
	 */
	public static String getZaptecDateTimeFormat(Locale locale) {
		
		return getZapatecDateTimeFormat(getDateTimeDisplayFormat(locale));
		

	}
	
	/**
	 * Returns localized am and pm strings.
	 * @param locale selected locale
	 * @return am and pm strings
	 */
	public static String[] getAMPMFormat(Locale locale) {
		SimpleDateFormat dateFormatter;
		try {
			// Both keys must be non-empty to be used; if either is empty, or either is missing
			// (catch below), the strings come from the locale's DateFormatSymbols.
			if (I18NResources.getString("format.am", locale).equals("") ||
				I18NResources.getString("format.pm", locale).equals("")
			)
			{
				// Lenient is false, but only the symbols of the formatter are read here.
				dateFormatter = getDateFormat(getDateTimeInputFormat(locale), false /* lenient*/, locale);
				return dateFormatter.getDateFormatSymbols().getAmPmStrings();
			}
			return new String[] { getString("format.am", locale), getString("format.pm", locale)};
		}
		catch (java.util.MissingResourceException ex) {
			dateFormatter = getDateFormat(getDateTimeInputFormat(locale), false /* Lenient*/, locale);
    		return dateFormatter.getDateFormatSymbols().getAmPmStrings();
			
		}
		
	}
	
	/**
	 * Returns the Zapatec <code>calendar_str</code> equivalent attribute to the specified Java date/time format
	 * @param simpleDateTimeFormat data/time format
	 * @return Zapatec <code>calendar_str</code> equivalent attribute to the specified Java date/time format
	*/
	
	public static String getZapatecDateTimeFormat(String simpleDateTimeFormat) {
		// A cache miss converts and stores the pattern in the current map.
		return zapatecDateTimeFormatMap.get(simpleDateTimeFormat);
		
	}

	/**
	 * Returns formatted message for the specified message variables.
	 * @param msgName message key in the resource bundle
	 * @param params message variables
	 * @param locale selected locale
	 * @return formatted message for the specified message variables
	 */
	public static String formatMessage(String msgName, Object[] params, Locale locale) {
		String msg = getText(msgName, locale);
		// Assumes the resource text is a MessageFormat pattern, so single quotes and braces in it
		// follow MessageFormat quoting rules.
		return MessageFormat.format(msg, params);
	}

	/**
	 * Returns formatted message for the specified message variable.
	 * @param msgName message key in the resource bundle
	 * @param param1 message variable
	 * @param locale selected locale
	 * @return formatted message for the specified message variable
	 */
	public static String formatMessage(String msgName, Object param1, Locale locale) {
		return formatMessage(msgName, new Object[] { param1 }, locale);
	}

	/**
	 * Returns formatted message for the specified message variables.
	 * @param msgName message key in the resource bundle
	 * @param param1 message variable
	 * @param param2 message variable
	 * @param locale selected locale
	 * @return formatted message for the specified message variables
	 */
	public static String formatMessage(String msgName, Object param1, Object param2, Locale locale) {
		return formatMessage(msgName, new Object[] { param1, param2 }, locale);
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Error message functions
	/////////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns formatted error message for the specified message variables.
	 * @param msgName message key in the resource bundle
	 * @param params message variables
	 * @param locale selected locale
	 * @return formatted error message for the specified message variables
	 */
	public static String formatErrorMessage(String msgName, Object[] params, Locale locale) {
		String msg = getError(msgName, locale);
		return MessageFormat.format(msg, params);
	}

	/**
	 * Returns formatted error message for the specified message variable.
	 * @param msgName message key in the resource bundle
	 * @param param1 message variable
	 * @param locale selected locale
	 * @return formatted error message for the specified message variable
	 */
	public static String formatErrorMessage(String msgName, Object param1, Locale locale) {
		return formatErrorMessage(msgName, new Object[] { param1 }, locale);
	}

	/**
	 * Returns formatted error message for the specified message variables.
	 * @param msgName message key in the resource bundle
	 * @param param1 message variable
	 * @param param2 message variable
	 * @param locale selected locale
	 * @return formatted error message for the specified message variables
	 */
	public static String formatErrorMessage(String msgName, Object param1, Object param2, Locale locale) {
		return formatErrorMessage(msgName, new Object[] { param1, param2 }, locale);
	}

	/**
	 * Returns sorted list.

	 * @param list list to sort
	 * @param locale selected locale
	 * @return sorted list
	 */
	public static <T> List<T> getSortedList(List<T> list, Locale locale) {
        // Sorts a copy; the caller's list is left unchanged.
        List<T> tmpList = new ArrayList<T>(list);
   		Collections.sort(tmpList, new CollatableCollator(locale));
   		return tmpList;
	}

    public static <T> List<T> getSortedList(Set<T> set, Locale locale) {
        List<T> tempList = new ArrayList<T>(set);
        Collections.sort(tempList, new CollatableCollator(locale));
        return tempList;
    }

    public static <K, V> List<V> getSortedList(Map<K, V> map, Locale locale) {
        // Only the values are sorted; keys are dropped.
        List<V> tempList = new ArrayList<V>(map.values());

        Collections.sort(tempList, new CollatableCollator(locale));
        return tempList;
    }
    /**
     * no default lenient
     * @param dateFormat
     * @param lenient
     * @return
     */
    public static SimpleDateFormat getDateFormat(String dateFormat, boolean lenient) { 
        // The empty string keeps this key distinct from the Locale and symbols keys used by the
        // other overloads.
        MultiKey<?> key = new MultiKey(dateFormat, "");
        SimpleDateFormat dateFormatter = dateFormatterMap.get(key);
        if (dateFormatter == null) {
        	dateFormatter = new SimpleDateFormat(dateFormat);
            dateFormatterMap.put(key, dateFormatter);
        }
        // Lenient is set on each call because the cached instance is shared by every caller on
        // this thread.
        dateFormatter.setLenient(lenient);
        return dateFormatter;
    }
    
    public static SimpleDateFormat getDateFormat(String dateFormat, boolean lenient, DateFormatSymbols dateFormatSymbols) { 
        MultiKey<?> key = new MultiKey(dateFormat, dateFormatSymbols);
        SimpleDateFormat dateFormatter = dateFormatterMap.get(key);
        if (dateFormatter == null) {
        	dateFormatter = new SimpleDateFormat(dateFormat, dateFormatSymbols);
            dateFormatterMap.put(key, dateFormatter);
        }
        dateFormatter.setLenient(lenient);
        return dateFormatter;
    }
    
    public static SimpleDateFormat getDateFormat(String dateFormat, boolean lenient, Locale locale) { 
        MultiKey<?> key = new MultiKey(dateFormat, locale);
        SimpleDateFormat dateFormatter = dateFormatterMap.get(key);
        if (dateFormatter == null) {
        	dateFormatter = new SimpleDateFormat(dateFormat, locale);
            dateFormatterMap.put(key, dateFormatter);
        }
        dateFormatter.setLenient(lenient);
        return dateFormatter;
    }
    
    private static SimpleDateFormat getDateFormat(String dateFormat, boolean lenient, TimeZone timezone, Locale locale) { 
        MultiKey<?> key = new MultiKey(dateFormat, timezone, locale);
        SimpleDateFormat dateFormatter = dateFormatterMap.get(key);
        if (dateFormatter == null) {
        	dateFormatter = new SimpleDateFormat(dateFormat, locale);
            // The time zone is part of the key, yet it is still set on each call, matching the
            // other overloads.
            dateFormatterMap.put(key, dateFormatter);
        }
        dateFormatter.setLenient(lenient);
        dateFormatter.setTimeZone(timezone);
        return dateFormatter;
    }
    
    public static SimpleDateFormat getDateFormat(String dateFormat, boolean lenient, TimeZone timezone) { 
        MultiKey<?> key = new MultiKey(dateFormat, timezone);
        SimpleDateFormat dateFormatter = dateFormatterMap.get(key);
        if (dateFormatter == null) {
        	dateFormatter = new SimpleDateFormat(dateFormat);
            dateFormatterMap.put(key, dateFormatter);
        }
        dateFormatter.setLenient(lenient);
        dateFormatter.setTimeZone(timezone);
        return dateFormatter;
    }
    
    /**
     * Returns a new, uncached formatter that the caller owns outright, unlike the thread-local
     * ones.
     */
    public static SimpleDateFormat getNoMapDateFormat(String dateFormat, boolean lenient, Locale locale) { 
    	SimpleDateFormat dateFormatter;
        
        dateFormatter = new SimpleDateFormat(dateFormat, locale);
        
        dateFormatter.setLenient(lenient);
        return dateFormatter;
    }
    
	public static String formatDate(Date date, String dateFormat) {
		// Uses the JVM default locale and time zone.
		return getDateFormat(dateFormat, false /* lenient*/).format(date);
	}
	
	/**
	 * 
	 * @param date
	 * @param dateFormat
	 * @param locale
	 * @return
	 */
	public static String formatDate(Date date, String dateFormat, Locale locale) {
		return getDateFormat(dateFormat, false /* Lenient*/, locale).format(date);
	}
	
	/**
	 * Special formatter for Date to convert to string to special timezone.
	 * @param date
	 * @param dateFormat
	 * @param timeZone
	 * @return
	 */
	public static String formatDate(Date date, String dateFormat, TimeZone timeZone) {
		return getDateFormat(dateFormat, false, timeZone).format(date);
	}

	/**
	 * Formats the specified <code>date</code> using the <code>locale</code>
	 * @param date
	 * @param locale
	 * @return
	 */
	public static String formatDateInput(Date date, Locale locale) {
		// Formats with the default locale, so localized month names come from the JVM default, not
		// from locale.
		return formatDate(date, getDateInputFormat(locale));
	}

	public static String formatDateTimeInput(Date date, Locale locale) {
		return formatDate(date, getDateTimeInputFormat(locale), locale);
    }
	
	/**
	 * Formats the specified <code>date</code> using the <code>locale</code>
	 * @param date
	 * @param locale
	 * @return
	 */
	public static String formatDateDisplay(Date date, Locale locale) {
		return formatDate(date, getDateDisplayFormat(locale), locale);
	}

	public static String formatDateDisplay(Date date, Locale locale, TimeZone timeZone) {
		return getDateFormat(getDateDisplayFormat(locale), false, timeZone, locale).format(date);
	}

    public static String formatDateTimeDisplay(Date date, Locale locale) {
		return formatDate(date, getDateTimeDisplayFormat(locale), locale);
    }

    public static String formatLocaleDateTimeDisplay(Date date, Locale locale, TimeZone timeZone) {
        // Same result as formatDateTimeDisplay with a time zone.
        return getDateFormat(getDateTimeDisplayFormat(locale), false, timeZone, locale).format(date);
    }
    public static String formatDateTimeDisplay(Date date, Locale locale, TimeZone timeZone) {
        return getDateFormat(getDateTimeDisplayFormat(locale), false, timeZone, locale).format(date);
    }

	public static Date getDate(String date, String dateFormat, Locale locale) {

    	DVDateFormat df = new DVDateFormat(locale, dateFormat);
    	BaseDataType bdt = new BaseDataType();
    	// Type code passed to the data dictionary parser for date values; the cast below expects
    	// it to return a DVDate.
    	bdt.setType(DataType.DATE);
    	DVDate dv = (DVDate) df.parse(date, bdt);
    	return dv.getValue();
    }

	public static Date getDateTime(String dateTime, String dateTimeFormat, Locale locale) {

    	DVDateTimeFormat df = new DVDateTimeFormat(locale, dateTimeFormat);
    	BaseDataType bdt = new BaseDataType();
    	// Type code for date-time values; the cast below expects it to return a DVDateTime.
    	bdt.setType(DataType.DATETIME);
    	DVDateTime dv = (DVDateTime) df.parse(dateTime, bdt);
    	return dv.getValue();
    }

	public static Date getInputDate(String dateStr, Locale locale) {

    	return getDate(dateStr, getDateInputFormat(locale), locale);
    }
	
	public static Date getInputDateTime(String dateTimeStr, Locale locale) {

    	return getDateTime(dateTimeStr, getDateTimeInputFormat(locale), locale);
    }
    
	public static TimeZone getThreadLocalTimeZone() {
		TimeZone tz = threadLocal.get();
		if (tz == null) {
			tz = TimeZone.getDefault();
		}
		return tz;
	}

	public static void setThreadLocalTimeZone(TimeZone tz) {
		threadLocal.set(tz);
	}

    
	private I18NResources() {
		// do not instantiate
	}

}
