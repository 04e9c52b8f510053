package com.brivanex.oms.model.order.base;

import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.Lookup;
import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.model.order.DataInstanceListener;
import com.brivanex.oms.view.rule.def.LookupRuleDef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.FieldPathDef;
import oracle.communications.ordermanagement.model.order.ViewNode;

/**
 * Implementation of the {@link com.brivanex.oms.model.order.DataInstance}
 * interface that represents a reference to another data instance.
 * <p/>
 * Once a referenced instance is set, child, value and fallout operations
 * are delegated to it; otherwise the supertype handles them.
 */

public final class ReferenceDataInstance extends BaseVisualDataInstance
{
   private DataInstance referenced;

   public ReferenceDataInstance(ViewNode templateNode, long instanceNumber, boolean locked)
   {
      // A reference instance is always built with -1 as the third supertype argument.
      super(templateNode, instanceNumber, -1L, locked);
   }

   public void setReferencedDataInstance(DataInstance referenced)
   {
      // The target registers this instance before the field is assigned; a null argument fails
      // here and leaves the field unchanged. A previous target is not unregistered.
      referenced.addReferenceDataInstance(this);
      this.referenced = referenced;
   }

   public DataInstance getReferencedDataInstance()
   {
      return referenced;
   }

   @Override
   public String toString()
   {
      if (referenced != null)
      {
         return "reference [" + getIndex() + "]: " + referenced.toString();
      }
      else
      {
         return super.toString();
      }
   }

   /** returns the set of valid values that can be assigned to this instance */
   @Override
   public Set<Lookup> getLookups()
   {
      // Without a lookup cursor the values come from the referenced instance when set, otherwise
      // from the template node; with a cursor the cursor always wins.
      if (getLookupResultCursor() == null)
      {
         if (referenced != null)
         {
            return referenced.getLookups();
         }
         else
         {
            return getTemplateNode().getLookups();
         }
      }
      // Duplicate rows collapse only as far as Lookup equality allows, since the result is a
      // HashSet with no defined order.
      Set<Lookup> lookups = new HashSet<Lookup>();

      List<?> result = null;
      try
      {
         result = getLookupResultCursor().retrieveAllLookupResults();
      }
      catch (Exception x)
      {
         // Only the message of the cursor failure is carried over; the original exception and its
         // stack trace are dropped.
         throw new RuntimeException(x.getMessage());
      }

      LookupRuleDef lookupDef = getLookupResultCursor().getLookupRuleDef();

      // Each row must be an Object[]; any other row type aborts the whole lookup with a
      // RuntimeException rather than being skipped.
      for (Object object : result)
      {
         if (object instanceof Object[])
         {
            Object[] values = (Object[]) object;
            // A single-column row supplies both code and label, so a row of {"A"} becomes
            // Lookup("A", "A"); a null cell becomes an empty code.
            if (values.length == 1)
            {
               String code;
               if (values[0] == null)
               {
                  code = "";
               }
               else
               {
                  code = values[0].toString();
               }
               lookups.add(new Lookup(code, code));
            }
            else
            {
               // Wider rows take the code and label from the columns named by the lookup rule, so
               // with result column 0 and first visible column 2, row {"A", x, "Alpha"} gives
               // Lookup("A", "Alpha"); null cells become empty strings.
               String code = "";
               String label = "";
               if (values[lookupDef.getResultColumnNum()] != null)
               {
                  code = values[lookupDef.getResultColumnNum()].toString();
               }
               if (values[lookupDef.getFirstVisibleColumnNum()] != null)
               {
                  label = values[lookupDef.getFirstVisibleColumnNum()].toString();
               }
               if (code == null)
                  code = "";
               if (label == null)
                  label = "";
               lookups.add(new Lookup(code, label));
            }
         }
         else
         {
            throw new RuntimeException("Unsupported result type[" + object.getClass().getName() + "] contained in Map returned from lookup rule method " + getClass().getName());
         }
      }

      return lookups;
   }

