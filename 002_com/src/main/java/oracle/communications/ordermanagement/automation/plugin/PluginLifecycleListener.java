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

/**
 * Plugin implementation for capturing server lifecycle events.
 */
public class PluginLifecycleListener extends ApplicationLifecycleListener
{
	private static final Log LOG = LogFactory.getLog(PluginLifecycleListener.class);

	private static final String JMX_ENV_RUNTIME = "java:comp/env/jmx/runtime";
	private static final String JMX_RUNTIME = "java:comp/jmx/runtime";

	/**
	 * Called before the application is started.
	 * 
	 * @param evt
	 */
	@Override
	public void preStart(ApplicationLifecycleEvent evt)
	{
		// The product name must be set before the start message is logged, since that message
		// reports it.
		Environment.setProductName(evt.getApplicationContext().getApplicationId());

		Environment.logPluginPreStartMessage();

		// Initialize the execution statistics API
		initializeExecutionStats(evt);
	}

	/**
	 * Called after the application is started.
	 * 
	 * @param evt
	 */
	@Override
	public void postStart(ApplicationLifecycleEvent evt)
	{
		try
		{
			ScriptPluginImplementationFactoy.instance().init(evt.getApplicationContext().getApplicationId());
		}
		catch (Exception x)
		{
			LOG.error("Failed to start all application services for [" + evt.getApplicationContext().getApplicationId() + "]", x);
			// ensure deployment fail on error
			throw new RuntimeException(x.getMessage(), x);
		}

		Environment.logPluginPostStartMessage();
	}

	/**
	 * Called before the application is stopped.
	 * 
	 * @param evt
	 */
	@Override
	public void preStop(ApplicationLifecycleEvent evt)
	{
		Environment.logPluginPreStopMessage();

		try
		{
			ScriptPluginImplementationFactoy.instance().close();
			LOG.info("Plugin shutting down ...");
		}
		catch (Exception x)
		{
			LOG.error("Failed to stop all application services for [" + evt.getApplicationContext().getApplicationId() + "]", x);
			// ensure un-deployment fail on error
			throw new RuntimeException(x.getMessage(), x);
		}

		//
		// Notify the execution statistics API to flush any resources
		//

		ExecutionStats.notifyApplicationShutdown();
	}

	/**
	 * Called after the application is stopped.
	 * 
	 * @param evt
	 */
	@Override
	public void postStop(ApplicationLifecycleEvent evt)
	{
		Environment.logPluginPostStopMessage();
	}

	private static void initializeExecutionStats(ApplicationLifecycleEvent evt)
	{
		//
		// Initialize the Execution Statistics API
		//

		Context ctx = null;
		try
		{
			// Statistics set-up failures are only warned about, so a missing JMX runtime never
			// blocks startup.
			ctx = new InitialContext();

			ExecutionStats.initialize(evt.getApplicationContext().getApplicationId(), getRuntimeMBeanServer(ctx));
		}
		catch (Throwable t)
		{
			LOG.warn("Failed to initialize the Execution Statistics API", t);
		}
		finally
		{
			if (ctx != null)
				try
				{
					ctx.close();
				}
				catch (Throwable t1)
				{
				}
		}

		//
		// Set the root stats output directory
		//

		try
		{
			// Runs even when initialisation above failed, each step logging its own failure.
			ExecutionStats.setRootStatsDirectory("stats");
		}
		catch (Throwable t)
		{
			LOG.warn("Failed to set the root execution statistics directory", t);
		}
	}

	private static MBeanServer getRuntimeMBeanServer(Context ctx) throws NamingException
	{
		MBeanServer mbs;

		try
		{
			// The component environment name is tried first, then the global name; if both fail
			// the second NamingException propagates.
			mbs = (MBeanServer) ctx.lookup(JMX_ENV_RUNTIME);
		}
		catch (NamingException t)
		{
			mbs = (MBeanServer) ctx.lookup(JMX_RUNTIME);
		}

		return mbs;
	}
}
