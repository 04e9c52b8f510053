/*
 * Represents one directed dependency from an order component (optionally scoped to a product) to a
 * target order component spec. A transition is either modeled, built from a plan transition, or
 * inferred by chaining two existing transitions through createInferredTransition. Each transition
 * keeps a set of Paths, seeded with its own single hop. Inferred transitions also record (from,
 * to) ancestor pairs, and getPaths lazily concatenates every combination of the ancestors' paths
 * into longer paths. canMakeTransitiveTransition and isEligibleForInference decide which pairs may
 * be chained, and Path equality by ordered hop list keeps repeated chains from piling up in the
 * set.
 */
package oracle.communications.ordermanagement.orchestration.generation;

import com.oracle.xmlns.communications.ordermanagement.model.AbstractOrderItemRelationship;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractWaitForCondition;
import com.oracle.xmlns.communications.ordermanagement.model.IdentityIntersectionOrderItemRelationship;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanOrderComponentRef;
import com.oracle.xmlns.communications.ordermanagement.model.OrchestrationPlanTransitionType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpec;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecOrderItemRelationship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transition data class
 */
public class Transition {
    private static final Log LOG = LogFactory.getLog(Transition.class);

    private final TransitionFromTo fromTo;
    private final AbstractOrderItemRelationship orderItemDependencyCriteria;
    private final OrchestrationPlanTransitionType planTransition;
    private final boolean isModeled;
    /**
     * Thread-safe set that starts with the direct hop added in the constructor and only grows as
     * getPathsInternal expands ancestors.
     */
    private Set<Path> paths = Collections.newSetFromMap(new ConcurrentHashMap<Path, Boolean>());

    /**
     * Each entry is a MultiKey of (fromAncestor, toAncestor); Transition does not override equals,
     * so a pair counts as a duplicate only when both are the same instances.
     */
    private Set<MultiKey> ancestors = Collections.newSetFromMap(new ConcurrentHashMap<MultiKey, Boolean>());

    /**
     * Starts true so the first getPaths call expands any ancestors given at construction;
     * addAncestors sets it again whenever a new pair arrives.
     */
    private volatile boolean isAncestorsModified = true;

    /**
     * In case transition is modeled then it should contain modeled transition
     * else null. Identity intersection is created as a default order item dependency criteria for transitions,
     * which are derived using transitions inference algorithm.
     */
    public Transition(OrchestrationPlanTransitionType planTransition) {
        // Passes no ancestors, so a modeled transition's only path is its own direct hop.
        this(planTransition.getFrom(), planTransition.getTo(),
                planTransition.getOrderItemDependencyCriteria(), planTransition, null, null);
    }

    /**
     *
     * Create new transition from/to for the given left and right parents i.e. optional parent transitions. The resulting
     * transition is inferred so never considered modeled.
     */
    private Transition(Transition from, Transition to) {
        // Spans from the left parent's source to the right parent's target, e.g. A->B and B->C
        // yield A->C with ancestor pair (A->B, B->C).
        this(from.getFrom(), to.getTo(), IdentityIntersectionOrderItemRelationship.Factory.newInstance(), null, from, to);
    }

    /**
     * In case transition is modeled then it should contain modeled transition
     * else null. Identity intersection is created as a default order item dependency criteria for transitions,
     * which are derived using transitions inference algorithm.
     */
    private Transition(OrchestrationPlanOrderComponentRef from, OrderComponentSpecRef to,
                       AbstractOrderItemRelationship orderItemDependencyCriteria,
                       OrchestrationPlanTransitionType planTransition, Transition fromAncestor, Transition toAncestor) {
        this.fromTo = new TransitionFromTo(from, to);
        this.orderItemDependencyCriteria = orderItemDependencyCriteria;
        this.planTransition = planTransition;
        // Whether a transition is modeled depends only on whether a plan transition was supplied.
        if(this.planTransition != null) {
            isModeled = true;
        }
        else {
            isModeled = false;
        }

        // Every transition, inferred or not, holds its direct hop as a path of weight 0.
        paths.add(new Path(fromTo));
        // A null ancestor is ignored, so the modeled constructor records no ancestor pair.
        addAncestors(fromAncestor, toAncestor);
    }

    public OrchestrationPlanOrderComponentRef getFrom() {
        return fromTo.getFrom();
    }

    public OrderComponentSpecRef getTo() {
        return fromTo.getTo();
    }

    public boolean isModeled() {
        return isModeled;
    }