   /** returns true if the set of valid values that can be assigned to this instance is not empty */
   @Override
   public boolean hasLookups()
   {
      if (getLookupResultCursor() == null)
      {
         if (referenced != null)
         {
            return referenced.hasLookups();
         }
         else
         {
            return !getTemplateNode().getLookups().isEmpty();
         }
      }
      else
      {
         // A cursor counts as having lookups without running the query, so this can return true
         // while getLookups returns an empty set.
         return true;
      }
   }

   /** Delegates on to reference; or the supertype (depending on the state of the reference). */
   @Override
   public void addChild(DataInstance child)
   {
      if (referenced != null)
      {
         referenced.addChild(child);
      }
      else
      {
         super.addChild(child);
      }
   }

   /** Delegates on to reference; or the supertype (depending on the state of the reference). */
   @Override
   public boolean removeChild(DataInstance child)
   {
      boolean wasChild;
      if (referenced != null)
      {
         wasChild = referenced.removeChild(child);
      }
      else
      {
         wasChild = super.removeChild(child);
      }
      // The child loses its parent even when it was not found, i.e. when the result is false.
      child.setParent(null);
      return wasChild;
   }

   /** Delegates on to reference; or the supertype (depending on the state of the reference). */
   @Override
   public DataInstance findChild(FieldPathDef path)
   {
      if (referenced != null)
      {
         return referenced.findChild(path);
      }
      else
      {
         return super.findChild(path);
      }
   }

   /** Delegates on to reference; or the supertype (depending on the state of the reference). */
   @Override
   public Set<DataInstance> findByFieldPath(FieldPathDef path, int startPosition)
   {
      if (referenced != null)
      {
         return referenced.findByFieldPath(path, startPosition);
      }
      else
      {
         return super.findByFieldPath(path, startPosition);
      }
   }

   /** Delegates on to reference; or the supertype (depending on the state of the reference). */
   @Override
   public DataInstance findChild(String mnemonic, String typeName, String typeNamespace, long index)
   {
      if (referenced != null)
      {
         return referenced.findChild(mnemonic, typeName, typeNamespace, index);
      }
      else
      {
         return super.findChild(mnemonic, typeName, typeNamespace, index);
      }
   }

   /** Delegates on to reference; or the supertype (depending on the state of the reference). */
   @Override
   public Collection<DataInstance> findChildren(String mnemonic)
   {
      if (referenced != null)
      {
         return referenced.findChildren(mnemonic);
      }
      else
      {
         return super.findChildren(mnemonic);
      }
   }

   /** Delegates on to reference; or the supertype (depending on the state of the reference). */
   @Override
   public Collection<DataInstance> findChildren(String mnemonic, String typeName, String typeNamespace)
   {
      if (referenced != null)
      {
         return referenced.findChildren(mnemonic, typeName, typeNamespace);
      }
      else
      {
         return super.findChildren(mnemonic, typeName, typeNamespace);
      }
   }

   /** Delegates on to reference; or the supertype (depending on the state of the reference). */
   @Override
   public Collection<DataInstance> getChildren()
   {
      if (referenced != null)
      {
         return referenced.getChildren();
      }
      else
      {
         return super.getChildren();
      }
   }

   /** Registers with the reference (if set) and always with the supertype. */
   @Override
   public void addDataInstanceListener(DataInstanceListener l)
   {
      // Listeners are kept in both places so that they stay registered here if the reference is
      // later changed; removal mirrors this.
      if (referenced != null)
      {
         referenced.addDataInstanceListener(l);
      }
      super.addDataInstanceListener(l);
   }

   /** Unregisters from the reference (if set) and always from the supertype. */
   @Override
   public void removeDataInstanceListener(DataInstanceListener l)
   {
      if (referenced != null)
      {
         referenced.removeDataInstanceListener(l);
      }
      super.removeDataInstanceListener(l);
   }

