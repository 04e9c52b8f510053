/*
 * Builds and holds the view of an order task under compensation. It keeps a display snapshot of
 * the order's compensated state, a display snapshot of its current state, and an XML string
 * listing differences between the order's data and the compensated snapshot. The static
 * getCompensatedTask overloads choose the case from the order's execution mode and fetch documents
 * through OrderViewAndData. They then compare the documents along the order's master template
 * tree. The result also keeps the order's task execution items keyed by order change id, and its
 * history-ID getters answer from the item for its own change id when one exists.
 */
package com.brivanex.oms.model.order;

import com.brivanex.oms.OMSException;
import com.brivanex.oms.handler.InternalErrorException;
import com.brivanex.oms.handler.order.OrderViewAndData;
import com.brivanex.oms.handler.order.compare.OrderComparisonHelper;
import com.brivanex.oms.handler.order.compare.XMLOrderComparisonVisitor;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.datadictionary.OrderTemplates;
import com.brivanex.oms.model.datadictionary.XMLDataFormatFactory;
import com.brivanex.oms.model.order.dom.OrderDocument;
import com.brivanex.oms.model.order.dom.OrderElement;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import oracle.communications.ordermanagement.util.xml.XMLHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Compensated order for an order task.
 */
public class CompensatedTask implements Serializable {

	private static final long serialVersionUID = -5515805463541619676L;
	
	private static Log log = LogFactory.getLog(CompensatedTask.class);
	
	/**
	 * Sentinel order change id, the largest long, that the shorter getCompensatedTask overloads
	 * pass in place of a specific change.
	 */
	public static final Long LATEST_IN_HISTORY = new Long(Long.MAX_VALUE);

	/**
	 * Fallback for both history-ID getters when no execution item is keyed by orderChangeId.
	 */
	private long latestCompensatedHistID;
	private Document compensatedDataSnapshot; //display doc
	private Document currentDataSnapshot;//display doc
	private String dataDifferences;
	/**
	 * Sorted ascending by order change id; a copy of the map given to the constructor.
	 */
	private TreeMap<Long,TaskExecutionItem> taskExecutionHistories;
	private long orderChangeId;
	private oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type executionMode;
	
	/**
	 * Constructor.
	 * @param taskExecutionHistories task execution items keyed by order change id
	 */
	public CompensatedTask( long compensatedHistID, Document compensatedDataSnapshot, String dataDifferences, Document currentDataSnapshot, Map<Long,TaskExecutionItem> taskExecutionHistories, long orderChangeId, oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type executionMode) {
		// Goes through the setters, so the histories map is copied into a new TreeMap here.
		setCompensatedHistID(compensatedHistID);
		setCompensatedDataSnapshot(compensatedDataSnapshot);
		setCurrentDataSnapshot(currentDataSnapshot);
		setDataDifferences(dataDifferences);
		setTaskExecutionHistories(taskExecutionHistories);
		setOrderChangeId(orderChangeId);
		setExecutionMode(executionMode);
	}
	
    /**
     * Returns the compensated task that corresponds to the given order, using
     * the latest entry in the order history.
     */ 
    public static CompensatedTask getCompensatedTask(Order order, MetaData metadata, XMLDataFormatFactory formatFactory) throws InternalErrorException, OMSException
    {
		return getCompensatedTask(order, metadata, formatFactory, LATEST_IN_HISTORY.longValue(), null);
    }
    
    public static CompensatedTask getCompensatedTask(Order order, MetaData metadata, XMLDataFormatFactory formatFactory, String namespaceUri) throws InternalErrorException, OMSException
    {
		return getCompensatedTask(order, metadata, formatFactory, LATEST_IN_HISTORY.longValue(), namespaceUri);
    }
    
    public void setCompensatedHistID(long compensatedHistID) {
    	this.latestCompensatedHistID = compensatedHistID;
    }
    
    /**
     * Answers from the execution item recorded for this task's orderChangeId when one exists, and
     * otherwise returns the ID given at construction. With the LATEST_IN_HISTORY sentinel, a match
     * needs an item keyed by Long.MAX_VALUE.
     */
    public long getCompensatedHistID() {
    	if (taskExecutionHistories.containsKey(orderChangeId)){
    		TaskExecutionItem current = taskExecutionHistories.get(orderChangeId);
    		return current.getCompensatedHistId();
    	}
    	return latestCompensatedHistID;
    }

