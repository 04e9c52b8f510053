package com.brivanex.oms.view.rule.def.base;

import com.brivanex.oms.view.rule.def.LookupRuleDef;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.communications.ordermanagement.rule.def.impl.AbstractViewRuleDef;
import oracle.communications.ordermanagement.rule.impl.NoNamespaceDOMXPath;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

@SuppressWarnings("all")
public class BaseLookupRuleDef extends AbstractViewRuleDef implements LookupRuleDef {
	
    private static final Log log = LogFactory.getLog(BaseLookupRuleDef.class);

	//position is used to keep the order of the column in the lookup table;
	private final Map positionMap = new HashMap();
	//insertion sequence, used to order columns that share a position
	private final Map insertionOrder = new HashMap();
	/**
	 * Created on the first addColumn; until then getColumns, getDisplayedColumnCount and the
	 * position lookups fail on null.
	 */
	Map<String,XPath> orderedColumns = null;
	Map columnDescriptions = null;
	Map sortbyColumns_position = null;
	Map columnHidden = null;
	boolean isResultColumnDisplayed = true;

    //position of the result column
	String resultColumnName = null;
	/**
	 * -1 means not yet computed; it is resolved lazily and then cached even if columns change
	 * later.
	 */
	int resultColumnNum = -1;
	int hiddenColumnCount = 0;
	
	//severity for opening selected lookup table
	private int openSelectionSeverity = 1000;

	//number of the first visible column (taking into account possible hidden ones)
	private int firstVisibleColumnNum = -1;
	
	// xpath/method of DataInstance to retrieve relevant object
        private XPath resultSelector = null;

	public BaseLookupRuleDef(){
		super();
		//keep column descriptions in insertion order
		columnDescriptions = new LinkedMap();
		sortbyColumns_position = new TreeMap();
		columnHidden = new HashMap();

		try
                {
                    // Default selector "." returns the context node itself.
                    resultSelector = new NoNamespaceDOMXPath(".");
                }
                catch (Exception x)
                {
                    System.err.println("Error constructing " + getClass().getName());
                    x.printStackTrace();
                }
	}

	/**
     * Add a column to the lookup table with maximal position
	 * @param columnName - name of the column
	 * @param columnValue - xpath denoting a value for the column
     * @throws JaxenException if the xpath is invalid
	 */
	public void addColumn(String columnName,
			              String columnValue) throws JaxenException{
		// Integer.MAX_VALUE places the column after all explicitly positioned ones.
		addColumn(columnName, columnValue, Integer.MAX_VALUE);
	}

	/**
     * Add a column to the lookup table with specific position
     * @param columnName - name of the column
     * @param columnValue - xpath denoting a value for the column
     * @param columnPosition - defines the position of column in the table
     * @throws JaxenException if the xpath is invalid
     */
    public void addColumn(String columnName, String columnValue, int columnPosition) throws JaxenException {
        addColumn(columnName, columnValue, columnPosition, false); 
           
    }
    
    public void addColumn(String columnName, String columnValue, int columnPosition, boolean columnHidden) throws JaxenException {
        Integer thisPosition = new Integer(columnPosition);
        // An existing column is taken out under its old position before that position changes.
        if (orderedColumns != null && positionMap.containsKey(columnName)) {
            orderedColumns.remove(columnName);
        }
        // The position must be in positionMap before the put below, since the comparator reads it.
        positionMap.put(columnName, thisPosition);
        if (!insertionOrder.containsKey(columnName)) {
            insertionOrder.put(columnName, new Integer(insertionOrder.size()));
        }

        if ( orderedColumns == null){
            // initialize and sort the array based on its order
            Comparator c = new Comparator(){
                public int compare(Object key1, Object key2){
                    if (key1.equals(key2)){
                        return 0;
                    }

                    Integer key1pos = (Integer) positionMap.get(key1);
                    Integer key2Pos = (Integer) positionMap.get(key2);

                    int cmp = key1pos.compareTo(key2Pos);
                    if ( cmp == 0 ){
                        // Equal positions for different names are ordered by insertion, so both
                        // columns are kept.
                        Integer key1Seq = (Integer) insertionOrder.get(key1);
                        Integer key2Seq = (Integer) insertionOrder.get(key2);
                        return key1Seq.compareTo(key2Seq);
                    }

                    return cmp;
                }
            };

            orderedColumns = new TreeMap(c);
        }

        orderedColumns.put(columnName, new NoNamespaceDOMXPath(columnValue));
        this.columnHidden.put(columnName, new Boolean(columnHidden));
        // Recounted from the whole map each time, so re-hiding the same column does not count
        // twice.
        hiddenColumnCount =  getHiddenColumnCount();
    }

	public void addColumnHidden(String columnName, boolean hide) {
		columnHidden.put(columnName, new Boolean(hide));
		hiddenColumnCount =  getHiddenColumnCount();
	}

	/**
     * description for specific column of the lookup table
     * @param language - locale for which the description is defined
     * @param columnName - column to which the description belongs
     * @param description - text of the description
     */
    public void addColumnDescription(String language, String columnName, String description){
        Map descriptionsForLocale = (Map) columnDescriptions.get(columnName);
        if (descriptionsForLocale == null) {
            descriptionsForLocale = new LinkedMap();
            columnDescriptions.put(columnName, descriptionsForLocale);
        }

        descriptionsForLocale.put(language, description);
    }

