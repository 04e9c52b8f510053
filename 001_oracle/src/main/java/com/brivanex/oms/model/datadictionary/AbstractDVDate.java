/*
 * Holds a date data value whose text form is read and written through a formatter that each
 * subclass supplies. Text input first passes through getOMSDateFromDefault, which turns a
 * "sysdate" expression into the current date in the formatter's pattern, optionally shifted by
 * days, hours, minutes and seconds. The result is then parsed with that same formatter. A null
 * date or null text marks the value null, and toString gives an empty string for it.
 */
package com.brivanex.oms.model.datadictionary;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public abstract class AbstractDVDate extends DataValue {

	public static final String STANDARD_DATE_TIME_FORMAT = "yyyy.MM.dd.HH:mm:ss";

	private Date value;

	public AbstractDVDate(DataType dataType, Date value) {
		super(dataType);
		if (value == null) {
			setNull(true);
		}
		this.value = value;
	}

	public AbstractDVDate(DataType dataType, Date value, SimpleDateFormatFactory simpleDateFormat) {
		this(dataType, value);
		setFormatter(simpleDateFormat.getSimpleDateFormat());
	}

	/**
	 * The formatter must be set before parseValue runs, because parseValue uses it both to format
	 * a sysdate result and to parse the text.
	 */
	public AbstractDVDate(DataType dataType, String value, SimpleDateFormatFactory simpleDateFormat) {
		super(dataType);
		setFormatter(simpleDateFormat.getSimpleDateFormat());
		parseValue(value);
	}

	/**
	 * No formatter is set here, so getFormatter in the subclass must already return a usable one
	 * before parsing.
	 */
	public AbstractDVDate(DataType dataType, String value) {
		super(dataType);
		parseValue(value);
	}

	private void parseValue(String value) {
		if (value == null) {
			setNull(true);
		} else {
			try {
				// Text without "sysdate" is parsed as given, so it must match the formatter's
				// pattern or an InvalidDataValue names the input.
				this.value = getFormatter().parse(getOMSDateFromDefault(value));
			} catch (ParseException ex) {
				throw new InvalidDataValue("value: " + value
						+ " does not match format.");
			}
		}
	}

	protected abstract DateFormat getFormatter();

	protected abstract void setFormatter(DateFormat formatter);

	protected abstract String getStandardFormat();

	public Date getValue() {
		return value;
	}

	public String toString() {
		if (isNull()) {
			return "";
		}
		return getFormatter().format(value);
	}



	
	/**
	 * Note:
	 * It can handle following logic:
	 *  - if not contain sysdate, return the original String
	 *  - if contain sysdate, but don't have + or -, return formated sysdate
	 *  - if contain sysdate, and have + or -, do calculation
	 * 
	 */
	public String getOMSDateFromDefault(String theDate) {

		if(theDate==null)
			return "";

		DateFormat formatter = getFormatter();
		String op = "";
		
		// For any type other than DVDateTime, the time of day is reset to midnight, so date-only
		// results carry no hours, minutes or seconds.
		Calendar calendar = Calendar.getInstance();
		if(!(this instanceof DVDateTime))
			calendar.set(calendar.get(Calendar.YEAR)
						,calendar.get(Calendar.MONTH)
						,calendar.get(Calendar.DAY_OF_MONTH)
						,0				// hour
						,0				// minutes
						,0				// second
						);

		Date sysDate = calendar.getTime();
		// if not contain sysdate, return the original String
		if(theDate.indexOf("sysdate")<0) {
			return theDate;
		}
		else {
		// if contain sysdate, but don't have + or -, return formated sysdate
			if(theDate.indexOf("+")>0)
				op = "+";
			else if(theDate.indexOf("-")>0)
				op = "-";
			// Plain "sysdate", with no sign after its first character, yields the current date in
			// the formatter's pattern.
			if(op.equals("")) {
				return formatter.format(sysDate);
			}
			else {
				// if contain sysdate, and have + or -, do calculation
				Vector result = RetrieveDayHourMinSec(theDate);		
				int iDay = ((Integer)result.elementAt(0)).intValue();
				int iHour = ((Integer)result.elementAt(1)).intValue();
				int iMin = ((Integer)result.elementAt(2)).intValue();
				int iSec = ((Integer)result.elementAt(3)).intValue();
				
				long fVal = -1;

				// For example, "sysdate+2" gives iDay 2, so fVal is 172800 seconds and the result
				// is 172800000 ms after sysDate.
				fVal = iDay * 24 * 60 * 60
						+ iHour * 60 * 60 
						+ iMin * 60
						+ iSec;
				
				long time = 0;
				Timestamp resultTime;
				if(op.equals("+")) {
					time = sysDate.getTime() + fVal * 1000;
				}
				else {
					time = sysDate.getTime() - fVal * 1000;
				}
				resultTime = new Timestamp(time);
				return formatter.format(resultTime);
			}
		}				
}

	
	/**
	 * Reads the part after the first sign as a day count. When a second sign follows, it also
	 * reads hour, minute and second numbers, each ending at the next "/", with a fixed number of
	 * characters skipped after the hour and minute. Missing parts stay zero, and the four Integers
	 * are returned in day, hour, minute, second order.
	 */
	private static Vector RetrieveDayHourMinSec(String AInput) {
		int iPos = 0;
		int iPos2 = 0;
		String sLeft="";
		Integer iDay = new Integer(0);
		Integer iHour = new Integer(0);
		Integer iMin = new Integer(0);
		Integer iSec = new Integer(0);
		iPos = AInput.indexOf("+");
		iPos2 = AInput.indexOf("-");
		
		if((iPos > 0)||(iPos2 > 0)){
			// The minus position is used only when no plus appears. When both appear, the plus
			// position is used.
			if(iPos2 > 0 && iPos < 0) iPos = iPos2;
			sLeft = AInput.substring(iPos+1);
			iPos = sLeft.indexOf("+");
			iPos2 = sLeft.indexOf("-");
			if((iPos <= 0)&&(iPos2 < 0)){				
				iDay = new Integer(sLeft); 																								
			}
			else{
				// there is hour left
				if(iPos2 > 0 && iPos < 0) iPos = iPos2;
				iDay = new Integer(sLeft.substring(0,iPos));
				sLeft = sLeft.substring(iPos+1);
				iPos = sLeft.indexOf("/");
				iHour = new Integer(sLeft.substring(0,iPos));
				sLeft = sLeft.substring(iPos+4);
				iPos = sLeft.indexOf("/");
				iMin = new Integer(sLeft.substring(0,iPos));
				sLeft = sLeft.substring(iPos+9);
				iPos = sLeft.indexOf("/");
				iSec = new Integer(sLeft.substring(0,iPos)); 								
			}
		}
		
		Vector result = new Vector();
		result.addElement(iDay);
		result.addElement(iHour);
		result.addElement(iMin);
		result.addElement(iSec);
		return result;
	}


	/**
	 * Only the dates are compared, so any two AbstractDVDate instances with equal dates, or with
	 * both dates null, are equal, whatever their subclass or data type.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AbstractDVDate)) {
			return false;
		}
		AbstractDVDate other = (AbstractDVDate) o;
		return this.value == null ? other.value == null : this.value
				.equals(other.value);
	}

	public int hashCode() {
		int result = 17;
		result = 37 * result + (value == null ? 0 : value.hashCode());
		return result;
	}
}
