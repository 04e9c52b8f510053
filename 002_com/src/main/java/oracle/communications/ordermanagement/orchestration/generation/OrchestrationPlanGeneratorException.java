package oracle.communications.ordermanagement.orchestration.generation;

/**
 * Exceptions to report orchestration generation problems.
 */
public class OrchestrationPlanGeneratorException extends Exception
{
	/**
	 * Fixed serial id keeps serialized instances compatible while the class shape stays the same.
	 */
	private static final long serialVersionUID = 3898249572140567155L;

	/**
	 * @param msg the detail message
	 * @param ex the cause
	 */
	public OrchestrationPlanGeneratorException(String msg, Throwable ex)
	{
		super(msg, ex);
	}
	/**
	 * @param msg the detail message
	 */
	public OrchestrationPlanGeneratorException(String msg)
	{
		super(msg);
	}

}
