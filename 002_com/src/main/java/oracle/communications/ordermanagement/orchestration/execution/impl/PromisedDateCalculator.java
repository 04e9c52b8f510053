package oracle.communications.ordermanagement.orchestration.execution.impl;

import java.util.Date;

import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlan;
import oracle.communications.ordermanagement.orchestration.execution.OrchestrationPlanHistory;
import oracle.communications.ordermanagement.orchestration.execution.OrderComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDuration;

public class PromisedDateCalculator {
    private static final Log LOG = LogFactory.getLog(PromisedDateCalculator.class);
    private final ProjectedDateCalculator calculator;
    private final PromisedDatesProjectedDatesAdapter adapter;
    private final Date startDate;
    private final DurationProvider durationProvider;

    public interface DurationProvider {
        public GDuration getDuration(long componentId, DurationType durationType);
        public GDuration getOrderContingency();
    }

    public enum DurationType {OPTIMISITC, EXPECTED, PESSIMISTIC}

    /**
     *
     * @param startDate The "commitment date" of the order
     */
    public PromisedDateCalculator(Date startDate, OrchestrationPlan opePlan, DurationProvider durationProvider) {
        super();
        this.startDate = startDate;
        this.durationProvider = durationProvider;
        this.adapter = new PromisedDatesProjectedDatesAdapter(opePlan);
        this.calculator = new ProjectedDateCalculator(adapter.getComponents());
    }

    /**
     * Retrieves the promised completion date.
     * @param durationType Indicates whether you want the optimistic, most likely or pessimistic promised date.
     * @return A {@link Date} marking the projected completion date.
     */
    public Date getPromisedDate(DurationType durationType) {
        // The calculator keeps state between calls, so it is cleared before each duration type is
        // applied; otherwise results from an earlier type would carry over.
        this.calculator.reset();
        // Must be set before the calculation, because each component adapter reads its duration
        // through the current type.
        this.adapter.setDurationType(durationType);
        final Date withoutContingency = this.calculator.getOrderProjectedCompletionDate(this.startDate);
        final GDuration contingency = this.durationProvider.getOrderContingency();
        // When no order contingency is configured the date is returned as calculated; otherwise
        // the contingency is added on top.
        return (contingency == null) ? withoutContingency : ProjectedDateCalculator.incrementDate(withoutContingency, contingency);
    }

    /**
     * Retrieves the projected start date of a component.
     * @param componentId id of a component
     * @return A {@link Date} marking the component start date.
     */
    public Date getOrderComponentProjectedStartDate(long componentId) {
        // Uses whatever duration type was last set by getPromisedDate, EXPECTED if none was.
        return this.calculator.getOrderComponentProjectedStartDate(componentId, this.startDate);
    }

    /**
     * This class adapts {@link OrchestrationPlan} to {@link ProjectedDateCalculator} interface.
     */
    public class PromisedDatesProjectedDatesAdapter extends OrchestrationManagerProjectedDatesAdapter {
        private static final long serialVersionUID = 820351582289718795L;
        /**
         * Defaults to EXPECTED so start dates can be computed before any promised date is
         * requested.
         */
        private DurationType durationType = DurationType.EXPECTED;

        public PromisedDatesProjectedDatesAdapter(OrchestrationPlan opePlan) {
            super(opePlan, null);
        }

        @Override
        protected OrderComponentAdapter makeOrderComponentAdapter(OrchestrationPlanHistory history, OrderComponent component) {
            return new OrderComponentAdapter(component);
        }

        public void setDurationType(DurationType durationType){
            this.durationType = durationType;
        }

        /**
         * Gets duration for a specific order component.
         */
        public GDuration getDuration(long id) {
            return durationProvider.getDuration(id, this.durationType);
        }

        public class OrderComponentAdapter extends OrchestrationManagerProjectedDatesAdapter.OrderComponentAdapter {
            private static final long serialVersionUID = -3526242252304119601L;

            public OrderComponentAdapter(OrderComponent component) {
                super(component, null);
            }

            /**
             * The actual start date regardless of state.
             *
             * @return The actual start date
             */
            public Date getActualStartDate() {
                // Every component reports the order's commitment date as its actual start,
                // whatever its state, so projections run from that date.
                return startDate;
            }

            /**
             * Retrieves either the expected duration from the schedule or
             * from the super class.
             *
             * @return The expected duration
             */
            public GDuration getExpectedDuration() {
                // The provider's duration for the current type takes precedence; the superclass
                // duration is used only when the provider returns null.
                GDuration duration = getDuration(this.getComponentId());
                if (duration == null) {
                    if (LOG.isDebugEnabled()){
                        LOG.debug("Could not get duration " + duration + " for order component " + this.getComponentId());
                    }
                    duration = super.getExpectedDuration();
                }
                return duration;
            }
        }
    }
}
