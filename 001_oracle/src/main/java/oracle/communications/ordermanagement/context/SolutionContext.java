package oracle.communications.ordermanagement.context;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Per-thread solution and order context. It switches the thread's context class loader to the
 * solution's loader and restores it on exit.
 */
public final class SolutionContext {
	
	
	/**
	 * Log.
	 */
	private static final Log LOG = LogFactory.getLog(SolutionContext.class);
	
	/**
	 * System model id.
	 */
	public static final long SYSTEM_MODEL_ID = -1;
	
	/**
	 * This field is not read anywhere in this class.
	 */
	private static long idCounter = System.currentTimeMillis();
	private static final ThreadLocal<SolutionContextStack> TL_SOLUTION_CTX = new ThreadLocal<SolutionContextStack>() {
		
		@Override
		protected SolutionContextStack initialValue() {
			return new SolutionContextStack();
		}
	};
	private static final ThreadLocal<Long> TL_ORDER_ID = new ThreadLocal<Long>() {
		
		@Override
		protected Long initialValue() {
			// Null means no order context has been entered on this thread.
			return null;
		}
	};
	
	
	
	/**
	 * Static and shared by all threads. While it is null, entering a context without an explicit
	 * loader leaves the class loader unchanged.
	 */
	private static SolutionContextServicesProvider sCtxSrvsProvider;
	
	
	private final ClassLoader orgClassLoader;
	private final Long solutionContextId;
	
	/**
	 * Constructor.
	 * @param solutionContextId solution context id.
	 * @param orgClassLoader original class loader.
	 */
	protected SolutionContext(final Long solutionContextId, final ClassLoader orgClassLoader) {
		this.orgClassLoader = orgClassLoader;
		this.solutionContextId = solutionContextId;
	}
	
	/**
	 * Returns solution context id.
	 * @return Id (group or contentMDRRevisionId).
	 */
	protected Long getId() {
		return this.solutionContextId;
	}
	
	/**
	 * Returns original class loader.
	 * @return original class loader.
	 */
	protected ClassLoader getOriginalClassLoader() {
		return this.orgClassLoader;
	}
	
	/**
	 * enter solution context.
	 * @param solutionContextId Solution context id (can be (temporal contentMDRRevisionId,or group Id)
	 * @return Solution context object.
	 */
	public static SolutionContext enterSolutionContext(final Long solutionContextId) {
		return enterSolutionContext(solutionContextId,null);
	}

	/**
	 * enter solution context.
	 * @param solutionContextId Solution context id (can be temporal cartridge/revision Id, or group Id)
	 * @param useClassLoader Use this classloader if provided
	 * @return Solution context object.
	 */
	public static SolutionContext enterSolutionContext(final Long solutionContextId, final ClassLoader useClassLoader) {
		// Captures the current loader before switching, so that exit can restore it.
		SolutionContext ctx = new SolutionContext(solutionContextId, Thread.currentThread().getContextClassLoader());
		if(useClassLoader == null) {
			if(sCtxSrvsProvider!=null) {
				/* solution context (base on cartridge/group id) */
				Thread.currentThread().setContextClassLoader(sCtxSrvsProvider.getSolutionClassLoader(solutionContextId));
			}
		} else {
			Thread.currentThread().setContextClassLoader(useClassLoader);
		}
		
		SolutionContextStack solutionCtxStack = TL_SOLUTION_CTX.get();
		// Every enter must be matched by an exit with the returned object, in last-in first-out
		// order.
		solutionCtxStack.push(solutionContextId);
		return ctx;
	}
	
	/**
	 * exit solution context.
	 * @param ctx Solution context object (used to verify if exit is valid).
	 */
	public static void exitSolutionContext(final SolutionContext ctx) {
		if(ctx!=null) {
			SolutionContextStack  solutionCtxStack = TL_SOLUTION_CTX.get();
			Long currentTopCxt = solutionCtxStack.peek();
			// Compares boxed Longs by reference, so a match depends on the same Long object being
			// pushed and held by ctx.
			if(currentTopCxt != null && currentTopCxt == ctx.getId()) {
				/* confirmed sequence are ok*/
				solutionCtxStack.pop();
				ClassLoader orgClassLoader = ctx.getOriginalClassLoader();
				if(orgClassLoader!=null) {
					Thread.currentThread().setContextClassLoader(orgClassLoader);
				}				
			} else {
				String errorMessage = "Invalid call sequence to exitSolutionContext.";
				LOG.warn("Invalid call sequence to exitSolutionContext.");
				if(sCtxSrvsProvider!=null) {
					if(sCtxSrvsProvider.isInvalidCallSequenceTraceEnable(LOG)) {
						(new Exception("Invalid call sequence to exitSolutionContext.")).printStackTrace();
					}
				}
			}			
		}
	}
	
	/**
	 * Returns solution context.
	 * @return solution context.
	 */
	public static Long getSolutionContext() {
		SolutionContextStack  solutionCtxStack = TL_SOLUTION_CTX.get();
		if(solutionCtxStack.empty()) {
			if(sCtxSrvsProvider!=null
				&& sCtxSrvsProvider.isInvalidCallSequenceTraceEnable(LOG)) {
				if(LOG.isDebugEnabled()) {
					LOG.debug("The calling stack", new Exception("Solution context is not set."));
				}
			}
		}
		// With nothing entered, the thread runs under the system model id, which is -1.
		return solutionCtxStack.empty()? Long.valueOf(SYSTEM_MODEL_ID): solutionCtxStack.peek();
	}
	
	/**
	 * Sets solution context services provider.
	 * @param servicesProvider
	 */
	public static void setSolutionContextServicesProvider(final SolutionContextServicesProvider servicesProvider) {
		sCtxSrvsProvider = servicesProvider;
	}
	/**
	 * Returns solution context services provider.
	 * @return solution context services provider.
	 */
	public static SolutionContextServicesProvider getSolutionContextServicesProvider() {
		return sCtxSrvsProvider;
	}
	
	/**
	 * Clears current order context (groupId).
	 */
	public static void exitOrderContext() {
		// remove() rather than set(null), so pooled threads do not keep the entry.
		TL_ORDER_ID.remove();
	}
	
	/**
	 * Sets current order context (groupId).
	 * @param orderId
	 */
	public static void enterOrderContext(final Long orderId) {
		TL_ORDER_ID.set(orderId);
	}
	
	/**
	 * Return current order context (groupId)
	 * @return order id, or null if not set.
	 */
	public static Long getContextOrderId() {
		return TL_ORDER_ID.get();
	}
	
	/**
	 * Per-thread stack of solution context ids.
	 */
	private static final class SolutionContextStack {
		/**
		 * Version id.
		 */
		private static final long serialVersionUID = -3130555411502738838L;
		
		// stack.
		private final transient Queue<Long> stack = new LinkedList<Long>();
		/**
		 * constructor.
		 */
		protected SolutionContextStack() {
			
		}
		
		public void push(final Long solutionContextId) {
			((LinkedList<Long>) stack).addFirst(solutionContextId);
		}

		public Long pop() {
			return stack.poll();
		}

		public boolean empty() {
			return stack.isEmpty();
		}
		
		public Long peek() {
			return stack.peek();
		}
	}
}
