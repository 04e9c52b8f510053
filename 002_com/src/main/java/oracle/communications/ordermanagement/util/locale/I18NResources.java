/*
 * Resolves localized strings, number and date patterns from the "resources/resources" bundle and
 * formats messages and dates with them. Every lookup goes through getString, which prefixes a
 * category such as "text." or "error." to the caller's name; several format getters fall back to
 * the JDK's locale defaults when the key is missing. SimpleDateFormat instances are cached in a
 * shared map keyed by pattern plus symbols, locale and/or time zone, and are re-configured on
 * every fetch. A refresh listener registered at class load swaps both cached maps for empty ones,
 * so later lookups rebuild their formatters.
 */
package oracle.communications.ordermanagement.util.locale;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.util.ThreadLocalMap;
import oracle.communications.ordermanagement.util.date.DateFormatParser;
import oracle.communications.ordermanagement.util.date.ZapatecDateFormatVisitor;

import org.apache.commons.collections4.Transformer;
import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class I18NResources {

	private static final Log LOG = LogFactory.getLog(I18NResources.class);

	/**
	 * Per-thread time zone; threads that never called setThreadLocalTimeZone read null here, which
	 * getThreadLocalTimeZone turns into the JVM default.
	 */
	private static ThreadLocal<TimeZone> threadLocal = new ThreadLocal<TimeZone>();

	/**
	 * Cache of formatters keyed by MultiKey; each getDateFormat overload builds its key from a
	 * different set of parts, so the same pattern can have several cached entries.
	 */
	private static Map<MultiKey, SimpleDateFormat> dateFormatterMap = new ThreadLocalMap();

	/**
	 * Converts a SimpleDateFormat pattern string into the Zapatec form by walking it with
	 * DateFormatParser and returning what the visitor collected.
	 */
	private static Transformer zapatecDateTimeFormatTransformer = new Transformer() {
		@Override
		public Object transform(Object dateFormat) {
			ZapatecDateFormatVisitor visitor = new ZapatecDateFormatVisitor();
			DateFormatParser.visitDateFormat((String) dateFormat, visitor);

			return visitor.getResult().toString();
		}
	};

	/**
	 * Missing keys are filled on first get by running the transformer, so each distinct pattern is
	 * converted once until the next refresh.
	 */
	private static Map<String, String> zapatecDateTimeFormatMap = LazyMap.lazyMap(new ThreadLocalMap(),
			zapatecDateTimeFormatTransformer);

	// Do NOT change the location or name of resource bundle
	public static final String RESOURCE_BUNDLE = "resources/resources";

	static {
		// With no registry available, no listener is added and the caches are never reset.
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		if (refreshListenerRegistry != null) {
			refreshListenerRegistry.addListener(new RefreshListener() {
				@Override
				public void refresh() {
					try {
						// Replaces the maps rather than clearing them; readers pick up the new
						// instances on their next access of the static fields.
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

	private I18NResources() {
	}

	/**
	 * Loads through the thread's context class loader, so which bundle files are found depends on
	 * the loader of the calling thread.
	 */
	public static ResourceBundle getResourceBundle(String baseName, Locale loc) {
		// get the resource bundle
		return ResourceBundle.getBundle(baseName, loc, Thread.currentThread().getContextClassLoader());
	}

	/**
	 * Throws MissingResourceException when the key is absent in the bundle chain for the locale;
	 * the fallback getters below rely on this exception to choose their defaults.
	 */
	public static String getString(String message, Locale loc) {
		ResourceBundle res = null;
		try {
			res = I18NResources.getResourceBundle(RESOURCE_BUNDLE, loc);
			return res.getString(message);
		} catch (MissingResourceException e) {
			throw e;
		}
	}

	/**
	 * Keys are built by prefixing, e.g. getText("save") reads "text.save" and getTitle("home")
	 * reads "page.home.title".
	 */
	public static String getText(String textName, Locale locale) {
		return getString("text." + textName, locale);
	}

	public static String getError(String textName, Locale locale) {
		return getString("error." + textName, locale);
	}

	public static String getTitle(String pageName, Locale locale) {
		return getString("page." + pageName + ".title", locale);
	}

	public static String getImageAltText(String imageName, Locale locale) {
		return getString("image." + imageName + ".alt", locale);
	}

	public static String getImageSrc(String imageName, Locale locale) {
		return getString("image." + imageName + ".src", locale);
	}

	public static String getPageEncoding(Locale locale) {
		return getString("format.encoding", locale);
	}

	// Currency format
	public static String getCurrencyFormat(Locale locale) {
		// A bundle entry takes priority; only when "format.currency" is missing is the JDK
		// currency pattern for the locale returned.
		try {
			return getString("format.currency", locale);
		} catch (MissingResourceException e) {
			NumberFormat format = NumberFormat.getCurrencyInstance(locale);
			return ((DecimalFormat)format).toPattern();
		}
	}

	/**
	 * Falls back to the symbol from the locale's currency formatter when "format.currencysymbol"
	 * is absent.
	 */
	public static String getCurrencySymbol(Locale locale) {
		try {
			return getString("format.currencysymbol", locale);
		} catch (MissingResourceException e) {
			NumberFormat format = NumberFormat.getCurrencyInstance(locale);
			return ((DecimalFormat)format).getDecimalFormatSymbols().getCurrencySymbol();
		}
	}

	// Date formats
	public static String getDateDisplayFormat(Locale locale) {
		try {
			return getString("format.date.display", locale);
		} catch (MissingResourceException ex) {
			// Fallback is the JDK LONG date style; if that formatter is not a SimpleDateFormat no
			// pattern can be read, so the original exception is rethrown.
			DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, locale);
			if (format instanceof SimpleDateFormat) {
				return ((SimpleDateFormat) format).toPattern();
			}
			throw ex;
		}
	}

	public static String getDateTimeDisplayFormat(Locale locale) {
		try {
			return getString("format.datetime.display", locale);
		} catch (MissingResourceException ex) {
			// Fallback combines a LONG date style with a MEDIUM time style.
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, locale);
			if (format instanceof SimpleDateFormat) {
				return ((SimpleDateFormat) format).toPattern();
			}
			throw ex;
		}
	}

	public static String getDateInputFormat(Locale locale) {
		try {
			return getString("format.date.input", locale);
		} catch (MissingResourceException ex) {
			// Fallback is the SHORT date style, the compact form suited to typed input.
			DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
			if (format instanceof SimpleDateFormat) {
				return ((SimpleDateFormat) format).toPattern();
			}
			throw ex;
		}
	}

	// Date format for Zaptec, based on the date display format
	public static String getZaptecDateFormat(Locale locale) {
		// Converts the display pattern, not the input pattern, into the Zapatec form.
		return getZapatecDateTimeFormat(getDateDisplayFormat(locale));
	}

	public static String getDateTimeInputFormat(Locale locale) {
		try {
			return getString("format.datetime.input", locale);
		} catch (MissingResourceException ex) {
			// Fallback pairs a SHORT date with a LONG time style.
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, locale);
			if (format instanceof SimpleDateFormat) {
				return ((SimpleDateFormat) format).toPattern();
			}
			throw ex;
		}
	}

	// Date format for Zaptec
	public static String getZaptecDateTimeFormat(Locale locale) {
		return getZapatecDateTimeFormat(getDateTimeDisplayFormat(locale));
	}

	public static String[] getAMPMFormat(Locale locale) {

		try {
			// An empty value for either marker, or a missing key (caught below), makes both
			// markers come from the date symbols of the locale's date-time input formatter
			// instead.
			if (getString("format.am", locale).equals("") || getString("format.pm", locale).equals("")) {
				SimpleDateFormat dateFormatter = getDateFormat(getDateTimeInputFormat(locale), false, locale);
				return dateFormatter.getDateFormatSymbols().getAmPmStrings();
			} else
				return new String[] { getString("format.am", locale), getString("format.pm", locale) };
		} catch (MissingResourceException ex) {
			// The formatter is built with the locale, so its AM/PM strings are the locale's
			// defaults.
			SimpleDateFormat dateFormatter = getDateFormat(getDateTimeInputFormat(locale), false, locale);
			return dateFormatter.getDateFormatSymbols().getAmPmStrings();
		}
	}

	public static String getZapatecDateTimeFormat(String simpleDateTimeFormat) {
		// Goes through the lazy map, which converts and stores the pattern on first request.
		return zapatecDateTimeFormatMap.get(simpleDateTimeFormat);
	}

	/*
	 * Format Message/error and other string read from the resource bundle
	 */
	public static String formatMessage(String msgName, Object[] params, Locale locale) {
		// The message text is a MessageFormat pattern; e.g. "text.count" = "Order {0} of {1}" with
		// params {5, 7} gives "Order 5 of 7".
		String msg = getText(msgName, locale);
		return MessageFormat.format(msg, params);
	}

	public static String formatMessage(String msgName, Object param1, Locale locale) {
		return formatMessage(msgName, new Object[] { param1 }, locale);
	}

	public static String formatMessage(String msgName, Object param1, Object param2, Locale locale) {
		return formatMessage(msgName, new Object[] { param1, param2 }, locale);
	}

	/**
	 * Same as formatMessage but reads the pattern from the "error." keys.
	 */
	public static String formatErrorMessage(String msgName, Object[] params, Locale locale) {
		String msg = getError(msgName, locale);
		return MessageFormat.format(msg, params);
	}

	public static String formatErrorMessage(String msgName, Object param1, Locale locale) {
		return formatErrorMessage(msgName, new Object[] { param1 }, locale);
	}

	public static String formatErrorMessage(String msgName, Object param1, Object param2, Locale locale) {
		return formatErrorMessage(msgName, new Object[] { param1, param2 }, locale);
	}

	/**
	 * Cached formatters are shared, so leniency (and the time zone in overloads that set one) is
	 * rewritten on every fetch; a caller holding an earlier reference sees the latest caller's
	 * settings.
	 */
	public static SimpleDateFormat getDateFormat(String pattern, boolean lenient) {
		MultiKey<?> key = new MultiKey<Object>(pattern, "");
		SimpleDateFormat dateFormat = dateFormatterMap.get(key);
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(pattern);
			dateFormatterMap.put(key, dateFormat);
		}

		dateFormat.setLenient(lenient);
		
		return dateFormat;
	}

	public static SimpleDateFormat getDateFormat(String pattern, boolean lenient, DateFormatSymbols dateFormatSymbols) {
		// Keyed by the symbols object, so reuse depends on MultiKey equality of the
		// DateFormatSymbols passed in.
		MultiKey<?> key = new MultiKey<Object>(pattern, dateFormatSymbols);
		SimpleDateFormat dateFormat = dateFormatterMap.get(key);
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(pattern, dateFormatSymbols);
			dateFormatterMap.put(key, dateFormat);
		}

		dateFormat.setLenient(lenient);
		
		return dateFormat;
	}

	public static SimpleDateFormat getDateFormat(String pattern, boolean lenient, Locale locale) {
		// Keyed by pattern and locale; formats built here use that locale's symbols and the JVM
		// default time zone.
		MultiKey<?> key = new MultiKey<Object>(pattern, locale);
		SimpleDateFormat dateFormat = dateFormatterMap.get(key);
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(pattern, locale);
			dateFormatterMap.put(key, dateFormat);
		}

		dateFormat.setLenient(lenient);
		
		return dateFormat;
	}

	private static SimpleDateFormat getDateFormat(String pattern, boolean lenient, TimeZone timeZone, Locale locale) {
		// Three-part key keeps these entries apart from the pattern-plus-locale and
		// pattern-plus-zone caches.
		MultiKey key = new MultiKey(pattern, timeZone, locale);
		SimpleDateFormat dateFormat = dateFormatterMap.get(key);

		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(pattern, locale);
			dateFormatterMap.put(key, dateFormat);
		}

		dateFormat.setLenient(lenient);
		// The zone is set on every fetch as well as on creation, matching the key, so a reused
		// entry always formats in the requested zone.
		dateFormat.setTimeZone(timeZone);
		
		return dateFormat;
	}

	/**
	 * Built without a locale, so it uses the JVM default locale's symbols while applying the given
	 * zone.
	 */
	public static SimpleDateFormat getDateFormat(String pattern, boolean lenient, TimeZone timeZone) {
		MultiKey<?> key = new MultiKey<Object>(pattern, timeZone);
		SimpleDateFormat dateFormat = dateFormatterMap.get(key);
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat(pattern);
			dateFormatterMap.put(key, dateFormat);
		}

		dateFormat.setLenient(lenient);
		dateFormat.setTimeZone(timeZone);
		
		return dateFormat;
	}

	/**
	 * Doesn't reuse one thread local map.
	 */
	public static SimpleDateFormat getNoMapDateFormat(String pattern, boolean lenient, Locale locale) {
		// A fresh instance per call, so changes to it never affect the cached formatters.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);

		dateFormat.setLenient(lenient);

		return dateFormat;
	}

	// Formating dates

	public static String formatDate(Date date, String pattern) {
		// Uses the pattern-only cache, so symbols come from the JVM default locale; all formatDate
		// overloads are strict (non-lenient).
		return getDateFormat(pattern, false).format(date);
	}

	public static String formatDate(Date date, String pattern, Locale locale) {
		return getDateFormat(pattern, false, locale).format(date);
	}

	public static String formatDate(Date date, String pattern, TimeZone timeZone) {
		return getDateFormat(pattern, false, timeZone).format(date);
	}

	/*
	 * Format the date based on the input date format
	 */
	public static String formatDateInput(Date date, Locale locale) {
		// Only the pattern depends on the locale here; the formatter comes from the pattern-only
		// cache.
		return formatDate(date, I18NResources.getDateInputFormat(locale));
	}

	public static String formatDateTimeInput(Date date, Locale locale) {
		// Both pattern and symbols follow the locale.
		return formatDate(date, I18NResources.getDateTimeInputFormat(locale), locale);
	}

	/*
	 * Format the date based on the date display format
	 */
	public static String formatDateDisplay(Date date, Locale locale) {
		return formatDate(date, I18NResources.getDateDisplayFormat(locale), locale);
	}

	public static String formatDateDisplay(Date date, Locale locale, TimeZone timeZone) {
		// Uses the private four-part overload so locale symbols and the given zone apply together.
		return I18NResources.getDateFormat(I18NResources.getDateDisplayFormat(locale), false, timeZone, locale).format(date);
	}

	/*
	 * Format the date time based on the date time display format
	 */
	public static String formatDateTimeDisplay(Date date, Locale locale) {
		return formatDate(date, I18NResources.getDateTimeDisplayFormat(locale), locale);
	}

	public static String formatLocaleDateTimeDisplay(Date date, Locale locale, TimeZone timeZone) {
		// Same lookup and output as formatDateTimeDisplay with a time zone.
		return I18NResources.getDateFormat(I18NResources.getDateTimeDisplayFormat(locale), false, timeZone, locale)
				.format(date);
	}

	public static String formatDateTimeDisplay(Date date, Locale locale, TimeZone timeZone) {
		return I18NResources.getDateFormat(I18NResources.getDateTimeDisplayFormat(locale), false, timeZone, locale)
				.format(date);
	}

	public static TimeZone getThreadLocalTimeZone() {
		// Null means this thread never set a zone or set null explicitly; both cases read as the
		// JVM default.
		TimeZone tz = threadLocal.get();
		if (tz == null) {
			tz = TimeZone.getDefault();
		}

		return tz;
	}

	public static void setThreadLocalTimeZone(TimeZone tz) {
		// Value stays attached to the thread until replaced; passing null restores the
		// default-zone behaviour of the getter.
		threadLocal.set(tz);
	}

	
	public static String getDescription(String descripName, Locale locale) {
		// Reads "description." plus the name, e.g. "description.status".
		return getString("description." + descripName, locale);
	}
}
