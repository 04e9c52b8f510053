package oracle.communications.ordermanagement.orchestration.execution.provider.communication.impl;

import java.io.IOException;
import java.io.ObjectInputStream;

import oracle.communications.ordermanagement.orchestration.execution.cache.OrderOrchestrationEntityKey;
import oracle.communications.ordermanagement.orchestration.execution.dependency.OrchestrationDependencyState;
import oracle.communications.ordermanagement.orchestration.execution.provider.communication.OrchestrationDependencyMessage;

/**
 * Serializable implementation of OrchestrationDependencyMessage. It can also read the legacy serialized form.
 */

public class OrchestrationDependencyMessageImpl implements OrchestrationDependencyMessage {
	
    /**
     * Fixed so that previously serialized messages can still be read after changes to this class.
     */
    private static final long serialVersionUID = -1735576799483454006L;

    private long predecessorOrderId;
    private long successorOrderId;
    private OrderOrchestrationEntityKey dependencyKey;
    private OrchestrationDependencyState state;
    /**
     * The serialized field name comes from this declaration; readObject reads it by the same name.
     */
    private long expectedTimemMillis;

    private boolean checkCompensationDependencies = false;

    /**
     * Constructor.
     * 
     * @param predecessorOrderId The predecessor order ID for the message
     * @param successorOrderId The successor order ID for the message
     * @param dependencyKey The Order Orchestration Entity Key for the message
     * @param state The Orchestration Dependency State for the message
     * @param expectedTimeMillis The time marker for this message
     */
    public OrchestrationDependencyMessageImpl(long predecessorOrderId, long successorOrderId,
            OrderOrchestrationEntityKey dependencyKey, OrchestrationDependencyState state, long expectedTimeMillis) {
        super();

        this.predecessorOrderId = predecessorOrderId;
        this.successorOrderId = successorOrderId;
        this.dependencyKey = dependencyKey;
        this.state = state;
        this.expectedTimemMillis = expectedTimeMillis;
    }

    /**
     * @return The predecessor order ID for the message
     * @see oracle.communications.ordermanagement.orchestration.execution.provider.communication.OrchestrationDependencyMessage#getPredecessorOrderId()
     */
    public long getPredecessorOrderId() {
        return predecessorOrderId;
    }

    /**
     * @return The successorOrderId ID for the message
     * @see oracle.communications.ordermanagement.orchestration.execution.provider.communication.OrchestrationDependencyMessage#getSuccessorOrderId()
     */
    public long getSuccessorOrderId() {
        return successorOrderId;
    }

    /**
     * @return The dependency key for the message
     * @see oracle.communications.ordermanagement.orchestration.execution.provider.communication.OrchestrationDependencyMessage#getDependencyKey()
     */
    public OrderOrchestrationEntityKey getDependencyKey() {
        return dependencyKey;
    }

    /**
     * @return The Dependency State for the message
     * @see oracle.communications.ordermanagement.orchestration.execution.provider.communication.OrchestrationDependencyMessage#getState()
     */
    public OrchestrationDependencyState getState() {
        return state;
    }

    /**
     * Returns the target order ID for the message, depending on its state.
     * 
     * @return The target order ID for the message
     * @see OrchestrationDependencyState
     * @see OrchestrationDependencyMessage
     */
    public long getTargetOrderID() {
        // CREATED and DELETED go to the predecessor and DELAYED goes to the successor. Any other
        // state, including RESOLVED and NO_STATE, throws IllegalStateException.
        switch (getState()) {
        case CREATED:
            return getPredecessorOrderId();
        case DELAYED:
            return getSuccessorOrderId();
        case DELETED:
            return getPredecessorOrderId();
        default:
            throw new IllegalStateException("Propagated order item dependency state is not valid. State[" + getState()
                    + "]");
        }
    }

    /**
     * @return The time marker for the message
     */
    public long getExpectedTimeMillis() {
        return expectedTimemMillis;
    }

    /**
     * Custom deserialization lets both the current field names and the legacy short field names be
     * read into the same fields.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = ois.readFields();
        // Defaults to false when the stream has no such field, which covers messages written
        // before the flag existed.
        checkCompensationDependencies = fields.get("checkCompensationDependencies", false);
        this.state = (OrchestrationDependencyState) fields.get("state", null);
        // A missing "state" field means the stream uses the legacy form, where the state is stored
        // under "d".
        if (this.state == null) {
            this.state = (OrchestrationDependencyState) fields.get("d", null);
            // Legacy states are mapped to the current constants. Any other value is kept as it was
            // read.
            switch (this.state) {
            // Legacy serialized form: the enum constants a..e are mapped to the current states
            case a:
                this.state = OrchestrationDependencyState.NO_STATE;
                break;
            case b:
                this.state = OrchestrationDependencyState.CREATED;
                break;
            case c:
                this.state = OrchestrationDependencyState.DELAYED;
                break;
            case d:
                this.state = OrchestrationDependencyState.RESOLVED;
                break;
            case e:
                this.state = OrchestrationDependencyState.DELETED;
                break;
            default:
                break;
            }
            // In the legacy form, fields a, b, c and e hold the predecessor, successor, dependency
            // key and time marker. Missing values default to 0 or null.
            this.predecessorOrderId = fields.get("a", 0L);
            this.successorOrderId = fields.get("b", 0L);
            this.dependencyKey = (OrderOrchestrationEntityKey) fields.get("c", null);
            this.expectedTimemMillis = fields.get("e", 0L);
        } else {
            this.predecessorOrderId = fields.get("predecessorOrderId", 0L);
            this.successorOrderId = fields.get("successorOrderId", 0L);
            this.dependencyKey = (OrderOrchestrationEntityKey) fields.get("dependencyKey", null);
            // The stream field name keeps the spelling of the Java field, so renaming the field
            // would break reading of existing serialized messages.
            this.expectedTimemMillis = fields.get("expectedTimemMillis", 0L);
        }
    }

    /**
     * Sets only if this message is to check compensation dependency.
     * 
     * @param checkCompensationDependencies
     */
    public void setCheckCompensationDependency(boolean checkCompensationDependencies) {
        this.checkCompensationDependencies = checkCompensationDependencies;
    }

    /**
     * @return The checkCompensationDependencies for the message
     */
    public boolean checkCompensationDependency() {
        return this.checkCompensationDependencies;
    }

}