    public String getName(){
        if(isModeled) {
            return planTransition.getName();
        }
        else {
            return null;
        }
    }

    /**
     * Lets an existing inferred transition gain a further derivation; returns true only for a pair
     * not already recorded and false when either side is null.
     */
    public boolean addAncestors(Transition fromAncestor, Transition toAncestor) {
        boolean added;
        if(fromAncestor != null && toAncestor != null) {
            added = ancestors.add(new MultiKey(fromAncestor, toAncestor));
            if(added) {
                // The flag is only raised here; getPathsInternal lowers it after re-expanding.
                isAncestorsModified = added;
            }
        }
        else {
            added = false;
        }

        return added;
    }

    /**
     * @return Wait for completion evaluation condition
     */
    public AbstractWaitForCondition getWaitForCondition() {
        if(isModeled) {
            return planTransition.getWaitForCondition();
        }
        else {
            return null;
        }
    }

    /**
     * @return Order item relationship instance
     */
    public AbstractOrderItemRelationship getOrderItemDependencyCriteria() {
        return orderItemDependencyCriteria;
    }

    /**
     * @return All the paths for the transition.
     */
    public Set<Path> getPaths() {
        // A fresh visited set per call bounds the recursion through ancestor chains.
        return getPathsInternal(new HashSet<Transition>());
    }

    private Set<Path> getPathsInternal(Set<Transition> recordedPaths) {
        // Any transition already visited in this traversal returns its current paths without
        // expanding again, which stops cycles among ancestors from recursing forever.
        if(recordedPaths.contains(this)) {
            if(LOG.isDebugEnabled()) {
                LOG.debug("Circular Dependency detected in transition path. Transition already traversed: " + this + "; traversed transitions: " + recordedPaths);
            }
            return Collections.unmodifiableSet(paths);
        }

        recordedPaths.add(this);
        // Expansion walks every ancestor pair again, not only new ones; paths already present are
        // rejected by Path equality, so a repeated run adds nothing twice.
        if(isAncestorsModified) {
            for (MultiKey key : ancestors) {
                Transition fromAncestor = (Transition)key.getKey(0);
                Transition toAncestor = (Transition)key.getKey(1);

                for(Path fromAncestorPath : fromAncestor.getPathsInternal(recordedPaths)) {
                    for(Path toAncestorPath : toAncestor.getPathsInternal(recordedPaths)) {
                        // Concatenates hop lists, e.g. ancestor paths [A->B] and [B->C] give
                        // [A->B, B->C] with weight 1; recursion means ancestors' own inferred
                        // paths are included.
                        List<TransitionFromTo> derivedList = new ArrayList<TransitionFromTo>(fromAncestorPath.getList());
                        derivedList.addAll(toAncestorPath.getList());
                        boolean added = paths.add(new Path(derivedList));
                        if (LOG.isDebugEnabled()) {
                            if (!added) {
                                LOG.debug("Ignored the path " + derivedList);
                            }
                        }
                    }
                }
            }

            // Later calls return the stored set directly until addAncestors records a new pair.
            isAncestorsModified = false;

        }

        return Collections.unmodifiableSet(paths);
    }

    /**
     * Delegates to the hop-level check; see TransitionFromTo.canMakeTransitiveTransition.
     */
    public boolean canMakeTransitiveTransition(Transition other) {
        return fromTo.canMakeTransitiveTransition(other.fromTo);
    }

    /**
     * Create an inferred transition from a given transition pair.
     */
    public static Transition createInferredTransition(Transition from, Transition to) {
        return new Transition(from, to);
    }

    /**
     * Indicates whether or not an inferred transition can be built using this transition
     * for the given product spec.
     */
    public boolean isEligibleForInference(Model model, ProductSpec productSpec) {
        // Only identity-intersection or product-spec dependency criteria may be chained; inferred
        // transitions always carry identity intersection, so they qualify.
        if (!(this.orderItemDependencyCriteria instanceof IdentityIntersectionOrderItemRelationship)
                && !(this.orderItemDependencyCriteria instanceof ProductSpecOrderItemRelationship)) {
            return false;
        }

        //exclude reflexive pairs, because an order component spec can't possibly depend on itself
        if (getFrom().getComponent().getName().equals(getTo().getName())) {
            return false;
        }

        //make sure this from should be a type of productSpec
        if (!getFrom().isSetProduct()) {
            // A transition without a product scope applies to every product spec.
            return true;
        } else {
            // With a product scope, the given spec must be that product's type per the model.
            return model.isTypeOf(productSpec, model.getEntity(getFrom().getProduct()));
        }
    }

