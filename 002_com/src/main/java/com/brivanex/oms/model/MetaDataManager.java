/*
 * Keeps one shared MetaData for the process and rebuilds it on demand. The first getMetaData call
 * constructs the manager, which runs refresh and then registers a listener that refreshes the
 * listener registry. Each refresh builds a new BaseMetaData, loads listener classes named in the
 * metadata_refresh_listeners parameter and notifies every registered listener; refreshItems
 * chooses between that and a workgroup/user reload.
 */
package com.brivanex.oms.model;

import com.brivanex.oms.model.base.BaseMetaData;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Manager class for meta-data.
 */
public final class MetaDataManager {

    private static final Log LOG = LogFactory.getLog (MetaDataManager.class);

    private static final String UPDATE_CACHE_SIGNAL = "RefreshServer";

    /**
     * Replaced wholesale by refresh; volatile so threads calling getMetaData without the lock see
     * the latest instance.
     */
    private static volatile MetaData metaData = null;
    private static volatile MetaDataManager instance = null;
    /**
     * Keyed by listener class name, so registering a second listener of the same class replaces
     * the first.
     */
    private static Map<String,MetaDataRefreshListener> listeners = new ConcurrentHashMap<String,MetaDataRefreshListener> ();

    private MetaDataManager () {
        refresh ();

        addMetaDataRefreshListener (new MetaDataRefreshListener () {
            public void onMetaDataRefresh (MetaData refreshedMetaData) {

                // The registry refresh runs with the model class loader as context loader, and the
                // caller's loader is restored even if it throws.
                ClassLoader originalClassLoader = Thread.currentThread ().getContextClassLoader ();
                try {
                    Thread.currentThread ().setContextClassLoader (metaData.getModelClassLoader ());

                    RefreshListenerRegistry refreshListenerRegistry = ListenerRegistryFactory.getRefreshListenerRegistry ();
                    if (refreshListenerRegistry != null) {
                        refreshListenerRegistry.refresh ();
                    }
                } finally {
                    Thread.currentThread ().setContextClassLoader (originalClassLoader);
                }
            }
        });
    }

    public static MetaData getMetaData () {

        // The lock is taken only while instance is unset, and the re-check inside it stops two
        // threads from both constructing the manager.
        if (instance == null) synchronized (MetaDataManager.class) {
            if (instance == null) {
                instance = new MetaDataManager ();
            }
        }

        return metaData;
    }

    private void addMetaDataRefreshListener (MetaDataRefreshListener listener) {

        if (listener != null) {

            listeners.put (listener.getClass ().getName (), listener);

        } // end if
    } // end addMetaDataRefreshListener

    public static void refresh () {

        synchronized (MetaDataManager.class) {

            LOG.debug ("Refreshing MetaData - Running");

            // A fresh BaseMetaData is published before any listener runs, so listeners see the new
            // instance.
            metaData = new BaseMetaData ();
            metaData.modifyStackTraceFilter();

            String refreshListenerClasses = metaData.getParameter ("metadata_refresh_listeners");
            if (refreshListenerClasses != null && (!"".equals (refreshListenerClasses.trim ()))) {

                // Names may be separated by spaces or the platform path separator, e.g. "a.X b.Y"
                // yields two class names.
                StringTokenizer tokenizer = new StringTokenizer (refreshListenerClasses, " " + File.pathSeparator);
                int count = tokenizer.countTokens ();

                for (int i = 0; i < count; i++) {
                    String className = tokenizer.nextToken ().trim ();
                    if (LOG.isDebugEnabled ()) LOG.debug ("Adding metadata refresh listener class: " + className);

                    try {
                        Class<?> ref = Thread.currentThread ().getContextClassLoader ().loadClass (className);
                        MetaDataRefreshListener listener = (MetaDataRefreshListener) ref.newInstance ();

                        // During the constructor's own refresh, instance is not yet assigned, so
                        // listeners loaded then are not registered; later refreshes register new
                        // instances.
                        if (instance != null) {
                            instance.addMetaDataRefreshListener (listener);
                        }

                    } catch (Exception x) {
                        LOG.error ("Cannot register MetaData refresh listener class: " + className, x);
                    }
                }

            } // end if

            // now call the listeners

            for (String listenerClass : listeners.keySet ()) {
                // Listeners run under the class lock, so a slow listener delays refresh and one
                // that throws ends it early.
                MetaDataRefreshListener listener = listeners.get (listenerClass);
                listener.onMetaDataRefresh (metaData);
            } // end for

            LOG.debug ("Refreshing MetaData - Completed");
        } // end synchronized
    } // end refresh

    public static void refreshItems(String items) {
        try
        {
            Document theXMLDoc = XMLHelper.parseText(items, true, false, true);
            Element refreshElem = (Element) theXMLDoc.getElementsByTagName(
                    UPDATE_CACHE_SIGNAL).item(0);
            // A RefreshServer element limits the work to its children, e.g. one child with text
            // Workgroup only reloads workgroups and users; without the element a full refresh
            // runs.
            if (refreshElem != null) {
                for (Element element : XMLHelper.getChildElements(refreshElem))
                {
                    String text = XMLHelper.getText(element);
                    if ("Workgroup".equals(text))
                    {
                        MetaDataManager.getMetaData().reloadWorkgroupNUserManager();
                    }
                }
            } else {
                refresh();
            }
        }
        catch (Exception ex)
        {
            // Parse and refresh failures are logged, not rethrown.
            LOG.error("Error refreshing: " + items, ex);
        }

    } // end refreshItems

    /**
     * Indicates whether metadata has been updated later than given date.
     *
     * @return boolean
     */
    public static boolean isUpdatedBeyond(Date date) {
        // Does not create the metadata, so before the first getMetaData it reports false.
        if (metaData != null) return metaData.getCreationDate().after(date);

        return false;
    }

    protected void finalize () throws Throwable {
        try {
            close ();
        } finally {
            super.finalize ();
        }
    } // end finalize

    /**
     * Closes the current metadata under the same lock as refresh but leaves the field set, so
     * getMetaData can still return it.
     */
    public static void close () {
        synchronized (MetaDataManager.class) {
            if (metaData != null) {
                metaData.close ();
            }
        } // end synchronized
    } // end close

} // end MetaDataManager
