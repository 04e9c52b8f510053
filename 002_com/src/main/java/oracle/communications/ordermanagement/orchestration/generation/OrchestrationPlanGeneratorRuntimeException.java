package oracle.communications.ordermanagement.orchestration.generation;

/**
 * Runtime exception to report generation errors
 */
public class OrchestrationPlanGeneratorRuntimeException extends RuntimeException
{
    /**
     * Fixed serial id keeps serialized instances compatible while the class shape stays the same.
     */
    private static final long serialVersionUID = 3409804940890286698L;

    /**
     * @param msg the detail message
     * @param ex the cause
     */
    public OrchestrationPlanGeneratorRuntimeException(String msg, Throwable ex)
    {
        super(msg, ex);
    }

    /**
     * @param msg the detail message
     */
    public OrchestrationPlanGeneratorRuntimeException(String msg)
    {
        super(msg);
    }

}
