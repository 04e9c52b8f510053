/*
 * Response to a resolve-failure request, tagged with the RESOLVE_FAILURE_RESPONSE name key.
 */
package oracle.communications.ordermanagement.response;

public class ResolveFailureResponse extends OrchestrationOrderResponse {
    private static final long serialVersionUID = 2L;

    public ResolveFailureResponse() {
        super(ResponseNameKeys.RESOLVE_FAILURE_RESPONSE);
    }

}
