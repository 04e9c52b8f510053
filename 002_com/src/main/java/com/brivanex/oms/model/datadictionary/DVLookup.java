/*
 * Holds a code chosen from a data type's list of lookups, together with its description. The
 * constructor searches dataType.getLookups for a matching code and takes the description from that
 * entry. When no entry matches, the outcome depends on whether validation is enforced and on the
 * concrete type of dataType. toString returns the code, while equality and hashing use both code
 * and description.
 */
package com.brivanex.oms.model.datadictionary;

import com.brivanex.oms.model.order.DataInstance;
import com.brivanex.oms.view.rule.base.LookupResultCursor;

import oracle.communications.ordermanagement.model.order.ViewNode;

public class DVLookup extends DataValue
{
   private static final long serialVersionUID = -593949461340243907L;

   private String code;
   private String description;

   public DVLookup( DataType dataType, String value )
   {
      // Validation of the code against the lookups is on by default.
      this( dataType, value, true );
   }

   public DVLookup( DataType dataType, String value, boolean enforceValidLookup )
   {
      super( dataType );

      if( value == null )
      {
         setNull( true );
      }
      else
      {
         Lookup lookup = null;
         // The match is case-sensitive and stops at the first lookup with that code.
         for( Lookup temp : dataType.getLookups() )
         {
            if( temp.getCode().equals( value ) )
            {
               lookup = temp;
               break;
            }
         }

         this.code = value;
         if( lookup == null )
         {
            // With validation off, an unknown code becomes its own description.
            if( !enforceValidLookup )
            {
               this.code = value;
               this.description = value;
            }
            else if( dataType instanceof DataInstance )
            {
               DataInstance node = (DataInstance)dataType;
               LookupResultCursor cursor = node.getLookupResultCursor();
               // Instance data rejects an unknown code only when the open-selection severity is at
               // least 1000. Below that, the code is kept with a null description.
               if( cursor.getLookupRuleDef().getOpenSelectionSeverity() >= 1000 )
               {
                  throw new InvalidDataValue( value + " is not a valid code for lookup with datadictionary name :" + dataType.getBusinessName() );
               }
            }
            else if( dataType instanceof ViewNode )
            {
               ViewNode node = (ViewNode)dataType;
               // A view node keeps an unknown code and uses it as the description only when the
               // node has lookup rules; otherwise the description stays null.
               if( !node.getLookupRules().isEmpty() )
               {
                  this.description = value;
               }
            }
            else
            {
               throw new InvalidDataValue( value + " is not a valid code for lookup with datadictionary name :" + dataType.getBusinessName() );
            }
         }
         else
         {
            this.description = lookup.description();
         }
      }
   }

   public String getValue()
   {
      return code;
   }

   public String getDescription()
   {
      return description;
   }

   @Override
   public String toString()
   {
      if( isNull() )
         return "";
      return code;
   }

   @Override
   public boolean equals( Object o )
   {
      if( this == o )
      {
         return true;
      }

      if( !(o instanceof DVLookup) )
      {
         return false;
      }

      DVLookup other = (DVLookup)o;

      // The null flag itself is not compared, but a null instance leaves both code and description
      // null, so it matches only another all-null lookup.
      return ( code == null ? other.code == null : code.equals( other.code ) ) &&
            ( description == null ? other.description == null : description.equals( other.description ) );
   }

   @Override
   public int hashCode()
   {
      int result = 17;
      result = result * 37 + ( code == null ? 0 : code.hashCode() );
      result = result * 37 + ( description == null ? 0 : description.hashCode() );
      return result;
   }
}
