package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.model.MetaDataManager;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Converts between database timestamps in the database time zone and Date values, using the
 * "yyyy.MM.dd.HH:mm:ss" layout.
 */
public class DataBaseFormatFactory extends DataFormatFactory {
	private static final Log LOG = LogFactory.getLog(DataBaseFormatFactory.class);
    private static final String DATE_FORMAT = "yyyy.MM.dd.HH:mm:ss";
	/**
	 * SimpleDateFormat is not thread-safe, so each thread reuses its own instance; a factory must
	 * be used only on the thread that built it.
	 */
	private static ThreadLocal threadLocalDatabaseFormat = new ThreadLocal();
    private static ThreadLocal threadLocalTimestampFormat = new ThreadLocal();
	private static ThreadLocal threadLocalParserFormat = new ThreadLocal();

	protected TimeZone dbTimeZone = null;

    private DateFormat timestampFormat;
    private DateFormat databaseFormat;
    private DateFormat localParser;

	/**
	 * This constructor should not be used going forward.
	 */
	@Deprecated
    public DataBaseFormatFactory(TimeZone dbTimeZone) {
		super(Locale.US);

	    this.dbTimeZone = dbTimeZone;

	    // convert date based on the given display format
	    timestampFormat = (DateFormat)threadLocalTimestampFormat.get();
	    if( timestampFormat == null ) {
		    timestampFormat = new SimpleDateFormat(DATE_FORMAT);
	    	threadLocalTimestampFormat.set(timestampFormat);
	    }

	    // convert date to DBTimezone format
	    databaseFormat = (DateFormat)threadLocalDatabaseFormat.get();
	    if( databaseFormat == null ) {
		    databaseFormat = new SimpleDateFormat(DATE_FORMAT);
	    	threadLocalDatabaseFormat.set(databaseFormat);
	    }

	    // convert data from local format to type Date
	    localParser = (DateFormat)threadLocalParserFormat.get();
	    if( localParser == null ) {
		    localParser = new SimpleDateFormat(DATE_FORMAT+" z");
	    	threadLocalParserFormat.set(localParser);
	    }

		// set the timezone
		timestampFormat.setTimeZone(dbTimeZone);
		databaseFormat.setTimeZone(dbTimeZone);
		// Input strings carry their own zone suffix ("z"); the default zone applies only where the
		// text does not fix one.
		localParser.setTimeZone(TimeZone.getDefault());
	}



    @Override
    protected DataFormat newDataFormat(Object key, Locale locale) {
        if (key != null && key instanceof Integer) {

            final int dataType = ((Integer) key).intValue();
            switch (dataType) {
                // Type keys DATETIME and DATE get the database layout; only DATETIME is shifted into the
                // database zone.
                case DataType.DATETIME:
							DVDateTimeFormat dtFormat = new DVDateTimeFormat(locale,DATE_FORMAT);
							dtFormat.setTimeZone(dbTimeZone);
                    return dtFormat;
                case DataType.DATE:
							// no time zone is set for this format
                    return new DVDateFormat(locale,DATE_FORMAT);
                default:
                    break;
            }
        }
        return super.newDataFormat(key, locale);
    }

	/**
	 * Converts a Timestamp value from the DB to a date.
	 */
    public Date shiftTimestamp(Timestamp ts) {
	    return ts != null
                ? shiftTimestamp(ts.toString())
                : null;
    }

	/**
	 * Converts a Timestamp value from a String to a date.
	 */
    public Date shiftTimestamp(String ts) {
        if (ts == null) {
            return null;
        }

		String timeStamp = ts;
		//
		// strip off decimal seconds
		//
        int idx = timeStamp.lastIndexOf('.');
        // idx > 0 drops the fraction, e.g. "2001-02-03 04:05:06.7" becomes "2001-02-03 04:05:06"
        // and then "2001.02.03.04:05:06".
        if (idx > 0) {
            timeStamp = timeStamp.substring(0, timeStamp.lastIndexOf('.'));
        }

		//
		// some dates have a '-' instead of a '.' so strip these out
		//
        timeStamp = timeStamp.replace('-', '.').replace(' ', '.');

        try {
            // Returns null instead of throwing when the text does not match the layout.
            return timestampFormat.parse(timeStamp);
        } catch (ParseException ex) {
            return null;
        }
    }

    /**
   	 * Parses an OMS date time string given in the database time zone
   	 */
	public Date shiftOMSDateTime(String ts) {
		if (ts == null) {
		  	return null;
		}

		String timeStamp = ts;
		try {
		  	return timestampFormat.parse(timeStamp);
		} catch (ParseException ex) {
		    return null;
		}
	}

    public String toDatabaseDateTime(String serverDatetime) {
		if ( serverDatetime == null )
			return null;
		try {
			Date date = localParser.parse(serverDatetime);
			return databaseFormat.format(date);
		} catch( ParseException ex ) {
			// if it couldn't be parsed then just return the datetime as was
			return serverDatetime;
		}
    }

	/**
	 * @param serverDatetime date to convert
	 * @return String date using the DBTimeZone
	 */
	public String toDatabaseDateTime(Date serverDatetime) {
	    if ( serverDatetime == null )
			return null;
		return databaseFormat.format(serverDatetime);
	}

	/**
	 * Each thread lazily builds one factory with the database zone from metadata.
	 */
	private static ThreadLocal<DataBaseFormatFactory> threadLocalDataBaseFormatFactory = initThreadLocalDataBaseFormatFactory();

	static {
		RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
		if (refreshListenerRegistry != null) {
			refreshListenerRegistry.addListener(new RefreshListener() {

				@Override
				public void refresh() {
					if(LOG.isDebugEnabled())
						LOG.debug("Clearing threadlocal DatabaseFormatFactory");
					// A refresh swaps in a new ThreadLocal so every thread rebuilds its factory,
					// picking up a changed database zone.
					setThreadLocalDataBaseFormatFactory(initThreadLocalDataBaseFormatFactory());
				}
			});
		}
	}

	private static ThreadLocal<DataBaseFormatFactory> initThreadLocalDataBaseFormatFactory() {
		return new ThreadLocal<DataBaseFormatFactory>() {
			@Override
			protected synchronized DataBaseFormatFactory initialValue() {
				if(LOG.isDebugEnabled())
					LOG.debug("creating new thread local DataBaseFormatFactory");
				return new DataBaseFormatFactory(MetaDataManager.getMetaData().getDBTimeZone());
			}
		};
	}

	private static void setThreadLocalDataBaseFormatFactory(ThreadLocal<DataBaseFormatFactory> threadLocalDataBaseFormatFactory) {
		DataBaseFormatFactory.threadLocalDataBaseFormatFactory = threadLocalDataBaseFormatFactory;
	}

	public static DataBaseFormatFactory instance() {
		return threadLocalDataBaseFormatFactory.get();
	}
}
