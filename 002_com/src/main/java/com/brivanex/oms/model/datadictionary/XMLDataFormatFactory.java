/*
 * Hands out cached XMLDataFormat instances keyed by DataType code, with one factory per thread, so
 * stateful instances such as a date-time format's timezone stay within that thread. Each factory
 * fills its map lazily: the first lookup for a code runs the transformer and stores the result,
 * and later lookups return that same instance. A refresh signal installs a fresh ThreadLocal, so
 * every thread builds a new factory, and new formats, on its next call. Callers normally go
 * through getDataFormat.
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
    // One factory per thread
    private static ThreadLocal<XMLDataFormatFactory> threadLocalXMLDataFormatFactory = initThreadLocalXMLDataFormatFactory();

    /**
     * Builds a ThreadLocal whose first get on a thread creates that thread's factory. It is called
     * at class load and again on each refresh.
     */
    private static ThreadLocal<XMLDataFormatFactory> initThreadLocalXMLDataFormatFactory() {
        return new ThreadLocal<XMLDataFormatFactory>() {
            @Override
            protected synchronized XMLDataFormatFactory initialValue() {

                if (LOG.isDebugEnabled()) LOG.debug("creating new thread local XMLDataFormatFactory");
                return new XMLDataFormatFactory();
            }
        };
    }

    /**
     * Replaces the shared static holder. Callers already holding an earlier factory keep using it.
     */
    private static void setThreadLocalXMLDataFormatFactory(ThreadLocal<XMLDataFormatFactory> threadLocalXMLDataFormatFactory) {
        XMLDataFormatFactory.threadLocalXMLDataFormatFactory = threadLocalXMLDataFormatFactory;
    }
    
    /**
     * Replaces the thread local factories whenever a refresh is signalled.
     */
    static
    {
        RefreshListenerRegistry refreshListenerRegistry =
            ListenerRegistryFactory.getRefreshListenerRegistry();
        // With no registry, no listener is added, so the thread-local factories are never
        // replaced.
        if (refreshListenerRegistry != null)
        {
            refreshListenerRegistry.addListener(new RefreshListener()
            {
                @Override
                public void refresh()
                {
                    if (LOG.isDebugEnabled()) LOG.debug("Clearing threadlocal XMLDataFormatFactory");
                    XMLDataFormatFactory.setThreadLocalXMLDataFormatFactory(initThreadLocalXMLDataFormatFactory());
                }
            });
        }
    }

    public static XMLDataFormatFactory getThreadLocalXMLDataFormatFactory()
    {
        // Creates the calling thread's factory on the first call after class load or after a
        // refresh.
        return threadLocalXMLDataFormatFactory.get();
    }   

    /**
     * LazyMap calls this only on a miss, with the Integer type code. An unknown code yields null,
     * and the map then keeps that null under the key.
     */
    Transformer formatTransformer = new Transformer() {
        @Override
        public Object transform(Object input) {
            DataFormat result = null;

            switch (((Integer) input).intValue()) {
            case DataType.LOOKUP:
                result = new XMLLookupFormat();
                break;

            case DataType.CURRENCY:
                result = new XMLCurrencyFormat();
                break;

            case DataType.BOOLEAN:
                result = new XMLBooleanFormat();
                break;

            // TEXT and DURATION share the text format, but each code gets its own cached instance.
            case DataType.TEXT:
            case DataType.DURATION:
                result = new XMLTextFormat();
                break;

            case DataType.NUMERIC:
                result = new XMLNumericFormat();
                break;

            case DataType.PHONE:
                result = new XMLPhoneFormat();
                break;

            case DataType.DATE:
                result = new XMLDateFormat();
                break;

            case DataType.DATETIME:
                result = new XMLDateTimeFormat();
                break;

            case DataType.XML:
                result = new XMLXmlFormat();
                break;

            default: {
                result = null;
            }
            }

            return result;
        }

    };

    /**
     * Keyed by Integer type code. Each key is filled once through formatTransformer and then
     * reused for the life of this factory.
     */
    private final Map dataFormats = LazyMap.lazyMap(new HashMap(12), formatTransformer);

    @Deprecated
    public XMLDataFormatFactory() {
    }
    
    /**
     * On this factory, every call for a given code returns the same instance, so state one caller
     * sets on it is seen by the next caller.
     */
    public XMLDataFormat createDataFormat(int dataType)
    {
       XMLDataFormat result = (XMLDataFormat) dataFormats.get(Integer.valueOf(dataType));

       if (result != null)
       {
          // Reset timezone to appropriate default, as it is retained due to 
          // caching. getTimeZone falls back to threadlocal.
          if (dataType == DataType.DATETIME)
          {
             ((XMLDateTimeFormat) result).setTimeZone(null);
          }
       }
       else
       {
          // An unknown code is logged and null is returned, so callers must handle null.
          OMSCatalogLogger.logRequestParameterError(String.valueOf(dataType), "");
       }
       return result;
     }

    public static final XMLDataFormat getDataFormat(int dataType)
    {
        // For example, getDataFormat(DataType.DATETIME) on a new thread creates the factory and
        // then an XMLDateTimeFormat, clears its timezone and returns it.
        return XMLDataFormatFactory.getThreadLocalXMLDataFormatFactory().createDataFormat(dataType);
    }
}