   /** Sets the value on the reference (if set) and always on the supertype. */
   @Override
   public void setDataValue(DataValue dataValue)
   {
      // Setters write to both the reference and this instance, while getters read from the
      // reference only, so the local copy is what remains visible when no reference is set.
      if (referenced != null)
      {
         referenced.setDataValue(dataValue);
      }
      super.setDataValue(dataValue);
   }

   /** Delegates on to reference; or the supertype (depending on the state of the reference). */
   @Override
   public DataValue getDataValue()
   {
      if (referenced != null)
      {
         return referenced.getDataValue();
      }
      else
      {
         return super.getDataValue();
      }
   }

   /** Sets the fallout on the reference (if set) and always on the supertype. */
   @Override
   public void setFallout(Long fallout)
   {
      if (referenced != null)
      {
         referenced.setFallout(fallout);
      }
      super.setFallout(fallout);
   }

   /** Delegates on to reference; or the supertype (depending on the state of the reference). */
   @Override
   public Long getFallout()
   {
      if (referenced != null)
      {
         return referenced.getFallout();
      }
      else
      {
         return super.getFallout();
      }
   }

   /**
    * Writes to the reference when set and always to this instance, matching setDataValue.
    */
   @Override
   public void setTempDisplayValue(String tempValue)
   {
      if (referenced != null)
      {
         referenced.setTempDisplayValue(tempValue);
      }
      super.setTempDisplayValue(tempValue);
   }

   @Override
   public String getTempDisplayValue()
   {
      if (referenced != null)
      {
         return referenced.getTempDisplayValue();
      }
      else
      {
         return super.getTempDisplayValue();
      }
   }

   /**
    * A reference instance never accepts references to itself: the add and remove calls below are
    * no-ops and the queries always report none.
    */
   @Override
   public boolean hasReferenceDataInstances()
   {
      return false;
   }

   @Override
   public Set<DataInstance> getReferenceDataInstances()
   {
      return Collections.emptySet();
   }

   @Override
   public void addReferenceDataInstance(DataInstance dataInstance)
   {
   }

   @Override
   public void removeReferenceDataInstance(DataInstance dataInstance)
   {
   }

   /** Override so that we can respond to a find on the referenced child. */
   @Override
   public DataInstance findSelfOrDescendent(long nodeIndex)
   {
      // A lookup by the referenced instance's index resolves to this reference, so callers get the
      // reference node in this tree rather than the shared target.
      DataInstance referenced = this.getReferencedDataInstance();
      if (referenced != null)
      {
         if (nodeIndex == referenced.getIndex())
         {
            return this;
         }
      }
      return super.findSelfOrDescendent(nodeIndex);
   }

   /**
    * Sets data instance relevancy. An instance can only become relevant
    * while its parent is relevant; otherwise it stays inactive.
    *
    * @param relevant If false inactivate self.
    *                 If true activate self, provided the parent is relevant.
    */
   @Override
   public void setRelevant(boolean relevant)
   {
      // Compared before the field changes; the flag is true whenever the requested state differs
      // from the current one, even if a parent that is not relevant later keeps the instance
      // inactive.
      boolean isModificationFromUser = isRelevant() != relevant;
      setModifiedSinceLastDisplay(isModificationFromUser, "setRelevant");

      // If we're activating this instance we need to look at its parent
      if (relevant)
      {
         // Assumes a parent is set; activating an instance without a parent throws a
         // NullPointerException.
         if (getParent().isRelevant())
         {
            this.relevant = relevant;
         }
         else
         {
            // The parent is inactive, so this instance stays inactive as well
            this.relevant = false;
         }
      }
      else
      {
         this.relevant = relevant;
      }
   }

   /**
    * Returns the relevancy state of this instance.
    */
   @Override
   public boolean isRelevant()
   {
      return relevant;
   }
   private static final long serialVersionUID = 3260431087742237439L;

   /**
    * Relevancy is held here rather than in the supertype, and it starts as relevant.
    */
   private boolean relevant = true;
}
