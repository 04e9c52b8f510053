/*
 * Calls a database procedure that returns flexible header values for many order rows at once.
 * prepareStatement builds one request entry for each row not yet retrieved, listing a template
 * node ID and a path ID for each flex header column, and binds it as input. retrieveOutputValues
 * reads the answer array, turns each value into a DataValue for the matching column, replaces the
 * row's element and marks the row retrieved. Both steps walk rows and flex columns in the same
 * order and skip the same retrieved rows, so response entry i pairs with request entry i; the
 * retrieved flags must not change between the two steps.
 */
package com.brivanex.oms.model.lists;

import com.brivanex.oms.dataaccesslayer.CallableProxy;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.DVNumeric;
import com.brivanex.oms.model.datadictionary.DataFormat;
import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.DataValue;
import com.brivanex.oms.model.datadictionary.MasterOrderTemplateNode;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import oracle.communications.ordermanagement.datadictionary.DataBaseFormatFactory;
import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * 
 * For a collection of order list rows retrieves flex header values from the database.
 */
public class GetFlexHeaderValuesProxy extends CallableProxy {

  /**
   * Parameter 1 carries the request array in and parameter 2 returns the response array; the two
   * index constants below must match this order.
   */
  private static final String SQL_STATEMENT = "begin OM_ORDINST_VALUE_PKG.GET_ORDER_VALUES(?,?); end;";
  private static final int REQUESTED_VALUES_PARAM_NUM = 1;
  private static final int RETURNED_VALUES_PARAM_NUM = 2;

  private static final String OM_T_ORDER_VALUE_REQ_TYPE_NAME = "OM_T_ORDER_VALUES_REQ";

  private static final String OM_T_ORDER_NODE_ID_TABLE_TYPE_NAME = "OM_T_NODE_IDS";

  private static final String OM_T_ORDER_VALUE_RESP_TYPE_NAME = "OM_T_ORDER_VALUES_RESP";

  private final Collection<? extends LazyOrderListRow> rows;
  private final UserInfo userInfo;
  
  public GetFlexHeaderValuesProxy(UserInfo userInfo, Collection<? extends LazyOrderListRow> rows) {
    this.rows = rows;
    this.userInfo = userInfo;
  }

  @Override
  protected void prepareStatement(CallableStatement statement) throws SQLException {
    // Maps the two database object types to their SQLData classes on this connection, so request
    // objects can be written and response objects read back as those classes.
    setTypeClass(getConnection(), OrderValueRowRequestTypeSQLData.class, "OM_T_ORDER_VALUES_ROW_REQ");
    setTypeClass(getConnection(), OrderValueTypeSQLData.class, "OM_T_ORDER_VALUE");

    final ArrayDescriptor nodeIdDescriptor =
      ArrayDescriptor.createDescriptor(OM_T_ORDER_NODE_ID_TABLE_TYPE_NAME, this.getConnection());
    final ArrayDescriptor descriptor =
      ArrayDescriptor.createDescriptor(OM_T_ORDER_VALUE_REQ_TYPE_NAME, this.getConnection());

    final OrderValueRowRequestTypeSQLData[] orderValueArray = new OrderValueRowRequestTypeSQLData[this.rows.size()];
    MetaData metaData = MetaDataManager.getMetaData();
    int rowIndex = 0;
    Collection<Integer> flexHeaderColumnIndexes = null;
    for (LazyOrderListRow lazyRow : rows) {
      if (!lazyRow.isValuesRetrieved()) {
        // The flex column positions come from the first unretrieved row's table and are reused for
        // every row, so all rows in the batch are expected to share that column layout.
        if (flexHeaderColumnIndexes == null)
          flexHeaderColumnIndexes = lazyRow.getTable().getFlexHeaderColumnIndexes();

        orderValueArray[rowIndex] = new OrderValueRowRequestTypeSQLData();
        orderValueArray[rowIndex].setOrderId(lazyRow.getOrderID());
        orderValueArray[rowIndex].setOrderHistId(lazyRow.getOrderHistoryID());
        orderValueArray[rowIndex].setCoordSetId(lazyRow.getCoordSetID());
        orderValueArray[rowIndex].setExecutionMode(lazyRow.getTaskExecutionMode().dbValue());

        int columnIndex = 0;
        List<RowElement> elements = lazyRow.getElementsNoLazyCheck();

        // These arrays are filled from index 0 in flex column order, one slot per qualifying
        // column, so slot k matches the k-th LazyRowElement with a FlexibleHeader; unused trailing
        // slots stay null.
        Long[] columnNodeIds = new Long [elements.size()];
        Long[] pathIds = new Long[elements.size()];
        for (int flexHeaderColumnIndex : flexHeaderColumnIndexes) {
          RowElement rowElement = elements.get(flexHeaderColumnIndex);
          // Only columns that still hold a lazy placeholder with a flexible header are requested,
          // and the reading step applies the same test so that the counts line up.
          if (rowElement instanceof LazyRowElement && rowElement.getHeader() instanceof FlexibleHeader) {
            final MasterOrderTemplateNode motNode = getMotNode(metaData, lazyRow, rowElement);
            if (motNode != null) {
              columnNodeIds[columnIndex] = motNode.getNodeID();
            } else {
              // no master order template node found, use the node id of the header's mnemonic path
              columnNodeIds[columnIndex] = rowElement.getHeader().getMnemonicPath().getNodeId();
              
            }
            pathIds[columnIndex] = rowElement.getHeader().getMnemonicPath().getPathId();
            columnIndex++;
          }
        }

        orderValueArray[rowIndex].setOrderNodeIds(new ARRAY(nodeIdDescriptor, getConnection(), columnNodeIds));
        orderValueArray[rowIndex].setPathIds(new ARRAY(nodeIdDescriptor, getConnection(), pathIds));

        rowIndex++;
      }
    }

    ARRAY array = new ARRAY(descriptor, this.getConnection(), orderValueArray);
    statement.setArray(REQUESTED_VALUES_PARAM_NUM, array);
    // Registers the output as an array of the response type so that its contents can be read with
    // getArray after execution.
    statement.registerOutParameter(RETURNED_VALUES_PARAM_NUM, OracleTypes.ARRAY, OM_T_ORDER_VALUE_RESP_TYPE_NAME);
  }

