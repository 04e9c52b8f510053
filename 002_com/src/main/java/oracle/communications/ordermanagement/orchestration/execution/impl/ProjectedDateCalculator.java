package oracle.communications.ordermanagement.orchestration.execution.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.GDate;
import org.apache.xmlbeans.GDuration;

/*
 * A class dedicated to calculating projected dates for
 * terminal components and the order.
 * 
 * The calculator is not thread safe; it must not be accessed concurrently.
 */
public class ProjectedDateCalculator implements Serializable {
  /**
   * Completion is projected backwards from terminal components through their dependencies. All
   * start and completion results are memoised for one 'now' value. Any other 'now' clears the
   * caches.
   */
  private static final long serialVersionUID = 300777138518150327L;
  private static final Log LOG = LogFactory.getLog(ProjectedDateCalculator.class);

  /*
   * Minimal view of an order component needed to calculate projected dates.
   */
  public static interface OrderComponentForProjectedDates {
    public long getComponentId(); // which component
    public boolean isStarted(); // if isStarted, the actual start date is used
    public boolean isScheduledStart(); // if isScheduledStart, the expected start date is taken into account
    public boolean isCompleted(); // if isCompleted, the actual completion date is used
    public Date getExpectedStartDate(); // planned/scheduled start date
    public GDuration getExpectedDuration(); // planned duration
    public Date getExpectedCompletionDate(); // planned/scheduled completion date
    public Date getActualStartDate();
    public Date getActualCompletionDate();
    public List<OrderComponentForProjectedDates> getDependencies();
    public long getResolutionDelay(long componentId);
  }
  
  /* 
   * Components are collected irrespective of their state.
   */
  private final Map<Long, OrderComponentForProjectedDates> orderComponentsById = new HashMap<Long, OrderComponentForProjectedDates>(); // mapping by order component id for all components in an order
  /**
   * Filled once in the constructor and never changed afterwards. Later changes to component
   * dependencies are not reflected in this set.
   */
  private final Set<Long> terminalOrderComponents = new HashSet<Long>(); // a set containing all terminal order components
  private final Map<Long, Date> componentProjectedStartDates = new HashMap<Long, Date>(); // a cache for the componentProjectedStartDates in the orderComponentsById map that have been accessed in this run
  private final Map<Long, Date> componentProjectedCompletionDates = new HashMap<Long, Date>(); // a cache for the componentProjectedCompletionDates in the orderComponentsById map that have been accessed in this run
  /**
   * Null means the caches are empty or were just reset. Otherwise the cached values are valid only
   * for this instant.
   */
  private Date cachedDate; // a cached date corresponding to the 'now' property that has been passed on to any of the cache populating methods in this run

  /**
   * Initialize ProjectedDateCalculator with the specified order components.
   * Please note that the calculator is initialized with references to the
   * component passed to this constructor, any changes to these components should be performed with
   * caution. Little or no validation is done; it is up to the client to maintain valid state.
   * 
   * @param orderComponents  the order components to calculate order and order component projected dates on.
   */
  public ProjectedDateCalculator(List<? extends OrderComponentForProjectedDates> orderComponents) {
    // components that no other component depends on are terminal
    Set<Long> someoneDependsOnMe = new HashSet<Long>();
    // An id listed as another component's dependency is removed even if that dependency is not in
    // the list. A dependency cycle makes no member of the cycle terminal.
    for(OrderComponentForProjectedDates component : orderComponents) {
      long id = component.getComponentId();
      orderComponentsById.put(id, component);
      terminalOrderComponents.add(id);
      for(OrderComponentForProjectedDates dependency : component.getDependencies()) {
        someoneDependsOnMe.add(dependency.getComponentId());
      }
    }
    terminalOrderComponents.removeAll(someoneDependsOnMe);
  }
  
  /**
   * Calculate the projected order completion date for the order represented by this projected date
   * calculator.
   * 
   * @return the calculated projected order completion date.
   */
  public Date getOrderProjectedCompletionDate() {
    return getOrderProjectedCompletionDate(new Date());
  }

