package com.brivanex.oms.handler.order.cache;

/**
 * Allows the caller to throw an exception when an invalid cache
 * type is encountered.
 * 
 */
public class InvalidCacheTypeException extends RuntimeException
{
	/**
	 * Prefix of the exception message.
	 */
	public static final String INVALID_CACHE_TYPE = "Invalid cache type[";
	
	/**
	 * Creates a new InvalidCacheTypeException instance.
	 * 
	 * @param cacheType The invalid cache-type value that
	 * raised the exception.
	 */
	public InvalidCacheTypeException(final String cacheType)
	{
		// The message wraps the value in brackets, for example "Invalid cache type[foo]"; a null
		// value shows as "null".
		super(INVALID_CACHE_TYPE + cacheType + "]");
	}
}