  /**
   * Searches the master order template by the header's mnemonic path, first under the row's
   * cartridge and then under the header's own cartridge; null means neither search matched.
   */
  private MasterOrderTemplateNode getMotNode(MetaData metaData, LazyOrderListRow lazyRow, RowElement rowElement) {
    MasterOrderTemplateNode motNode = metaData.getMasterOrderTemplate().findMasterOrderTemplateNode(rowElement.getHeader().getMnemonicPath(), lazyRow.getCartridgeId());
    if (motNode == null) {
      motNode = metaData.getMasterOrderTemplate().findMasterOrderTemplateNode(rowElement.getHeader().getMnemonicPath(), rowElement.getHeader().getCartridgeID());
    }
    return motNode;
  }

  @Override
  protected ResultSet retrieveOutputValues(CallableStatement statement) throws SQLException {
    // The mappings are registered again before reading, so each response element converts to
    // OrderValueTypeSQLData, which the cast below needs.
    setTypeClass(getConnection(), OrderValueRowRequestTypeSQLData.class, "OM_T_ORDER_VALUES_ROW_REQ");
    setTypeClass(getConnection(), OrderValueTypeSQLData.class, "OM_T_ORDER_VALUE");
    
    // Holds one nested array for each requested row, in request order.
    Object[] allResultRows = (Object[])statement.getArray(RETURNED_VALUES_PARAM_NUM).getArray();

    Collection<Integer> flexHeaderColumnIndexes = null;
    int rowIndex = 0;
    for (LazyOrderListRow lazyRow : rows) {
      if (!lazyRow.isValuesRetrieved()) {
        if (flexHeaderColumnIndexes == null)
          flexHeaderColumnIndexes = lazyRow.getTable().getFlexHeaderColumnIndexes();

        ARRAY resultRow = (ARRAY)allResultRows[rowIndex];
        Object[] columnValues = (Object[])resultRow.getArray();
        int columnIndex = 0;
        List<RowElement> elements = lazyRow.getElementsNoLazyCheck();

        for (int flexHeaderColumnIndex : flexHeaderColumnIndexes) {
          RowElement rowElement = elements.get(flexHeaderColumnIndex);
          if (rowElement instanceof LazyRowElement && rowElement.getHeader() instanceof FlexibleHeader) {

            // columnIndex counts only qualifying columns, matching the slot order used when the
            // request was built.
            OrderValueTypeSQLData columnValue = (OrderValueTypeSQLData)columnValues[columnIndex];

            boolean isHeaderAvailableForCartridge = true;
            FlexibleHeader header = (FlexibleHeader)rowElement.getHeader();
            // standard iterator flex header values settings are different
            // if different version of cartridge used
            // get header from current MOT by mnemonic
           
            if (header.getCartridgeID() > 0 && header.getCartridgeID() != lazyRow.getCartridgeId()) {
            	header = userInfo.getFlexibleHeader(header.getMnemonicPath(), lazyRow.getCartridgeId());
            	// When the row's cartridge has no header for this path, the original header is
            	// kept and the cell value is set to null.
            	if (header == null) {
            		header = (FlexibleHeader)rowElement.getHeader();
            		isHeaderAvailableForCartridge = false;
            	}
            }
            DataValue value;
            if (isHeaderAvailableForCartridge) {
            	// Numeric columns read the numeric field and keep a database null as a DVNumeric
            	// holding null; every other type parses the text field with the database data
            	// format for the header's type.
            	if (header.getDataType().getType() == DataType.NUMERIC) {
            		Double numericValue = columnValue.getNumericValue();
            		if (numericValue != null) {
            			value = new DVNumeric(header.getDataType(), numericValue.doubleValue());
            		} else {
            			value = new DVNumeric(header.getDataType(), null);
            		}
            	} else {
            		DataFormat format = DataBaseFormatFactory.instance().createDataFormat(header.getDataType());
            		value = format.parse(columnValue.getTextValue(), header.getDataType());
            	}
            } else {
            	value = null;
            }
            // Setting the element in the row's list installs the loaded value in place of the
            // placeholder; the row is flagged only after all its columns are set.
            LazyRowElement lazyRowElement = new LazyRowElement(header, value);
            elements.set(flexHeaderColumnIndex, lazyRowElement);
            columnIndex++;
          }
        }
        lazyRow.setValuesRetrieved(true);
        rowIndex++;
      }
    }
    return statement.getResultSet();
  }

  @Override
  protected String formSQL() throws Exception {
    return SQL_STATEMENT;
  }
}
