package com.brivanex.oms.security;

/**
 * Contains constants used for callback naming.
 * 
 */
public interface CallbackNames {
	/**
	 * The callback type key is the fully qualified class name of OrderViewAccessProvider.
	 */
	public static final String VIEW_ACCESS_PROVIDER_CALLBACK = OrderViewAccessProvider.class.getName();
}
