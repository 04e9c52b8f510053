/*
 * Hooks the plugin application into WebLogic's lifecycle. preStart records the application id as
 * the product name and primes the ExecutionStats API with the runtime MBeanServer found in JNDI.
 * postStart initializes ScriptPluginImplementationFactoy for that application id, preStop closes
 * it and then notifies ExecutionStats of shutdown, and postStop only logs. Statistics setup
 * failures are logged as warnings and startup continues, while factory init or close failures are
 * rethrown as RuntimeException. A failed close skips the ExecutionStats shutdown notice.
 */
package oracle.communications.ordermanagement.automation.plugin;

import com.brivanex.oms.util.Environment;

import javax.management.MBeanServer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import oracle.communications.ordermanagement.util.stats.ExecutionStats;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

public class PluginLifecycleListener extends ApplicationLifecycleListener
{
        /**
         * Reports factory start and stop failures, and statistics setup problems, as warnings or
         * errors.
         */
        private static final Log LOG = LogFactory.getLog(PluginLifecycleListener.class);

        /**
         * Looked up first; JMX_RUNTIME below is the fallback when this name is not bound.
         */
        private static final String JMX_ENV_RUNTIME = "java:comp/env/jmx/runtime";
        private static final String JMX_RUNTIME = "java:comp/jmx/runtime";

        @Override
        public void preStart(final ApplicationLifecycleEvent evt)
        {
                // The application id becomes the product name, and later log messages are written
                // under it.
                Environment.setProductName(evt.getApplicationContext().getApplicationId());
                Environment.logPluginPreStartMessage();

                // Prime the Execution Statistics API
                initializeExecutionStats(evt);
        }

        @Override
        public void postStart(ApplicationLifecycleEvent evt)
        {
                try
                { 
                        // Starts the script plugin implementations for this application id; must
                        // succeed for startup to finish.
                        ScriptPluginImplementationFactoy.instance().init(evt.getApplicationContext().getApplicationId());
                }
                catch ( Exception x )
                {
                        LOG.error("Failed to start all application services for [" + evt.getApplicationContext().getApplicationId() + "]", x);
                        // The exception propagates to the container, and the post-start message is
                        // not logged.
                        throw new RuntimeException(x.getMessage(), x);
                }

                Environment.logPluginPostStartMessage();
        }

        @Override
        public void preStop(ApplicationLifecycleEvent evt)
        {
                Environment.logPluginPreStopMessage();
                
                try
                {
                        // Shuts down the script plugin implementations started in postStart.
                        ScriptPluginImplementationFactoy.instance().close();
                        LOG.info("Plugin shutting down ...");
                }
                catch ( Exception x )
                {
                        LOG.error("Failed to stop all application services for [" + evt.getApplicationContext().getApplicationId() + "]", x);
                        // Throwing here skips ExecutionStats.notifyApplicationShutdown below.
                        throw new RuntimeException(x.getMessage(), x);
                }
                
                // Notify Execution Statistics API of the application shutdown.
                ExecutionStats.notifyApplicationShutdown();
        }

        @Override
        public void postStop(ApplicationLifecycleEvent evt)
        {
                Environment.logPluginPostStopMessage();
        }

        /**
         * The two steps are guarded separately, so failing to initialize statistics does not stop
         * the root directory from being set.
         */
        private static void initializeExecutionStats(ApplicationLifecycleEvent evt)
        {
                Context ctx = null;
                try
                {
                        ctx = new InitialContext();
                        // Statistics are registered under the application id against the runtime
                        // MBeanServer found in JNDI.
                        ExecutionStats.initialize(evt.getApplicationContext().getApplicationId(), getRuntimeMBeanServer(ctx));
                }
                catch ( Throwable t )
                {
                        // Throwable is caught, so any failure, including a missing MBeanServer,
                        // only logs a warning.
                        LOG.warn("Failed to initialize the Execution Statistics API", t);
                }
                finally
                {
                        if ( ctx != null )
                        {
                                try
                                {
                                        // Failures while closing the naming context are ignored;
                                        // the context is needed only for the lookup.
                                        ctx.close();
                                }
                                catch ( Throwable ignore )
                                {
                                }
                        }
                }

                // Set the root statistics directory
                try
                {
                        // A relative directory name, resolved by ExecutionStats.
                        ExecutionStats.setRootStatsDirectory("stats");
                }
                catch ( Throwable t )
                {
                        LOG.warn("Failed to set the root execution statistics directory", t);
                }
        }

        /**
         * Tries the java:comp/env name first and falls back to java:comp/jmx/runtime; if both
         * lookups fail, the second NamingException reaches initializeExecutionStats, which logs
         * it.
         */
        private static MBeanServer getRuntimeMBeanServer(Context ctx) throws NamingException
        {
                try
                {
                        return (MBeanServer) ctx.lookup(JMX_ENV_RUNTIME);
                }
                catch ( NamingException x )
                {
                        // Try again with another context name ...
                        return (MBeanServer) ctx.lookup(JMX_RUNTIME);
                }
        }
}
