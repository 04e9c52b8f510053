/*
 * Table model for order lists that holds column headers, rows and paging figures (offset, maximum
 * rows, total available). The flexible and fixed header views are built lazily from the headers
 * and cached; setHeaders and addHeaderAt drop these caches so they are rebuilt on the next read.
 * Rows may be lazy order list rows whose values are loaded in batches by an OrderListRowRetriever,
 * which must be set before retrieveLazyValues is called.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.model.datadictionary.FixedHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.model.datadictionary.Header;

import org.apache.commons.collections4.CollectionUtils;

public class OMSTable implements Serializable
{

	private static final long serialVersionUID = -6847156611341064575L;

	private List<Row> rows = null;
	private OrderListRowRetriever orderListRowRetriever = null;
	/**
	 * Batch size for retrieveLazyValues; the default of 100 does not go through the minimum that
	 * setReadAheadRowCount enforces.
	 */
	private int readAheadRowCount = 100;
	private List<Header> columnHeaders = null;
   private List<FlexibleHeader> flexHeaders = null;
	private List<FixedHeader> fixedHeaders = null;
	/**
	 * Position in the full header list of each flexible header; it is filled at the same time as
	 * flexHeaders.
	 */
	private Collection<Integer> flexHeaderColumnIndexes = null;

	private int offsetUsed;
	private int maxRowsUsed;
	private int totalRowsAvailable;

	public void addHeader(Header header)
	{
		this.columnHeaders.add(header);
	}

	public void addHeaderAt(int headerNo, Header header)
	{
		this.columnHeaders.add(headerNo, header);
		this.flexHeaders = null;
		this.fixedHeaders = null;
		this.setFlexHeaderColumnIndexes(null);
	}

	public Header getHeaderAt(int headerNo)
	{
		return this.columnHeaders.get(headerNo);
	}

	public void setHeaders(List<Header> headers)
	{
		this.columnHeaders = headers;
		this.flexHeaders = null;
		this.fixedHeaders = null;
		this.setFlexHeaderColumnIndexes(null);
	}

	public List<Header> getHeaders()
	{
		// With no headers an immutable empty list is returned, so the header views built from it
		// are empty too.
		return this.columnHeaders == null ? Collections.<Header>emptyList() : this.columnHeaders;
	}

	public void addRow( Row row )
	{
		getRows().add( row );
	}

	public Row getRowAt( int rowNo )
	{
		return getRows().get( rowNo );
	}

	public void setRows( List<Row> rows )
	{
		this.rows = rows;
	}

	public List<Row> getRows()
	{
		if( this.rows == null ) {
			// setRows must be given a modifiable list before addRow is used, because this empty
			// fallback is read-only.
			return Collections.unmodifiableList( new ArrayList<Row>() );
		}
		return this.rows;
	}

	/**
	 * Removes all rows having the given order ID (task order IDs might be repeated)
	 * 
	 * @param orderID the order ID of all rows to be deleted.
	 */
	public void removeRow( String orderID )
	{
		// Matches are collected first and removed in a second pass, because removing from the list
		// while the for-each loop walks it would throw ConcurrentModificationException. Ids are
		// compared as decimal text, so "42" matches order 42 but "042" does not.
		List<Row> deletedRows = new ArrayList<Row>();
		for( Row row : this.rows )
		{
			if( String.valueOf( row.getOrderID() ).equals( orderID ) )
			{
				deletedRows.add( row );
			}
		}
		for( Row row : deletedRows )
		{
			getRows().remove( row );
		}
	}

   /**
    * Returns the first fixed header, in column order, whose isFixedType accepts the type, or null
    * if none does.
    */
   public Header getFixedHeader(int fixedHeaderType)
   {
      Header retval = null;
      for( FixedHeader header : this.getFixedHeaders() )
      {
         if( header.isFixedType( fixedHeaderType ) )
         {
            retval = header;
            break;
         }
      }
      return retval;
   }

	public List<FlexibleHeader> getFlexibleHeaders() {
		if( this.flexHeaders == null ) {
			this.flexHeaders = new ArrayList<FlexibleHeader>();
			this.setFlexHeaderColumnIndexes( new ArrayList<Integer>() );
			// Example: headers [fixed, flexible, fixed, flexible] give flexHeaders holding the two
			// flexible ones and indexes [1, 3].
			int colIndex = 0;
			for( Header header : this.getHeaders() ) {
				if( header instanceof FlexibleHeader ) {
					this.flexHeaders.add( (FlexibleHeader) header );
					this.getFlexHeaderColumnIndexes().add( colIndex );
				}
				// The index is recorded only for flexible headers, but every header advances the
				// column position.
				colIndex++;
			}
			// The cached header list is wrapped read-only; the index collection is not.
			this.flexHeaders = Collections.unmodifiableList( this.flexHeaders );
		}
		return this.flexHeaders;
	}

   public List<FixedHeader> getFixedHeaders()
   {
      if( this.fixedHeaders == null )
      {
         this.fixedHeaders = new ArrayList<FixedHeader>();
         for( Header header : this.getHeaders() )
         {
            if ( header instanceof FixedHeader )
            {
               this.fixedHeaders.add((FixedHeader)header);
            }
         }
         this.fixedHeaders = Collections.unmodifiableList( this.fixedHeaders );
      }
      return this.fixedHeaders;
   }

	public void setHeaderAt(int headerNo, Header header)
	{
		this.columnHeaders.set( headerNo, header );
	}


	public void retrieveLazyValues(Row startingRow)
	{
		if(this.getOrderListRowRetriever() != null)
		{
			int fetchSize = this.getReadAheadRowCount();
			int startingPosition = this.getRows().indexOf( startingRow );
			if( startingPosition >= 0 ) // if the starting row belongs to the rows in this object
			{
				Collection<LazyOrderListRow> rowsToRetrieve = new ArrayList<LazyOrderListRow>(fetchSize);
				ListIterator<Row> listIterator = this.getRows().listIterator( startingPosition );
				// Only unloaded lazy rows count toward fetchSize, and loaded or non-lazy rows are
				// skipped. Example: with fetchSize 20 starting at index 5, the scan continues
				// until 20 unloaded lazy rows are found or the list ends.
				while( listIterator.hasNext() && rowsToRetrieve.size() < fetchSize )
				{
					Row row = listIterator.next();
					if( row instanceof LazyOrderListRow )
					{
						LazyOrderListRow lazyRow = (LazyOrderListRow) row;
						if( ! lazyRow.isValuesRetrieved() )
						{
							rowsToRetrieve.add( lazyRow );
						}
					}
				}
				// The retriever is not called when no row in range needs loading.
				if( CollectionUtils.isNotEmpty( rowsToRetrieve ) )
				{
					this.getOrderListRowRetriever().retrieveValuesRows( rowsToRetrieve );
				}
			}
		}
		else
		{
			throw new RuntimeException("Unexpected attempt to retrieve lazy values where now lazy row retriever has been set");
		}
	}

	private OrderListRowRetriever getOrderListRowRetriever()
	{
		return this.orderListRowRetriever;
	}

	public void setOrderListRowRetriever( OrderListRowRetriever rowRetriever )
	{
		this.orderListRowRetriever = rowRetriever;
	}

	public void setReadAheadRowCount(int readAheadRowCount)
	{
		// select 20 at a time at least
		this.readAheadRowCount = Math.max(20, readAheadRowCount);
	}

	public int getReadAheadRowCount()
	{
		return readAheadRowCount;
	}

	private void setFlexHeaderColumnIndexes( Collection<Integer> flexHeaderColumnIndexes )
	{
		this.flexHeaderColumnIndexes = flexHeaderColumnIndexes;
	}

	public Collection<Integer> getFlexHeaderColumnIndexes()
	{

		if( this.flexHeaderColumnIndexes == null )
		{
			// Called only because it fills the index collection as a side effect.
			this.getFlexibleHeaders();

		}

		return this.flexHeaderColumnIndexes;
	}

	public void setOffsetUsed(int offsetUsed)
	{
		this.offsetUsed = offsetUsed;
	}

	public int getOffsetUsed()
	{
		return offsetUsed;
	}

	public void setMaxRowsUsed(int maxRowsUsed)
	{
		this.maxRowsUsed = maxRowsUsed;
	}

	public int getMaxRowsUsed()
	{
		return maxRowsUsed;
	}

	public void setTotalRowsAvailable(int totalRowsAvailable)
	{
		this.totalRowsAvailable = totalRowsAvailable;
	}

	public int getTotalRowsAvailable()
	{
		return totalRowsAvailable;
	}

}
