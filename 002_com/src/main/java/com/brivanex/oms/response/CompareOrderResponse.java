/*
 * Holds the result of comparing two cached orders: the source and target CachedOrder and the
 * XMLOrderComparisonVisitor with their data differences, each under its own key in the inherited
 * parameter map. Each getter fetches with getParameter, which throws BadParameterException when
 * the key is unset, then checks the class itself before casting.
 */
package com.brivanex.oms.response;

import com.brivanex.oms.handler.order.cache.CachedOrder;
import com.brivanex.oms.handler.order.compare.XMLOrderComparisonVisitor;
import com.brivanex.oms.request.BadParameterException;

public class CompareOrderResponse extends BaseResponse
{
    private static final long serialVersionUID = 3256446919139340850L;


    public CompareOrderResponse() 
  {
	  super( "COMPARE_ORDER_RESPONSE" );
  }

    /**
     *
     * @param cachedOrder the source order
     */
    public void setSourceOrder( CachedOrder cachedOrder )
    {
        // Stored under the mixed-case key SourceOrder; the getter's error message calls it
        // SOURCE_ORDER, so search for both when tracing failures.
        setParameter( "SourceOrder", cachedOrder );
    }

    /**
     *
     * @return the source order
     * @throws BadParameterException
     */
    public CachedOrder getSourceOrder() throws BadParameterException
    {
    	Object value = getParameter( "SourceOrder" );
      
        // Same test getParameterWithCheck makes, done inline so the message can name the expected
        // type; subclasses of CachedOrder pass.
        if( !CachedOrder.class.isAssignableFrom( value.getClass() ) )
        {
            throw new BadParameterException( "Parameter: SOURCE_ORDER is not of type: CachedOrder" );
        }                                                                     
        return (CachedOrder)value;
    }

    /**
     *
     * @param cachedOrder the target order
     */
    public void setTargetOrder( CachedOrder cachedOrder )
    {
        setParameter( "TargetOrder", cachedOrder );
    }

    /**
     *
     * @return the target order
     * @throws BadParameterException
     */
    public CachedOrder getTargetOrder() throws BadParameterException
    {
    	Object value = getParameter( "TargetOrder" );

        if( !CachedOrder.class.isAssignableFrom( value.getClass() ) )
        {
            throw new BadParameterException( "Parameter: TARGET_ORDER is not of type: CachedOrder" );
        }
                                                                       
        return (CachedOrder)value;
    }
    
    /**
     *
     * @param dataDifferences are all the differences in data between tree of source and target orders
     */
    public void setDataDifferences( XMLOrderComparisonVisitor dataDifferences )
    {
        setParameter( "Differences", dataDifferences );
    }

    /**
     *
     * @return all differences in the order data
     * @throws BadParameterException
     */
    public XMLOrderComparisonVisitor getDataDifferences() throws BadParameterException
    {
    	Object value = getParameter( "Differences" );

        // Rejects any value that is not an XMLOrderComparisonVisitor or subclass, so callers can
        // walk the differences without casting.
        if( !XMLOrderComparisonVisitor.class.isAssignableFrom( value.getClass() ) )
        {
            throw new BadParameterException( "Parameter: DATA_DIFFERENCES is not of type: XMLOrderComparisonVisitor" );
        }
                                                   
        return (XMLOrderComparisonVisitor)value;
    }

}
