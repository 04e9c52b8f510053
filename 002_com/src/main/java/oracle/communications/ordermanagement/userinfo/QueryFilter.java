/*
 * Extends a worklist filter with a prompt-for-value flag, a position and an optional set of
 * allowed values. The constructor chosen sets the filter's kind: a header alone marks it
 * prompt-for-value, a header plus a value set makes a set filter, and one or two value/display
 * pairs go to the superclass. toFilter turns it into a Filter, building a set operation when
 * values exist and otherwise deferring to the superclass, and copies the prompt flag onto the
 * result.
 */
package oracle.communications.ordermanagement.userinfo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.FilterCreationException;
import oracle.communications.ordermanagement.model.filter.FilterImpl;
import oracle.communications.ordermanagement.model.filter.FilterType;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.OperandImpl;
import oracle.communications.ordermanagement.model.filter.SetOperation;
import oracle.communications.ordermanagement.workgroup.WorklistFilter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Represents a filter for querying records.
 */
public class QueryFilter extends WorklistFilter {

   private static final long serialVersionUID = -971572236187956493L;
   private boolean promptForValue = false;
   private int position = 0;
   private Set<String> values;

   public QueryFilter() {
      super();
   }

   public QueryFilter(Header pHeader) {
      super();
      setHeader(pHeader);
      // A filter built from only a header carries no value, so it is flagged prompt-for-value;
      // every other constructor leaves the flag false.
      setPromptForValue(true);
   }

   public QueryFilter(Header pHeader, Set<String> values) {
      super();
      setHeader(pHeader);
      // The caller's set is kept by reference, not copied, so later changes to it show through;
      // setValues does the same.
      this.values = values;
   }

   public QueryFilter(Header pHeader, String pValue, String displayValue) {
      super(pHeader, pValue, displayValue);
   }

   public QueryFilter(Header pHeader,
                      String pValue1,
                      String pDisplayValue1,
                      String pValue2,
                      String pDisplayValue2) {
      super(pHeader, pValue1, pDisplayValue1, pValue2, pDisplayValue2);
   }

   public void setPromptForValue(boolean promptForValue) {
      this.promptForValue = promptForValue;
   }

   public boolean getPromptForValue() {
      return promptForValue;
   }

   public void setPosition(int position) {
      this.position = position;
   }

   public int getPosition() {
      return position;
   }

   @Override
   public void setValues(Set<String> values) {
      this.values = values;
   }

   @Override
   public Set<String> getValues() {
      Set<String> notNull;
      // Never returns null: a missing set becomes an empty set, and a present one is wrapped
      // read-only so it cannot be changed through the returned view.
      if (values != null) {
         notNull = Collections.unmodifiableSet(values);
      }
      else {
         notNull = Collections.emptySet();
      }
      return notNull;
   }

   @Override
   public boolean hasValues() {
      // True only when the set is non-null and non-empty; a set holding nothing but null still
      // counts as having values.
      return CollectionUtils.isNotEmpty(values);
   }

   @Override
   public String toString() {
      Header header = this.getHeader();
      String headerName = header != null ? header.getDisplayName() : null;

      return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("header", headerName)
            .append("operator", getOperator())
            .append("lower", getLowerValue())
            .append("upper", getUpperValue())
            .append("values", getValues())
            .append("promptForValue", getPromptForValue())
            .append("position", getPosition())
            .toString();
   }

   @Override
    public Filter toFilter(FilterType type) throws FilterCreationException {

      Filter filter;

      if (hasValues()) {
         // The linked set keeps the values' iteration order. Null entries are skipped, so a set of
         // only nulls yields a set operation with no operands.
         Set<Operand> operands = new LinkedHashSet<Operand>(values.size());
         for (String value : values) {
            if (value != null) {
               operands.add(new OperandImpl(value));
            }
         }
         filter = new FilterImpl(type, new SetOperation(operands, false));
      }
      else {
         filter = super.toFilter(type);
      }
      // Applied on both branches, so the prompt flag survives whichever way the filter was built.
      filter.setPfvFilter(getPromptForValue());
      return filter;
   }
}
