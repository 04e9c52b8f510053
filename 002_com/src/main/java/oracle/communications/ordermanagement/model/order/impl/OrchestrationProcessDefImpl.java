/*
 * Represents an orchestration process definition as a kind of process that also carries an
 * orchestration namespace and name, plus an optional XML form. The id, description, cartridge
 * accessor and mnemonic go to the superclass constructor. The namespace and name stay fixed for
 * the object's lifetime. The XML form is attached after construction through a setter. Every
 * position, flow, jump and exception operation overridden here throws
 * UnsupportedOperationException, so callers must treat this type as having no positions or flows.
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

        /**
         * Null until setXmlRepresentation is called; the getter hands back the same reference it
         * was given, so changes made to that object show through here.
         */
        private OrchestrationProcessType xmlRepresentation;

        private final String orchestrationNamespace;
        private final String orchestrationName;

        /**
         * One shared message, so every unsupported operation fails with the same text.
         */
        private static final String UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION = "Operation is not supported on orchestration process.";

        public OrchestrationProcessDefImpl(long id, String description, IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor,
                String mnemonic, String orchestrationNamespace, String orchestrationName) {
                super(id, description, cartridgeMetaDataAccessor, mnemonic);
                this.orchestrationNamespace = orchestrationNamespace;
                this.orchestrationName = orchestrationName;
        }

        public void setXmlRepresentation(OrchestrationProcessType xmlRepresentation) {
                this.xmlRepresentation = xmlRepresentation;
        }

        public OrchestrationProcessType getXmlRepresentation() {
                return this.xmlRepresentation;
        }

        /**
         * For id 5, description d, mnemonic m, cartridge 3, namespace n and name x, this yields
         * Orchestration process [5:d:m:3] orchestrationGenerationSequence[n:x].
         */
        public String toString() {
                return "Orchestration process " + "[" + this.getID() + ":" + this.getDescription() + ":" + this.getMnemonic() + ":" + this.getCartridgeID() + "] "
                + "orchestrationGenerationSequence" + "[" + this.getOrchestrationNamespace() + ":" + this.getOrchestrationName() + "]";
        }

        /**
         * Throws instead of returning a sentinel position, so code that walks process positions
         * fails at once on this type.
         */
        public long getStartPosition() {
                throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
        }

        /**
         * Constant false; among the position-related queries here, it is the only one that answers
         * rather than throws.
         */
        public boolean isWorkstream() {
                return false;
        }

        public ProcessPosition getPosition(long id) {
                throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
        }

        public void addPositionID(ProcessPosition pos) {
                throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
        }

        public boolean findPositionFlow(ProcessPosition fromPos, ProcessPosition toPos) {
                throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
        }

        public void addPositionFlow(ProcessPosition fromPos, ProcessPosition toPos) {
                throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
        }

        public void addProcessJump(ProcessPosition toPos) {
                throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
        }

        public void createPositionFlow() {
                throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
        }

        public Set getNextPositionsInWorkstream(ProcessPosition pos) {
                throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
        }

        /**
         * Exceptions can neither be added nor read back; both methods throw rather than keeping an
         * empty list.
         */
        public void addProcessException(ProcessException exception) {
                throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
        }

        public List<ProcessException> getProcessExceptions() {
                throw new UnsupportedOperationException(UNSUPPORTED_ORCHESTRATION_PROCESS_OPERATION);
        }

        public String getOrchestrationNamespace() {
                return orchestrationNamespace;
        }

        public String getOrchestrationName() {
                return orchestrationName;
        }
}
