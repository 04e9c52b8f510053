/*
 * Models an orchestration process as a Process: ID, description, cartridge accessor and mnemonic
 * go to the superclass, and this class adds an orchestration namespace and name plus an optional
 * OrchestrationProcessType set after construction. isWorkstream returns false, and the position,
 * flow, jump and exception operations of a workstream process throw UnsupportedOperationException
 * with one shared message. Code that handles both kinds of process has to branch on isWorkstream
 * before calling those methods.
 */
package oracle.communications.ordermanagement.model.order.impl;

import com.brivanex.oms.model.order.ProcessException;
import com.brivanex.oms.model.order.ProcessPosition;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationProcessType;

import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;

public class OrchestrationProcessDefImpl extends com.brivanex.oms.model.order.Process {
    private static final long serialVersionUID = 1L;
    private final static String UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION = "Operation is not supported on orchestration process.";
    
    private final String orchestrationNamespace;
    private final String orchestrationName;
    
	/**
	 * Not final and not set by the constructor, so it is null until setXmlRepresentation is
	 * called.
	 */
	private OrchestrationProcessType xmlRepresentation;
	
	public OrchestrationProcessDefImpl(final long id, final String description,
			IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor,
			final String mnemonic, final String orchestrationNamespace, final String orchestrationName) {
		super(id, description, cartridgeMetaDataAccessor, mnemonic);
		this.orchestrationNamespace = orchestrationNamespace;
		this.orchestrationName = orchestrationName;
	}
	
    public void setXmlRepresentation(OrchestrationProcessType xmlRepresentation) {
        this.xmlRepresentation = xmlRepresentation;
    }	
    
    public OrchestrationProcessType getXmlRepresentation() {
        return xmlRepresentation;
    }

	/**
	 * For id 7, description "D", mnemonic "M", cartridge 3, namespace "ns" and name "n", this
	 * gives "Orchestration process [7:D:M:3] orchestrationGenerationSequence[ns:n]".
	 */
	@Override
	public String toString(){
		return new StringBuilder()
		.append("Orchestration process [")
		.append(getID())
		.append(":")
		.append(getDescription())
		.append(":")
		.append(getMnemonic())
		.append(":")
		.append(getCartridgeID())
		.append("]")
		.append(" orchestrationGenerationSequence[")
		.append(getOrchestrationNamespace())
		.append(":")
		.append(getOrchestrationName())
		.append("]").toString();
	}
	
	public long getStartPosition(){
		throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
	}	
	@Override
	public boolean isWorkstream(){
		return false;
	}	
	
	@Override
	public ProcessPosition getPosition(final long id){
		throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
	}
	
	@Override
	public void addPositionID(final ProcessPosition pos){
		throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
	}
	
	public boolean findPositionFlow(final ProcessPosition fromPos,
			final ProcessPosition toPos){
		throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
	}	
	
	public void addPositionFlow(final ProcessPosition fromPos,
			final ProcessPosition toPos){
		throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
	}
	
	@Override
	public void addProcessJump(final ProcessPosition toPos){
		throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
	}	
	
	public void createPositionFlow(){
		throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
	}
	
	/**
	 * Returns a raw Set, but like its neighbours it only throws.
	 */
	public Set getNextPositionsInWorkstream(final ProcessPosition pos){
		throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
	}	
	
	@Override
	public void addProcessException(final ProcessException exception){
		throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
	}
	
	public List<ProcessException> getProcessExceptions(){
		throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
	}
	
    public String getOrchestrationNamespace() {
        return orchestrationNamespace;
    }

    public String getOrchestrationName() {
        return orchestrationName;
    }
}