    /**
     * Uses the same lookup as getCompensatedHistID but returns the item's own history ID instead
     * of its compensated one; both share the same fallback.
     */
    public long getCompensationHistID() {
    	if (taskExecutionHistories.containsKey(orderChangeId)){
    		TaskExecutionItem current = taskExecutionHistories.get(orderChangeId);
    		return current.getHistId();
    	}
    	return latestCompensatedHistID;
    }

    public void setCompensatedDataSnapshot(Document compensatedDataSnapshot){
    	this.compensatedDataSnapshot = compensatedDataSnapshot;
    }
    
    public Document getCompensatedDataSnapshot(){
    	return compensatedDataSnapshot;
    }    
    
    public void setTaskExecutionHistories(Map<Long,TaskExecutionItem> histories){
    	// Copying into a TreeMap orders the entries by key, whatever map type the caller passes,
    	// and later puts to the caller's map do not reach this object.
    	this.taskExecutionHistories = new TreeMap<Long,TaskExecutionItem>(histories);
    }

    public Map<Long,TaskExecutionItem> getTaskExecutionHistories(){
    	// Returns a descending view backed by the stored map, highest change id first; writes
    	// through the view change this object.
    	return this.taskExecutionHistories.descendingMap();
    }
    
    /**
     * Returns the compensated task that corresponds to the given order and order change id
     */
    public static CompensatedTask getCompensatedTask(Order order, MetaData metadata, XMLDataFormatFactory formatFactory, long orderChangeId, String namespaceUri) throws InternalErrorException, OMSException
    {
        //no compensated task in DO modes
        if(order.getExecutionMode() == oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type.DO || order.getExecutionMode() == oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type.FAILED_DO){
        	// DO and FAILED_DO orders have no compensated task, so callers get null.
        	return null;
        }
        
        Document currentOrderDisplayDoc = null; 
        
        try
        {
        	// Fetched before the AMEND_DO check because both remaining branches use it. SQL errors
        	// and parser setup errors are both wrapped in InternalErrorException; only the parser
        	// case is also logged.
        	currentOrderDisplayDoc = OrderViewAndData.getCurrentDocumentForCompensationTask(metadata, order.getOrderId(), order.getOrderHistId(), true, namespaceUri);
        } 
        catch (SQLException x)
        {
            throw new InternalErrorException("Error retrieving compensated data for order["+order.getOrderId()+"]", x);
        } 
        catch (ParserConfigurationException x)
        {
        	log.error("Error retrieving order["+order.getOrderId()+"]", x);
            throw new InternalErrorException("Error retrieving compensated data for order["+order.getOrderId()+"]", x);
        }

        //in case of AMEND_DO mode there is no compensated data
        //so return with current data only
        if(order.getExecutionMode() == oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type.AMEND_DO || order.getExecutionMode() == oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type.FAILED_AMEND_DO){
        	// AMEND_DO and FAILED_AMEND_DO orders get a null compensated snapshot, empty
        	// differences and an empty execution-histories map.
        	return new CompensatedTask(order.getCompensatedHistId(), null, "", currentOrderDisplayDoc, MapUtils.EMPTY_SORTED_MAP, orderChangeId, order.getExecutionMode());
        }
        
        Document compensatedOrderDoc = null;
                
        try
        {
        	// This snapshot is fetched without the display flag and serves only as the comparison
        	// input; the display version is fetched separately below.
        	compensatedOrderDoc = OrderViewAndData.getCompensatedDocument(metadata, order.getOrderId(), order.getCompensatedHistId(), orderChangeId, namespaceUri); //compensated data snapshot     
        } 
        catch (SQLException x)
        {
            throw new InternalErrorException("Error retrieving compensated data for order["+order.getOrderId()+"]", x);
        } 
        catch (ParserConfigurationException x)
        {
        	log.error("Error retrieving order["+order.getOrderId()+"]", x);
            throw new InternalErrorException("Error retrieving compensated data for order["+order.getOrderId()+"]", x);
        }        
        
        //order data for compensation request
        Document orderDocument = null;
        // Order data comes from the existing DOM if present, otherwise it is parsed from the XML
        // text, otherwise it is rebuilt from the order object. A parse failure surfaces as an
        // OMSException carrying the parser's message.
        if( order.getOrderDataAsDom() != null)
        	orderDocument = order.getOrderDataAsDom(); // the DOM is the easiest  
        else if (order.getOrderDataXML() != null){
			try {
				orderDocument = XMLHelper.parseText(order.getOrderDataXML().toString(), true, false, true);
			} catch (SAXException e) {
				throw new OMSException(e.getMessage(), e);
			}
        } else {
        	// build the document from the order itself
        	orderDocument = new OrderDocument();
            // The rebuilt element uses the JVM default locale and an empty list argument.
            Element orderNode = new OrderElement(Locale.getDefault(), order, Collections.EMPTY_LIST, orderDocument, true);
            ((OrderDocument) orderDocument).setDocumentElement(orderNode);
        }   
        
        // get root order template node
        OrderTemplates ot = metadata.getOrderTemplates();
        // Starting node for the comparison walk, looked up by the order view template's order type
        // and source.
        OrderTemplateNode rootOrderTemplateNode = ot.findMasterOrderTemplateNode(order.getOrderViewTemplate().getOrderType(), order.getOrderViewTemplate().getOrderSource(), 0L, "T");            
        
        //compensated data snapshot for display. 
        Document compensatedOrderDisplayDoc = null;
        try
        {
        	// This display-flag overload gives the compensated snapshot stored on the result,
        	// separate from the comparison input fetched earlier.
        	compensatedOrderDisplayDoc = OrderViewAndData.getCompensatedDocument(metadata, order.getOrderId(), order.getCompensatedHistId(), true, orderChangeId, namespaceUri); //compensated data snapshot     
        } 
        catch (SQLException x)
        {
            throw new InternalErrorException("Error retrieving compensated data for order["+order.getOrderId()+"]", x);
        } 
        catch (ParserConfigurationException x)
        {
        	log.error("Error retrieving order["+order.getOrderId()+"]", x);
            throw new InternalErrorException("Error retrieving compensated data for order["+order.getOrderId()+"]", x);
        }        
        
        // Differences compare the order's data with the non-display compensated snapshot. The
        // result pairs them with both display documents and the order's own execution histories.
        return new CompensatedTask(order.getCompensatedHistId(), compensatedOrderDisplayDoc, getDataDifferences(orderDocument, compensatedOrderDoc, rootOrderTemplateNode, order.getOrderViewTemplate(), namespaceUri), 
        		currentOrderDisplayDoc, order.getTaskExecutionHistories(), orderChangeId, order.getExecutionMode());
    }
    
