/*
 * Defines four time units (hour, day, week and month) as shared instances keyed by a numeric id
 * and used as option values. The static block creates them and keeps them in an unmodifiable list.
 * getUnit maps an id to its shared instance, and equality and hashing depend only on the id.
 * Descriptions come from localized resource keys.
 */
package com.brivanex.oms.model.systemoverview;

import com.brivanex.oms.util.I18NResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import oracle.communications.ordermanagement.model.HTMLOptionValue;

public class Unit implements HTMLOptionValue {
  /**
   * Index 0 is a placeholder so that each unit constant indexes its own resource key.
   */
  private static final String[] NAMES =
  { "", "systemOverview.unit.hour", "systemOverview.unit.day",
      "systemOverview.unit.week", "systemOverview.unit.month" };
  private static final Unit hour ;
  private static final Unit day ;
  private static final Unit week ;
  private static final Unit month ;

  public static final int HOUR = 1;
  public static final int DAY = 2;
  public static final int WEEK = 3;
  public static final int MONTH = 4;

  /**
   * Backed by a list, so getValidUnits iterates in the order hour, day, week, month.
   */
  private static final Collection<Unit> units ;
  static {
      List<Unit> tempSet = new ArrayList<Unit>();
      hour = new Unit(HOUR, NAMES[HOUR]);
      day = new Unit(DAY, NAMES[DAY]);
      week = new Unit(WEEK, NAMES[WEEK]);
      month = new Unit(MONTH, NAMES[MONTH]);
      tempSet.add(hour);
      tempSet.add(day);
      tempSet.add(week);
      tempSet.add(month);
      units = Collections.unmodifiableCollection(tempSet);
  }

  private long id;

  private String name = "";

  /**
   * Creates a new instance that is not the shared one. An id whose int value is outside 0 to 4
   * throws ArrayIndexOutOfBoundsException, and id 0 gets an empty name.
   */
  public Unit(long id) {
    this(id, NAMES[(int) id]);
  }

  private Unit(long id, String name) {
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

  public static Collection<Unit> getValidUnits() {
    return units ;
  }

  /**
   * Accepts only 1 to 4 and returns the shared instance. Any other id throws a RuntimeException.
   */
  public static Unit getUnit(int id) {
    Unit returnUnit = null;

    switch(id) {
    case HOUR:
      returnUnit = hour;
      break;
    case DAY:
      returnUnit = day;
      break;
    case WEEK:
      returnUnit = week;
      break;
    case MONTH:
      returnUnit = month;
      break;
    default:
      throw new RuntimeException("Invalid Unit id " + id);
    }
    return returnUnit;
  }

  @Override
  public boolean equals(Object obj) {
    // Only the ids are compared, so new Unit(2) equals getUnit(DAY).
    if (obj instanceof Unit) {
      Unit compare = (Unit)obj;
      if (compare.getID() == this.getID()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the high 32 bits into the low 32, the same way Long.hashCode does. For example, id 4
    // hashes to 4.
    return (int) (id ^ (id >>> 32));
  }

  @Override
  public String toString() {
    // Each call does a resource lookup in the default locale through getDescription.
    return "Unit: " + getID() + " name: " + getName() + " desc: " + getDescription(Locale.getDefault());
  }

  @Override
  public String getValue() {
        return String.valueOf(this.getID());
  }
}
