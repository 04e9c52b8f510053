/*
 * Holds, for one header of a built table, its offset, a type code from the DV constants, the
 * header itself and whether it is read lazily; all four are fixed at construction. Lazy entries
 * also get one LazyRowElement, built once from the header, which getTempLazyRowElement hands back
 * on every call. getHeaderInfoType turns a flexible header's data type into one of these type
 * codes.
 */
package com.brivanex.oms.handler.worklist;

import com.brivanex.oms.handler.ParameterException;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.lists.LazyRowElement;
import com.brivanex.oms.model.lists.RowElement;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.model.datadictionary.Header;

/**
 * Data structure holding information about built headers.
 */
public class HeaderInfo {

	/**
	 * Type codes kept in type; getHeaderInfoType can return only eight of them: DVDATETIME,
	 * DVDATE, DVTEXT, DVDOUBLE, DVBOOLEAN, DVLOOKUP, DVCURRENCY and DVPHONE.
	 */
	public static final int DVLONG = 1;	
	public static final int DVDATETIME = 2;
	public static final int DVMNEMONIC = 3;
	public static final int DVTEXT = 4;
	public static final int DVLOOKUP = 5;
	public static final int DVPHONE = 6;
	public static final int DVCURRENCY = 7;
	public static final int DVBOOLEAN = 8;
	public static final int DVDATE = 9;
	public static final int DVDOUBLE = 10;
	public static final int DVREALDATE = 11;
	public static final int DVMETADATA_LOOKUP = 12;	
	public static final int DV_EXECUTION_MODE = 13;
    public static final int DVDURATION = 14;
	private final int offset;
	private final int type;

	private final Header header;
	private final boolean lazy;
	private final LazyRowElement tempLazyRow;

	/**
	 * Non-lazy shortcut, so tempLazyRow stays null.
	 */
	public HeaderInfo(int offset, int type, Header header) {
		this(offset, type, header, false);
	}
	
	public HeaderInfo(int offset, int type, Header header, boolean lazy) {
		this.offset = offset;
		this.type = type;
		this.header = header;
		this.lazy = lazy;

		if (lazy) { /* only lazy elements require temp row element */
			// Built with the header and a null second argument; the same instance is returned on
			// every call, so callers share it.
			tempLazyRow = new LazyRowElement(this.getHeader(), null);
		} else {
			tempLazyRow = null;
		}
	}

	public int getOffset() {
		return offset;
	}

	public int getType() {
		return type;
	}

	public Header getHeader() {
		return header;
	}
	
	public boolean isLazy() {
		return lazy;
	}

	/**
	 * Returns null for non-lazy entries.
	 */
	public RowElement getTempLazyRowElement() {
		return tempLazyRow;
	}

	/**
	 * Returns <code>HeaderInfo</code>-compatible <code>Header</code> type based
	 * on the type of the Flexible Header provided.
	 * 
	 * @param fh
	 *            FlexibleHeader
	 * @return <code>Header</code> type equivalent for FlexibleHeader
	 * @throws ParameterException
	 *             If an invalid flex type is found.
	 */
	public static int getHeaderInfoType(FlexibleHeader fh)
			throws ParameterException {
		final int headerInfoType;

		// Each supported DataType maps to exactly one code, and NUMERIC maps to DVDOUBLE. Any type
		// without a case here ends in a ParameterException that names the header's display name.
		switch (fh.getType()) {
		case DataType.DATETIME:
			headerInfoType = HeaderInfo.DVDATETIME;
			break;
		case DataType.DATE:
			headerInfoType = HeaderInfo.DVDATE;
			break;
		case DataType.TEXT:
			headerInfoType = HeaderInfo.DVTEXT;
			break;
		case DataType.NUMERIC:
			headerInfoType = HeaderInfo.DVDOUBLE;
			break;
		case DataType.BOOLEAN:
			headerInfoType = HeaderInfo.DVBOOLEAN;
			break;
		case DataType.LOOKUP:
			headerInfoType = HeaderInfo.DVLOOKUP;
			break;
		case DataType.CURRENCY:
			headerInfoType = HeaderInfo.DVCURRENCY;
			break;
		case DataType.PHONE:
			headerInfoType = HeaderInfo.DVPHONE;
			break;
		default:
			throw new ParameterException("Invalid type for flexible header "+fh.getDisplayName()+" in Selected Header list");
		}
		return headerInfoType;
	}	
}