  /**
   * Calculate the projected order completion date for the order represented by this projected date
   * calculator at the provided time.
   * 
   * @param now  the calculation will be done at the provided time
   *             rather then at the server's current time.
   *             
   * @return the calculated projected order completion date.
   */
  public Date getOrderProjectedCompletionDate(Date now) {
    // for all terminal components, choose the latest projected completion time 
    Date latest = null;
    // The terminal set never shrinks, so the maximum over terminal components covers every
    // dependency chain. The result is never earlier than 'now'. With no terminal components the
    // result is 'now'.
    for(long componentId : terminalOrderComponents) {
      Date projected = getOrderComponentProjectedCompletionDate(componentId, now);
      latest = laterOf(latest, projected);
    }
    Date projected = laterOf(latest, now);
    if(LOG.isDebugEnabled()) LOG.debug("Projected date at " + now + " is " + projected);
    return projected;
  }
  
  /**
   * Given two dates, return the later of the two.
   * 
   * @param d1  one of the dates
   * @param d2  the other date
   * @return the date that is later of d1 and d2 (tolerating null).
   */
  public static Date laterOf(Date d1, Date d2) {
    // A null date means unknown and is ignored. If both are null the result is null.
    if(d1==null) return d2;
    if(d2==null) return d1;
    return (d1.compareTo(d2) > 0) ? d1 : d2;
  }
  
  /**
   * Calculate the projected start date for an order component.
   * 
   * @param componentId  the order component identifier.
   * 
   * @return the component's projected start date.
   */
  public Date getOrderComponentProjectedStartDate(long componentId) {
    return getOrderComponentProjectedStartDate(componentId, new Date());
  }
  
  /**
   * Calculate the projected start date for an order component at the provided specific time.
   * 
   * @param componentId  the order component identifier.
   * 
   * @param now  the calculation will be done at the provided time
   *             rather then at the server's current time.
   * 
   * @return the component's projected start date.
   */
  public Date getOrderComponentProjectedStartDate(long componentId, Date now) {
    // if entry already cached, return that one.
    if(cachedDate != null) {
      // Only use the cache if the requested calculation date matches the calculation date of the cached
      // values.  Otherwise the cache is reset to remove any stale values.
      if (cachedDate.equals(now)) {
        Date cached = componentProjectedStartDates.get(componentId);
        if(cached != null) {
          if(LOG.isDebugEnabled()) LOG.debug("Using cached projected start date for component id " + componentId);
          return cached;
        }
      } else
        reset();
    }
    Date projected = null;

    // find component in question
    OrderComponentForProjectedDates component = orderComponentsById.get(componentId);
    if(component == null) {
      if(LOG.isDebugEnabled()) LOG.debug("Projected start date for component id " + componentId + ": failed to find component.");
    } else if(component.isStarted()) {
      // start date already known
      if(LOG.isDebugEnabled()) LOG.debug("Projected start date for component id " + componentId + " at " + now + " is actual start date: " + component.getActualStartDate());
      projected = component.getActualStartDate();
    } else {
      // order component has not started; all dependencies must be completed before this one can start.
      projected = now; // use this as a base value
      // Start is the latest of: now, each dependency's projected completion plus its resolution
      // delay in ms, and the scheduled start. Example: dependency completes at 10:00 with a 300000
      // ms delay, so start is 10:05 unless now or the scheduled start is later. Recursion has no
      // cycle guard, so cyclic dependencies overflow the stack.
      for(OrderComponentForProjectedDates dependency : component.getDependencies()) {
        long dependencyId = dependency.getComponentId();
        Date startBasedOnDependency = getOrderComponentProjectedCompletionDate(dependencyId, now);
        long delay = component.getResolutionDelay(dependencyId);
        // A dependency completion that cannot be resolved stays null, and laterOf then ignores it.
        if(delay != 0 && startBasedOnDependency != null)
          startBasedOnDependency = new Date(startBasedOnDependency.getTime() + delay);
        projected = laterOf(projected, startBasedOnDependency);
      }
      if(component.isScheduledStart()) {
        // a planned start date is available and is used if it is later
        projected = laterOf(projected, component.getExpectedStartDate());
      }
      if(LOG.isDebugEnabled()) LOG.debug("Projected start date for component id " + componentId + " at " + now + " is: " + projected);
    }
    
    // if non-null result, cache for later lookup
    if(projected != null) {
      // Storing 'now' here makes any later call with a different instant reset both caches,
      // including values from the other method.
      cachedDate = now;
      componentProjectedStartDates.put(componentId, projected);
    }
    
    return projected;
  }

