/*
 * Defines three ways to summarize, by responsibility, task or state, as shared instances keyed by
 * a numeric id. A static block builds these instances and an unmodifiable collection of them.
 * getSummarizedBy maps an id to its shared instance, while equality and hashing depend only on the
 * id. Descriptions are looked up from localized resource keys.
 */
package com.brivanex.oms.model.systemoverview;

import com.brivanex.oms.util.I18NResources;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SummarizedBy implements HTMLOptionValue, Serializable {
  private static final long serialVersionUID = 1L;

  public static final int RESPONSIBILITY = 1;
  public static final int TASK = 2;
  public static final int STATE = 3;

  /**
   * Slot 0 holds an empty placeholder so that each id constant indexes its own resource key
   * directly.
   */
  private static final String[] NAMES =
  { "", "systemOverview.summarize.responsibility",
      "systemOverview.summarize.task", "systemOverview.summarize.state" };
  private static final SummarizedBy summarizedByResponsibility ;
  private static final SummarizedBy summarizedByTask ;
  private static final SummarizedBy summarizedByState ;
  
  /**
   * Backed by a HashSet, so the iteration order is not fixed.
   */
  private static final Collection<SummarizedBy> summarizedBys ;

  static {
      Set<SummarizedBy> tempSet = new HashSet<SummarizedBy>();
      summarizedByResponsibility = new SummarizedBy(RESPONSIBILITY, NAMES[RESPONSIBILITY]);
      summarizedByTask = new SummarizedBy(TASK, NAMES[TASK]);
      summarizedByState = new SummarizedBy(STATE, NAMES[STATE]);
      tempSet.add(summarizedByResponsibility);
      tempSet.add(summarizedByTask);
      tempSet.add(summarizedByState);
      summarizedBys = Collections.unmodifiableCollection(tempSet);
  }

  private long id;

  private String name = "";

  /**
   * Builds a new instance instead of returning the shared one. An id whose int value is outside 0
   * to 3 indexes past NAMES and throws ArrayIndexOutOfBoundsException, and id 0 gets an empty
   * name.
   */
  public SummarizedBy(long id) {
    this(id, NAMES[(int) id]);
  }

  private SummarizedBy(long id, String name) {
    setID(id);
    setName(name);
  }

  private void setID(long id) {
    this.id = id;
  }

  private void setName(String name) {
    this.name = name;
  }

  public long getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public String getDescription(Locale locale) {
    return I18NResources.getText(getName(), locale);
  }

  public static Collection<SummarizedBy> getValidSummarizedBys() {
    return summarizedBys ;
  }

  /**
   * Unlike the constructor, this accepts only 1, 2 and 3 and returns the shared instance. Any
   * other id throws a RuntimeException.
   */
  public static SummarizedBy getSummarizedBy(int id) {
    SummarizedBy returnSummarizedBy = null;

    switch (id) {
      case RESPONSIBILITY:
        returnSummarizedBy = summarizedByResponsibility;
        break;
      case TASK:
        returnSummarizedBy = summarizedByTask;
        break;
      case STATE:
        returnSummarizedBy = summarizedByState;
        break;
      default:
        throw new RuntimeException("Invalid SummarizedBy id " + id);
    }
    return returnSummarizedBy;
  }

  @Override
  public boolean equals(Object obj) {
     if (obj == this) {
        return true;
     }
     
     if (!(obj instanceof SummarizedBy)) {
        return false;
     }
     
     SummarizedBy other = (SummarizedBy)obj;
     
     // Only the ids are compared, so new SummarizedBy(2) equals getSummarizedBy(TASK) even though
     // they are different objects.
     return ((this.id == other.getID()));
  }
  
  @Override
  public int hashCode() {
      // The hash uses the id alone, which keeps it consistent with equals.
      return new HashCodeBuilder().append(id).toHashCode();
  }
  
  @Override
  public String toString() {
      // Calls getDescription, so each call does a resource lookup in the default locale.
      return "SummarizedBy: " + id + " name: " + name + " desc: " + getDescription(Locale.getDefault());
  }

  @Override
  public String getValue() {
        // Returns the id as text, for example "3" for STATE.
        return String.valueOf(this.getID());
  }
}