    /**
     * Walks the template tree from the root node, letting the visitor collect each difference
     * between the two documents, then serialises what it collected as XML in the given namespace.
     */
    public static String getDataDifferences(Document compensatingData, Document compensatedDataSnapshot, OrderTemplateNode rootOrderTemplateNode, OrderViewTemplate orderViewTemplate, String namespaceUri) throws OMSException
	{    		    		
    	XMLOrderComparisonVisitor dataDifferences = new XMLOrderComparisonVisitor(orderViewTemplate);
		OrderComparisonHelper.compareOrders(rootOrderTemplateNode, compensatingData, compensatedDataSnapshot, dataDifferences);   
		return dataDifferences.getOrderDataXML(namespaceUri).toString();
	}
    
    public void setDataDifferences(String dataDifferences){
    	this.dataDifferences = dataDifferences;
    }    
    
    public String getDataDifferences(){
    	return dataDifferences;
    }

    /**
     * Private, so the current snapshot is fixed by the constructor.
     */
    private void setCurrentDataSnapshot(Document currentDataSnapshot){
    	this.currentDataSnapshot = currentDataSnapshot;
    }
    
    public Document getCurrentDataSnapshot(){
    	return currentDataSnapshot;
    }    
    
    public void setOrderChangeId(long orderChangeId){
    	this.orderChangeId = orderChangeId;
    }
    
    public long getOrderChangeId(){
    	return orderChangeId;
    }
    
    /**
     * Private like the current-snapshot setter, so the mode is set only through the constructor.
     */
    private void setExecutionMode(oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type executionMode){
    	this.executionMode = executionMode;
    }
    
    public oracle.communications.ordermanagement.model.order.TaskExecutionMode.Type getExecutionMode(){
    	return executionMode;
    }
}
