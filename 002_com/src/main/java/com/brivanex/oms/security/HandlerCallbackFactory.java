/*
 * Hands out Callback objects whose class names are read from model parameters, building each one
 * on first request and caching it in a lazily filled map. A single factory instance, of whatever
 * class was put in HandlerCallbackFactoryRegistry, is created the first time instance() is used,
 * and subclasses may override the startup and shutdown hooks. A model refresh listener swaps in an
 * empty cache, so later lookups build fresh objects from the refreshed model.
 */
package com.brivanex.oms.security;

import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;

import java.util.Map;

import oracle.communications.ordermanagement.listener.ListenerRegistryFactory;
import oracle.communications.ordermanagement.listener.RefreshListener;
import oracle.communications.ordermanagement.listener.RefreshListenerRegistry;
import oracle.communications.ordermanagement.util.ThreadLocalMap;

import org.apache.commons.collections4.Transformer;
import org.apache.commons.collections4.map.LazyMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HandlerCallbackFactory {

    private static Log LOG = LogFactory.getLog(HandlerCallbackFactory.class);
    private static HandlerCallbackFactory factory;

    //lazily loaded singleton holder
    private static final class HandlerCallbackFactoryHolder {
        public static final HandlerCallbackFactory factory;

        static {
            // Runs once, on the first instance() call, so the factory class must be registered
            // before then. The class needs a no-argument constructor and must be this class or a
            // subclass, or initialization fails.
            Class factoryClass = HandlerCallbackFactoryRegistry.getHandlerCallbackFactory();
            try {
                factory = (HandlerCallbackFactory) factoryClass.newInstance();
            } catch (Exception x) {
                throw new RuntimeException(
                        "Unable to create handler factory using class[" + factoryClass.getName() + "]", x);
            }
        }
    }

    /**
     * Turns a callback type, used as a model parameter name, into an instance of the class named
     * by that parameter's value. A blank value, or a class that cannot be loaded or instantiated,
     * gives null; a failure reading the model is rethrown as RuntimeException.
     */
    private static Transformer callbackTransformer = new Transformer() {
        public Object transform(Object input) {
            try {
                if (LOG.isDebugEnabled()) LOG.debug("HandlerCallbackFactory.transform type:" + ((String) input));

                MetaData model = MetaDataManager.getMetaData();
                String classNames = model.getParameter((String) input);

                if (LOG.isDebugEnabled())
                    LOG.debug("HandlerCallbackFactory.transform:classNames:" + classNames);

                if (StringUtils.isBlank(classNames))
                    return null;

                if (classNames != null && classNames.length() > 0) {
                    try {
                        Class clazz = Thread.currentThread().getContextClassLoader().loadClass(classNames);
                        return clazz.newInstance();
                    } catch (Exception e) {
                        LOG.warn(e.getLocalizedMessage(), e);
                    }
                }
            } catch (Exception x) {
                LOG.error(x.getLocalizedMessage(), x);
                throw new RuntimeException(x.getLocalizedMessage(), x);
            }
            //if here, an error occured
            return null;
        }
    };

    /**
     * LazyMap calls the transformer on a key's first get and stores the result, including null. A
     * missing callback is therefore not looked up again until a refresh replaces the map.
     */
    private static Map handlerCallbacks = LazyMap.lazyMap(new ThreadLocalMap(), callbackTransformer);

    static {
        RefreshListenerRegistry reg = ListenerRegistryFactory.getRefreshListenerRegistry();
        if (reg != null)
            reg.addListener(new RefreshListener() {
                public void refresh() {
                    if (LOG.isDebugEnabled()) LOG.debug("Clearing threadlocal handler callback objects");
                    handlerCallbacks = LazyMap.lazyMap(new ThreadLocalMap(), callbackTransformer);
                }
            });
    }

    protected HandlerCallbackFactory() {
    }

    /**
     * Returns the callback configured for the given type. Instances are
     * created on first use and kept per thread.
     *
     * @param type callback type
     * @return implementor of Callback interface or null.
     */
    public Callback getCallback(String type) {
        // A RuntimeException from the transformer lands here. The whole cache is cleared so every
        // type is rebuilt on later calls, and null is returned.
        try {
            Object callback = handlerCallbacks.get(type);
            return (Callback) callback;
        } catch (Exception e) {
            LOG.warn(e.getLocalizedMessage(), e);
            //likely unrecoverable transforming error
            handlerCallbacks.clear();
        }
        return null;
    }

    //static methods for Applications

    public static void startup(String applicationIdentifier) {

        instance().startupFactory(applicationIdentifier);

    }

    public static void shutdown() {
        instance().shutdownFactory();
    }

    //empty methods for subclasses
    protected void shutdownFactory() {
    }

    protected void startupFactory(String applicationIdentifier) {
    }

    public static HandlerCallbackFactory instance() {
        return HandlerCallbackFactoryHolder.factory;
    }
}
