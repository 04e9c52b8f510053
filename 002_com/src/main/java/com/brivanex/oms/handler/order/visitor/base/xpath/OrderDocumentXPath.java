package com.brivanex.oms.handler.order.visitor.base.xpath;

import com.brivanex.oms.handler.order.visitor.VisitorNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.communications.ordermanagement.metadata.impl.FieldPathImpl;

import org.jaxen.BaseXPath;
import org.jaxen.Context;
import org.jaxen.FunctionContext;
import org.jaxen.JaxenException;

/**
 * Implementation of the XPath class for the OrderVisitor.
 */
public class OrderDocumentXPath extends BaseXPath {

	/**
	 * Generated serialVersionUID
	 */
	private static final long serialVersionUID = -4654006665158588036L;

	/**
	 * Visitor used for the synthetic root wrapper; it is built with empty filtered and pivot node
	 * maps and the whole expression as its field path.
	 */
	private final OrderDocumentXPathVisitor rootVisitor;
    
    @Override
	public void setFunctionContext(FunctionContext functionContext) {
    	super.setFunctionContext(functionContext);
	}
	
    @Override
	public FunctionContext getFunctionContext() {
		return super.getFunctionContext();
	}

    
    /**
     * Construct a new instance.
     *
     * @param xpathExpr
     *          The XPath expression
     * @throws JaxenException
     */
	public OrderDocumentXPath( String xpathExpr ) throws JaxenException {
		// Every expression is evaluated through the shared OrderDocumentNavigator instance, so
		// nodes must be OrderElementXPath wrappers the navigator understands.
		super( xpathExpr, OrderDocumentNavigator.getInstance() );
		
        this.rootVisitor = new OrderDocumentXPathVisitor( 
        		Collections.<Long, Collection<Long>>emptyMap(), 
        		Collections.<Long, Collection<Long>>emptyMap(),
				new FieldPathImpl(xpathExpr));		
	}

    /** Get the context node for the current xpath expression.
     *
     * <p>Delegate directly to the superclass if our argument
     * is itself an OrderElementXPath, and otherwise wrap the node
     * in a root OrderElementXPath to build a context object.
     *
     * @param node
     *          The current node of this <code>BaseXPath</code>
     *
     * @return The context node
     */
	@Override
    protected Context getContext(Object node) {
        // A ready Context is passed through unchanged so nested evaluations keep their own
        // context.
        if( node instanceof Context ) {
            return (Context) node;
        }
        else if( node instanceof OrderElementXPath ) {
            return super.getContext( node );
        }
        else {
            // A bare node is wrapped as a level-0 root named "_root" with no parent; the cast
            // fails with ClassCastException for anything that is not a VisitorNode.
            return super.getContext(new OrderElementXPath(null, "_root", rootVisitor, (VisitorNode) node));
        }
    }

	/**
	 * Select matching objects from the given object.  If the
	 * matched object is an OrderElementXPath wrapper, replace it
	 * with the node it wraps.
	 *
	 * @param node
	 *          The current node of this <code>BaseXPath</code>
	 */
    @Override
	public Object evaluate(Object node) throws JaxenException {
        // Results are unwrapped so callers get VisitorNode objects back, never the
        // OrderElementXPath wrappers the navigator works with.
        Object result = super.evaluate(node);
        if( result instanceof OrderElementXPath ) {
        	return ((OrderElementXPath)result).getVisitorNode();
        }
        else if ( result instanceof Collection ) {
        	// A new list is built rather than changing the result in place; members that are not
        	// wrappers, such as strings or numbers, are kept as they are.
        	List<Object> newList = new ArrayList<Object>(((Collection) result).size() );
            Iterator<Object> listIter = ((Collection) result).iterator();
            while( listIter.hasNext() ) {
                Object member = listIter.next();
                if( member instanceof OrderElementXPath ) {
                	newList.add( ((OrderElementXPath)member).getVisitorNode() );
                }
                else {
                    newList.add(member);
                }
            }
            return newList;            
        }
        else {
        	return result;
        }
    }
}
