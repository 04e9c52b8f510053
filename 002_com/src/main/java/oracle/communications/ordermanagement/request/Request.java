/*
 * Contract for requests: client type codes, user and locale accessors, and a string-keyed
 * parameter map read through typed getters that report bad values with BadParameterException. It
 * extends Serializable and the shared parameter-key constants.
 */
package oracle.communications.ordermanagement.request;

import com.brivanex.oms.request.BadParameterException;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface Request  extends com.brivanex.oms.request.RequestParameterKeys, Serializable
{

	/**
	 * Client type codes 0 to 4, returned by getClientType and tested by isClientType.
	 */
	public static final int XML_CLIENT = 0;
	public static final int WEB_CLIENT = 1;
	public static final int INTERNAL_CLIENT = 2;
	public static final int WS_CLIENT = 3;
	public static final int AUTOMATION_CLIENT = 4;

    public int getClientType()throws BadParameterException;

    public boolean isClientType(int type) throws BadParameterException;
	public boolean isClientType(int type, int optionalType) throws BadParameterException;

    String getClientBuildVersion();

    String getUserID()throws BadParameterException;

	public String getRequestName() throws BadParameterException;

	public Map getParameters();

	public Object getParameter(String key) throws BadParameterException;

	public String getParameterAsString(String key) throws BadParameterException;

	public int getParameterAsInt(String key) throws BadParameterException;

	public long getParameterAsLong(String key) throws BadParameterException;

	public double getParameterAsDouble(String key) throws BadParameterException;

	public boolean getParameterAsBoolean(String key) throws BadParameterException;

	public List getParameterAsList(String key) throws BadParameterException;

	public <T> List<T> getParameterAsList(String key, Class<T> t) throws BadParameterException;

	/**
	 * Unlike the getters, this declares no checked exception, so a caller can test for a key
	 * before reading it.
	 */
	public boolean hasParameter(String key);

	/**
	 * @return the verbose output of what is in the request.
	 */
	public String toString();

	public Locale getLocale() throws BadParameterException;
}