	/**
	 * specifies selecting sorting column
	 * @param columnPos
	 * @param columnName
	 * @param orderBy - ASC or DESC
	 */
	public void addSortbyColumn(int columnPos, String columnName, String orderBy){
		Integer thePosition = new Integer(columnPos);
		// TreeMap keeps sort entries ordered by position; a repeated position overwrites the
		// earlier entry.
		sortbyColumns_position.put(thePosition, columnName + "/" + orderBy);
	}
	//returns sort info by position: <column_name>/<order by>
	public String getSortInfoByPosition(int pos){
		// Walks values in position order and returns the pos-th entry, counting from 0; if pos is
		// out of range it returns the last entry, or null when none exist.
		Iterator colIt = sortbyColumns_position.values().iterator();
		int location = 0;
		String result = null;
		boolean found = false;
		while (colIt.hasNext() && found == false){
			result = (String) colIt.next();
			if (location == pos){
				found = true;
			}
			location++;
		}	

		return result;
	}
	
	private int getHiddenColumnCount(){
		int hiddenColumnNum = 0;
		Iterator colIt = columnHidden.values().iterator();
		while (colIt.hasNext()){
			Boolean result = (Boolean) colIt.next();
			if (result.booleanValue()){
				hiddenColumnNum++;
			}
				
		}
	
		return hiddenColumnNum;
	}

	public int getDisplayedColumnCount(){
		int columnCount =  orderedColumns.size();
		// Hidden entries for names never added as columns still reduce this count.
		return columnCount - hiddenColumnCount;
	}

	public boolean isColumnHidden(String columnName) {
		Boolean hidden = (Boolean) columnHidden.get(columnName);
		// Unknown columns count as visible.
		if (hidden == null){
			return false;
		} else {
			return hidden.booleanValue();
		}
		
	}
			
	public Map<String,XPath> getColumns() {
		if ( orderedColumns == null){
			log.error("No columns defined for lookup rule");
		}
		return Collections.unmodifiableMap(orderedColumns);
	}

    public String getColumnDescription(Locale locale, String columnName) {
        String description = columnName;
        Map descriptionsForName = (Map) columnDescriptions.get(columnName);

        if (descriptionsForName != null) {
            description = (String) getLocalizedValue(descriptionsForName, locale);
            if (description == null) {
                //if there is no localized description, the default description is a column name
                return columnName;
            }
        }
        return description;
    }

	/* (non-Javadoc)
	 * Get the position of the lookup result column
	 */
	public int getResultColumnNum() {
		if ( resultColumnNum == -1 ){
			// Stays -1 when the result column name does not match any column.
			resultColumnNum = getColumnPosByName(getResultColumnName());
		}
		return resultColumnNum;
	}
	
	public String getResultColumnName(){
		return resultColumnName;
	}
	
	public void setResultColumnName(String columnName){
		resultColumnName = columnName;
	}
	
	public boolean isResultColumnDisplayed(){
		return isResultColumnDisplayed;
	}
	
	public void setIsResultColumnDisplayed(boolean isResultColumnDisplayed){
		this.isResultColumnDisplayed = isResultColumnDisplayed;
	}

	public String toString(){
		return getClass().getName()+ ", columns=[" + orderedColumns +
			"], expressions[" + getExpressions() + "]";
	}

	public void setResultSelector( String resultSelector )
	throws JaxenException
	{
		this.resultSelector = new NoNamespaceDOMXPath(resultSelector);
	}

	public XPath getResultSelector()
	{
		return resultSelector;
	}

	public void setOpenSelectionSeverity(int openSelectionSeverity){
		this.openSelectionSeverity = openSelectionSeverity;
	}

	public int getOpenSelectionSeverity(){
		return openSelectionSeverity;
	}
        
    @Override
    public int getSortColumnNum() {
        return sortbyColumns_position.size();
    }

	@Override
	public int getColumnPosByName(String name) {
		Iterator it = orderedColumns.keySet().iterator();
		int columnPos = -1;
		int counter = 0;
		while (it.hasNext() && columnPos < 0){
			String columnName = (String) it.next();
			if (columnName.equals(name)){
				// Index in display order, 0-based; -1 when absent.
				columnPos = counter;
			}
			counter++;
		}
		
		return columnPos;
	}
	
    public int getFirstVisibleColumnNum() {
        boolean found = false;
        if (firstVisibleColumnNum == -1) {
            for (Iterator it = orderedColumns.keySet().iterator(); it.hasNext();) {
                String name = (String) it.next();
                if (!this.isColumnHidden(name)) {
                    // Needs a result column name to be set, otherwise this fails on null.
                    if (!this.getResultColumnName().equals(name) ||
                        this.getResultColumnName().equals(name) && this.isResultColumnDisplayed()) {
                        firstVisibleColumnNum = this.getColumnPosByName(name);
                        found = true;
                        break;    
                    }                    
                }
            }
            if (!found) {
                //it means that the first column to display is result one
                firstVisibleColumnNum = getResultColumnNum();
            }
        }
        
        return firstVisibleColumnNum;
    }
}
