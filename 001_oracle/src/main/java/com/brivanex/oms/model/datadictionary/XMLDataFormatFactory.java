/*
 * Hands out XML data formats by numeric type ID, keeping one factory per thread in a ThreadLocal
 * so each thread reuses its own format objects. Each factory's LazyMap calls the transformer the
 * first time a type ID is requested and keeps the result for later calls. A refresh listener,
 * registered when the class loads, swaps in a new ThreadLocal. After a refresh, every thread
 * builds a fresh factory and fresh formats on its next call. getDataFormat is the static entry
 * that ties these steps together.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.logging.OMSCatalogLogger;

import java.util.HashMap;
import java.util.Map;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;

import org.apache.commons.collections4.Transformer;
import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMLDataFormatFactory {

    private static final Log LOG = LogFactory.getLog(XMLDataFormatFactory.class);
    
    /**
     * Replaced whole on refresh rather than cleared, which drops every thread's factory at once.
     */
    private static ThreadLocal<XMLDataFormatFactory> threadLocalXMLDataFormatFactory = initThreadLocalXMLDataFormatFactory();
    private static ThreadLocal<XMLDataFormatFactory> initThreadLocalXMLDataFormatFactory() {
        return new ThreadLocal<XMLDataFormatFactory>() {
            @Override
            protected synchronized XMLDataFormatFactory initialValue() {
                if(LOG.isDebugEnabled()) { LOG.debug("creating new thread local XMLDataFormatFactory");}
                return new XMLDataFormatFactory();
            }
        };
    }

    /**
     * Called only by the refresh listener in the static block.
     */
    private static void setThreadLocalXMLDataFormatFactory(ThreadLocal<XMLDataFormatFactory> threadLocalXMLDataFormatFactory) {
        XMLDataFormatFactory.threadLocalXMLDataFormatFactory = threadLocalXMLDataFormatFactory;
    }

    public static XMLDataFormatFactory getThreadLocalXMLDataFormatFactory() {
        return threadLocalXMLDataFormatFactory.get();
    }

    /**
     * Maps type IDs to new format objects; 9 and 13 both give a text format, and any ID without a
     * case gives null. The argument is the boxed int passed in from createDataFormat.
     */
    Transformer formatTransformer = new Transformer() {

        @Override
        public Object transform(Object arg) {
            DataFormat result;

            int typeId = (Integer) arg;
            switch (typeId) {

                case 2:
                    //Format the CURRENCY value
                    result = new XMLCurrencyFormat();
                    break;
                case 3:
                    //Format the date calendar value
                    result = new XMLDateFormat();
                    break;
                case 5:
                    result = new XMLLookupFormat();
                    break;
                case 6:
                    result = new XMLNumericFormat();
                    break;
                case 7:
                    //Format the PHONE value
                    result = new XMLPhoneFormat();
                    break;
                case 9:
                case 13:
                    result = new XMLTextFormat();
                    break;
                case 10:
                    //Format the BOOLEAN value
                    result = new XMLBooleanFormat();
                    break;
                case 11:
                    //Format the detailed date calendar value
                    result = new XMLDateTimeFormat();
                    break;
                case 12:
                    //Format the XML value
                    result = new XMLXmlFormat();
                    break;
                default:
                    result = null;                
            }
            return result;
        }
    };
    /**
     * Unknown IDs are cached too, because LazyMap stores the null the transformer returns, so
     * later lookups return null without calling it again.
     */
    private final Map dataFormats = LazyMap.lazyMap(new HashMap(12), formatTransformer);

    static {
        final RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry();
        // Without a registry no listener is added, and each thread keeps its first factory for as
        // long as the thread lives.
        if (refreshListenerRegistry != null) {
            refreshListenerRegistry.addListener(new RefreshListener() {

                @Override
                public void refresh() {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Clearing threadlocal XMLDataFormatFactory");
                    }
                    setThreadLocalXMLDataFormatFactory(
                            initThreadLocalXMLDataFormatFactory());
                }
            });
        }
    }

    @Deprecated
    public XMLDataFormatFactory() {
    }

    public XMLDataFormat createDataFormat(int dataType) {
        Object result = dataFormats.get(dataType);
        if (null != result) {
            // The date-time format object is shared by every caller on this thread, so its zone is
            // reset on each request in case an earlier caller set one.
            if (11 == dataType) {
                // date-time values are formatted without a time zone
                ((XMLDateTimeFormat) result).setTimeZone(null);
            }
            return (XMLDataFormat) result;
        }
        //unknown data type
        OMSCatalogLogger.logRequestParameterError(String.valueOf(dataType), "");
        return null;
    }

    public static final XMLDataFormat getDataFormat(int dataType) {
        return getThreadLocalXMLDataFormatFactory().createDataFormat(dataType);
    }
}