    /**
     * Key uses the product, component and target objects, while fromToKey uses only the two names,
     * so transitions differing only in product share a fromToKey.
     */
    public MultiKey getKey() {
        return fromTo.getKey();
    }

    public MultiKey getFromToKey() {
        return fromTo.getFromToKey();
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        // Identity hash distinguishes instances in debug output, such as the cycle message in
        // getPathsInternal.
        buff.append("Transition@").append(Integer.toHexString(System.identityHashCode(this))).append(this.isModeled() ? "(modeled)" : "");
        buff.append(": ").append(getFrom().getProduct() == null ? "" : getFrom().getProduct().getName() + "|");
        buff.append(getFrom().getComponent().getName()).append("=>").append(getTo().getName());
        return buff.toString();
    }

    /**
     * Non-static inner class holding one hop and its two precomputed lookup keys; Path stores
     * these instances as its hops.
     */
    private final class TransitionFromTo {
        private final OrchestrationPlanOrderComponentRef from;
        private final OrderComponentSpecRef to;
        private final MultiKey key;
        private final MultiKey fromToKey;

        private TransitionFromTo(OrchestrationPlanOrderComponentRef from, OrderComponentSpecRef to) {
            this.from = from;
            this.to = to;

            // The product may be null for an unscoped transition; it still occupies the first key
            // slot.
            this.key = new MultiKey(this.from.getProduct(),
                    this.from.getComponent(),
                    this.to);
            this.fromToKey = new MultiKey(this.from.getComponent().getName(),
                    this.to.getName());
        }

        private OrchestrationPlanOrderComponentRef getFrom() {
            return from;
        }

        private OrderComponentSpecRef getTo() {
            return to;
        }

        private MultiKey getKey() {
            return this.key;
        }

        private MultiKey getFromToKey() {
            return this.fromToKey;
        }

        private boolean canMakeTransitiveTransition(TransitionFromTo other) {
            // Chaining needs this hop's target name to equal the other's source component name,
            // and the result must not loop back: A->B with B->A is rejected.
            return to.getName().equals(other.getFrom().getComponent().getName()) //we have a bridge between two nodes
                    && !from.getComponent().getName().equals(other.getTo().getName()); //check for anything other than reflexive
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(getFrom().getComponent().getName() + "->" + getTo().getName());
            return builder.toString();
        }
    }

    public final class Path {
        private final List<TransitionFromTo> list = new ArrayList<TransitionFromTo>();
        /**
         * Collects the component refs each hop touches, deduplicated by the refs' own equality.
         */
        private final Set<OrderComponentSpecRef> orderComponents = new HashSet<OrderComponentSpecRef>();

        private Path(TransitionFromTo transitionFromTo) {
            add(transitionFromTo);
        }

        /**
         * Used for concatenated ancestor paths; hops keep their given order, which matters for
         * equality.
         */
        private Path(List<TransitionFromTo> list) {
            for(TransitionFromTo t : list) {
                add(t);
            }
        }

        private boolean add(TransitionFromTo transitionFromTo) {
            this.orderComponents.add(transitionFromTo.getFrom().getComponent());
            this.orderComponents.add(transitionFromTo.getTo());
            return list.add(transitionFromTo);
        }

        public int getWeight() {
            return list.size() - 1; //an inferred path from A->B-C is composed of two transitions, but has a weight of one
        }

        private List<TransitionFromTo> getList() {
            return list;
        }

        /**
         * Read-only view, so callers can't alter the path's component set.
         */
        public Set<OrderComponentSpecRef> getOrderComponents() {
            return Collections.unmodifiableSet(this.orderComponents);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for(TransitionFromTo transitionFromTo : list) {
                builder.append(transitionFromTo.toString());
                builder.append(",");
            }

            // Each hop is followed by a comma, e.g. "A->B,B->C, Weight 1".
            return builder.append(" Weight ").append(getWeight()).toString();
        }

        /**
         * Hash and equality follow the ordered hop list; TransitionFromTo does not override
         * equals, so hops match only when they are the same instances.
         */
        @Override
        public int hashCode() {
            return this.getList().hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if(other instanceof Path) {
                return ((Path)other).getList().equals(this.getList());
            }
            else {
                return false;
            }
        }
    }
}