  /**
   * Calculate the projected completion date for an order component.
   * 
   * @param componentId  the order component identifier.
   * 
   * @return The component's projected completion date.
   */
  public Date getOrderComponentProjectedCompletionDate(long componentId) {
    return getOrderComponentProjectedCompletionDate(componentId, new Date());
  }

  /**
   * Calculate the projected completion date for an order component at the provided specific time.
   * 
   * @param componentId  the order component identifier.
   * 
   * @param now  the calculation will be done at the provided time
   *             rather then at the server's current time.
   * 
   * @return the component's projected completion date.
   */
  public Date getOrderComponentProjectedCompletionDate(long componentId, Date now) {
    // if entry already cached, return that one.
    if(cachedDate != null) {
      // Only use the cache if the requested calculation date matches the calculation date of the cached
      // values.  Otherwise the cache is reset to remove any stale values.
      if (cachedDate.equals(now)) {
        Date cached = componentProjectedCompletionDates.get(componentId);
        if(cached != null) {
          if(LOG.isDebugEnabled()) LOG.debug("Using cached projected completion date for component id " + componentId);
          return cached;
        }
      } else
        reset();
    }
    Date projected = null;

    // find component in question
    OrderComponentForProjectedDates component = orderComponentsById.get(componentId);
    if(component == null) {
      if(LOG.isDebugEnabled()) LOG.debug("Projected completion date for component id " + componentId + ": failed to find component.");
    } else if(component.isCompleted()) {
      if(LOG.isDebugEnabled()) LOG.debug("Projected completion date for component id " + componentId + " at " + now + " is actual completion date: " + component.getActualCompletionDate());
      projected = component.getActualCompletionDate();
    } else {
      // Use the planned completion date if there is one.
      Date expectedCompletionDate = component.getExpectedCompletionDate();
      // if no expected end date, use the projected start date and expected duration to calculate.
      if(expectedCompletionDate==null) {
        // Needs both a projected start and a duration. If either is null, the start is returned
        // unchanged, and without a start it stays null. Example: start 09:00 plus PT2H gives
        // 11:00.
        expectedCompletionDate = (incrementDate(this.getOrderComponentProjectedStartDate(componentId, now), component.getExpectedDuration()));
      }

      // Use the later of now and the expected completion date to estimate completion time.
      projected = laterOf(now, expectedCompletionDate);
      if(LOG.isDebugEnabled()) LOG.debug("Projected completion date for component id " + componentId + " at " + now + " is: " + projected);
    }
    
    // if non-null result, cache for later lookup
    if(projected != null) {
      cachedDate = now;
      componentProjectedCompletionDates.put(componentId, projected);
    }
    
    return projected;
  }

  /**
   * Add a duration to a date to return a projected date.
   * 
   * @param date  the date to increment.
   * @param duration  the duration to add to date.
   * 
   * @return the projected new date (date + duration)
   */
  public static Date incrementDate(Date date, GDuration duration) {
    // Returns the date unchanged, possibly null, when there is nothing to add.
    if(date==null || duration==null) return date;
    return new GDate(date).add(duration).getDate();
  }
  
  /**
   * Get the collection of order components being tracked by this projected date calculator.
   * 
   * @return the collection of order components being tracked by this projected date calculator.
   */
  public Map<Long, OrderComponentForProjectedDates> getOrderComponentForProjectedDates() {
    // A read-only view of the live map. Component objects are shared with the caller, not copied.
    return Collections.unmodifiableMap(this.orderComponentsById);
  }

  /**
   * Reset the projected date calculator to its initial state losing all previously calculated
   * data (but retaining the collection of order components).
   */
  public void reset() {
    componentProjectedStartDates.clear();
    componentProjectedCompletionDates.clear();
    cachedDate = null;
  }

  /**
   * Gets the date used to compute the current state of the projected date calculator.
   * 
   * @return the date used to compute the current state of the projected date calculator.
   */
  public Date getCachedDate() {
    return cachedDate;
  }

}
