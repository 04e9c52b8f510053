/*
 * Turns a FindOrder request into an order query and answers with each order found in GetOrder
 * form. findOrder first fixes the cartridge list, then builds one filter per selection element
 * (id, reference, order type, created date and free fields), sets paging and sorting, runs the
 * query through the request processor, and calls GetOrderOperationImpl.getOrder once per row
 * returned. The private helpers resolve cartridges, field paths and order type names against the
 * metadata and throw InvalidFindOrderFault when a name matches nothing. The cartridge list chosen
 * first is passed to every helper, so a field, order type or sort field is looked up only within
 * it unless the field names its own cartridge.
 */
package oracle.communications.ordermanagement.ws;

import com.metasolv.provisioning.ws.xmlbean.CartridgeType;
import com.metasolv.provisioning.ws.xmlbean.FindOrderRequestType;
import com.metasolv.provisioning.ws.xmlbean.FindOrderResponseType;
import com.metasolv.provisioning.ws.xmlbean.GetOrderRequestType;
import com.brivanex.oms.jsp.processor.RequestProcessorSupport;
import com.brivanex.oms.model.MetaData;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.FixedHeader;
import com.brivanex.oms.model.datadictionary.FixedHeaderDataType;
import com.brivanex.oms.model.datadictionary.MnemonicPath;
import com.brivanex.oms.model.filter.FilterUtil;
import com.brivanex.oms.model.filter.GreaterThanOperation;
import com.brivanex.oms.model.filter.Query;
import com.brivanex.oms.model.lists.OMSTable;
import com.brivanex.oms.model.lists.Row;
import com.brivanex.oms.model.order.OrderType;
import com.brivanex.oms.request.QueryRequest;
import com.brivanex.oms.response.QueryResponse;
import com.brivanex.oms.security.OMSSecurityException;
import com.brivanex.oms.util.I18NResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import oracle.communications.ordermanagement.datadictionary.FlexibleHeader;
import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.datadictionary.Header;
import oracle.communications.ordermanagement.model.filter.CompareOperation;
import oracle.communications.ordermanagement.model.filter.Filter;
import oracle.communications.ordermanagement.model.filter.FilterCreationException;
import oracle.communications.ordermanagement.model.filter.FilterImpl;
import oracle.communications.ordermanagement.model.filter.FilterType;
import oracle.communications.ordermanagement.model.filter.LessThanOperation;
import oracle.communications.ordermanagement.model.filter.Operand;
import oracle.communications.ordermanagement.model.filter.Operation;
import oracle.communications.ordermanagement.model.filter.RangeOperation;
import oracle.communications.ordermanagement.model.filter.SetOperation;
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.userinfo.preferences.SortedHeader;
import oracle.communications.ordermanagement.userinfo.preferences.TablePreferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process a FindOrder web services request. The selection becomes an order query (the same one
 * the query screen runs, through QueryHandlerEJB); each order found is then read as GetOrder reads
 * it, in the first view the request names.
 */
public class FindOrderOperationImpl {

	private static final Log log = LogFactory.getLog(FindOrderOperationImpl.class);

	/**
	 * A user without query access gets NotAuthorizedFault; a selection or ordering that names an
	 * unknown cartridge or field, or a value its field cannot take, gets InvalidFindOrderFault.
	 * Every other error is logged and rethrown wrapped in a RuntimeException.
	 */
	public FindOrderResponseType findOrder(UserInfo userInfo, FindOrderRequestType findOrderRequest, boolean requireLocalProcess, long domainId)
			throws NotAuthorizedFault, InvalidFindOrderFault {
		try {
			if (log.isDebugEnabled()) {
				log.debug("findOrder invoked user[" + userInfo.getName() + "]");
			}
			MetaData metaData = MetaDataManager.getMetaData();
			FindOrderRequestType.SelectBy selectBy = findOrderRequest.getSelectBy();

			List<CartridgeDef> cartridges = new ArrayList<CartridgeDef>();
			// A named cartridge narrows the whole query, and every later lookup, to that single
			// cartridge; an unknown name or version ends the call with InvalidFindOrderFault.
			if (selectBy != null && selectBy.isSetCartridge()) {
				cartridges.add(getCartridge(selectBy.getCartridge(), metaData));
			} else {
				// as the query screen queries: the order cartridges
				cartridges.addAll(metaData.getNonEntityCartridges());
			}
			// The query is built over exactly the cartridges chosen above, so the filters added
			// later must resolve within them.
			Query query = userInfo.createQuery(cartridges);
			// One row per order is asked for because each row read below becomes one GetOrder
			// call.
			query.setSingleRowPerOrder(true);

			// Each selection element adds its own filter, and all of them go to the query
			// together.
			List<Filter> filters = new ArrayList<Filter>();
			if (selectBy != null) {
				if (selectBy.isSetOrderId()) {
					// Order id, reference and created date are compared as single values of their
					// fixed headers; a value the header type cannot parse ends as
					// InvalidFindOrderFault.
					filters.add(createFilter(userInfo, FixedHeader.getFixedHeader(FixedHeaderDataType.ORDER_ID), selectBy.getOrderId()));
				}
				if (selectBy.isSetReference()) {
					filters.add(createFilter(userInfo, FixedHeader.getFixedHeader(FixedHeaderDataType.REFERENCE), selectBy.getReference()));
				}
				if (selectBy.isSetOrderType()) {
					filters.add(createOrderTypeFilter(userInfo, selectBy.getOrderType(), cartridges, metaData));
				}
				if (selectBy.isSetCreatedDate()) {
					filters.add(createFilter(userInfo, FixedHeader.getFixedHeader(FixedHeaderDataType.ORDER_CREATION_DATE), selectBy.getCreatedDate()));
				}
				// Each Field element adds a filter of its own, and a field with no value at all
				// ends the call with a fault.
				for (FindOrderRequestType.SelectBy.Field field : selectBy.getFieldArray()) {
					filters.add(createFieldFilter(userInfo, field, cartridges, metaData));
				}
				if (selectBy.isSetOffsetOrder()) {
					// A value that is not an integer throws NumberFormatException, which the catch
					// below turns into InvalidFindOrderFault.
					query.setOffset(Integer.parseInt(selectBy.getOffsetOrder()));
				}
				// The offset must be set before this, because the row limit is read as counted
				// from the first row: offset 20 and maxOrders 10 give setMaxRows(30), that is,
				// rows 20 to 29.
				if (selectBy.isSetMaxOrders()) {
					query.setMaxRows(query.getOffset() + Integer.parseInt(selectBy.getMaxOrders()));
				}
				if (selectBy.isSetReturnTotalOrders()) {
					query.setReturnTotalOrders(Boolean.parseBoolean(selectBy.getReturnTotalOrders()));
				}
			}
			query.setFilters(filters);

			QueryRequest request = new QueryRequest(userInfo.getName(), 0, query, domainId);
			// The user's preferences go with the request; the sorted header set just below is used
			// only when the request has an OrderBy.
			request.setPreferences(userInfo.getPreferences());
			if (findOrderRequest.isSetOrderBy()) {
				request.setSortedHeader(getSortedHeader(userInfo, findOrderRequest.getOrderBy().getOrderField(), cartridges, metaData));
			}
			if (requireLocalProcess) {
				// This is the same flag GetOrder sets, and it is passed on below when each found
				// order is read.
				request.setParameter("DO_NOT_REFORWARD_REQUEST", true);
			}

			QueryResponse response = (QueryResponse) RequestProcessorSupport.processRequest(request, userInfo);
			OMSTable table = response.getTable();

			// Only the first view named is used, and any later ones are ignored; with no view,
			// GetOrder picks the user's view for each order.
			String view = null;
			if (findOrderRequest.isSetViewBy() && findOrderRequest.getViewBy().sizeOfViewArray() > 0) {
				view = findOrderRequest.getViewBy().getViewArray(0);
			}

			FindOrderResponseType findOrderResponse = FindOrderResponseType.Factory.newInstance();
			// A GetOrder failure on any row ends the whole call: a bad view becomes
			// InvalidFindOrderFault, and an order not found falls to the general catch and is
			// wrapped in a RuntimeException.
			for (Row row : table.getRows()) {
				GetOrderRequestType getOrderRequest = GetOrderRequestType.Factory.newInstance();
				getOrderRequest.setOrderId(String.valueOf(row.getOrderID()));
				if (view != null) {
					getOrderRequest.setView(view);
				}
				findOrderResponse.addNewOrder().set(GetOrderOperationImpl.getOrder(userInfo, getOrderRequest, requireLocalProcess, domainId));
			}
			// The count is the number of rows this page returned, not the total that matched.
			findOrderResponse.setOrderCount(table.getRows().size());
			// The offset is echoed back as the request sent it.
			if (selectBy != null && selectBy.isSetOffsetOrder()) {
				findOrderResponse.setOffsetOrder(selectBy.getOffsetOrder());
			}
			// The total is read from the query as it stands after the request's flag has been
			// applied.
			if (query.getReturnTotalOrders()) {
				findOrderResponse.setTotalOrders(String.valueOf(table.getTotalRowsAvailable()));
			}
			return findOrderResponse;
		} catch (InvalidFindOrderFault x) {
			throw x;
		} catch (OMSSecurityException x) {
			throw new NotAuthorizedFault(x.getLocalizedMessage(), x);
		} catch (FilterCreationException | NumberFormatException x) {
			throw new InvalidFindOrderFault(x.getLocalizedMessage(), x);
		} catch (InvalidViewFault x) {
			throw new InvalidFindOrderFault(x.getDescription(), x);
		} catch (Exception x) {
			log.error("Error processing findOrder", x);
			throw new RuntimeException(x);
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("findOrder end");
			}
		}
	}

	/**
	 * The lookup by name and version is shared with CreateOrderBySpecification, so both operations
	 * resolve a cartridge the same way.
	 */
	private static CartridgeDef getCartridge(CartridgeType cartridgeType, MetaData metaData) throws InvalidFindOrderFault {
		CartridgeDef cartridge = CreateOrderBySpecificationOperationImpl.getCartridge(cartridgeType.getName(), cartridgeType.getVersion(), metaData);
		if (cartridge == null) {
			// The message is formatted in the server's default locale.
			throw new InvalidFindOrderFault(I18NResources.formatErrorMessage("invalid_cartridge",
					cartridgeType.getName(),
					cartridgeType.getVersion(),
					Locale.getDefault()));
		}
		return cartridge;
	}

	/**
	 * The field's path as a flexible header of its cartridge, or of the selected cartridges when the
	 * field names none.
	 */
	private static Header getFlexibleHeader(UserInfo userInfo, String path, CartridgeType cartridgeType, List<CartridgeDef> cartridges,
			MetaData metaData) throws InvalidFindOrderFault {
		// With no cartridge on the field, the query's whole cartridge list is searched.
		List<CartridgeDef> fieldCartridges = cartridges;
		if (cartridgeType != null) {
			fieldCartridges = Collections.singletonList(getCartridge(cartridgeType, metaData));
		}
		// a cartridge without the field (such as the system cartridge, id 0, among the order
		// cartridges) adds null
		Set<FlexibleHeader> headers = new HashSet<FlexibleHeader>(userInfo.getFlexibleHeaders(MnemonicPath.buildFromString(path), fieldCartridges));
		headers.remove(null);
		if (headers.isEmpty()) {
			throw new InvalidFindOrderFault("No query field with path [" + path + "]");
		}
		// When distinct headers remain, for instance the same path defined in two cartridges, the
		// one returned is whichever the HashSet yields first.
		return headers.iterator().next();
	}

	private static Filter createFilter(UserInfo userInfo, Header header, String value) throws FilterCreationException {
		// The filter type follows the header and the query request source; the value is parsed in
		// the server's default locale, not the caller's.
		FilterType filterType = FilterUtil.getFilterTypeForHeader(header, userInfo, UserInfo.RequestSource.QUERY);
		return new FilterImpl(filterType, new CompareOperation(filterType.parse(value, Locale.getDefault())));
	}

	/**
	 * The order type filter takes order type ids: those of the order types of the name in the
	 * selected cartridges.
	 */
	private static Filter createOrderTypeFilter(UserInfo userInfo, String orderType, List<CartridgeDef> cartridges, MetaData metaData)
			throws InvalidFindOrderFault, FilterCreationException {
		// The type name is matched in each query cartridge; for example, a name that exists in two
		// cartridges under type ids 5 and 9 yields a SetOperation over {5, 9}, while one in a
		// single cartridge yields a CompareOperation.
		FilterType filterType = FilterUtil.getFilterTypeForHeader(FixedHeader.getFixedHeader(FixedHeaderDataType.ORDER_TYPE), userInfo,
				UserInfo.RequestSource.QUERY);
		Set<Operand> ids = new HashSet<Operand>();
		for (CartridgeDef cartridge : cartridges) {
			OrderType type = metaData.getOrderType(orderType, cartridge.getID());
			if (type != null) {
				// The set removes ids that occur twice, so a name mapping to one id in several
				// cartridges still gives a plain compare.
				ids.add(filterType.parse(type.getValue(), Locale.getDefault()));
			}
		}
		// A name that matches in none of the cartridges is rejected rather than yielding a filter
		// that selects nothing.
		if (ids.isEmpty()) {
			throw new InvalidFindOrderFault("No order type [" + orderType + "]");
		}
		return new FilterImpl(filterType, ids.size() == 1 ? new CompareOperation(ids.iterator().next()) : new SetOperation(ids));
	}

	/**
	 * A field selects by one value, by a list of values, or by a range whose bounds may each be
	 * left out.
	 */
	private static Filter createFieldFilter(UserInfo userInfo, FindOrderRequestType.SelectBy.Field field, List<CartridgeDef> cartridges,
			MetaData metaData) throws InvalidFindOrderFault, FilterCreationException {
		// The field's own cartridge, if given, overrides the query cartridges for this path alone.
		Header header = getFlexibleHeader(userInfo, field.getPath(), field.isSetCartridge() ? field.getCartridge() : null, cartridges, metaData);
		FilterType filterType = FilterUtil.getFilterTypeForHeader(header, userInfo, UserInfo.RequestSource.QUERY);
		Locale locale = Locale.getDefault();
		Operation operation;
		// When several are given, the first set in this order wins: equalTo, then inList, then
		// from and to. For example, equalTo together with inList selects by equalTo alone.
		if (field.isSetEqualTo()) {
			operation = new CompareOperation(filterType.parse(field.getEqualTo(), locale));
		} else if (field.isSetInList()) {
			// Duplicate list values collapse in the set.
			Set<Operand> operands = new HashSet<Operand>();
			for (String value : field.getInList().getValueArray()) {
				operands.add(filterType.parse(value, locale));
			}
			operation = new SetOperation(operands);
		} else if (field.isSetFrom() && field.isSetTo()) {
			operation = new RangeOperation(filterType.parse(field.getFrom(), locale), filterType.parse(field.getTo(), locale));
		} else if (field.isSetFrom()) {
			operation = new GreaterThanOperation(filterType.parse(field.getFrom(), locale));
		} else if (field.isSetTo()) {
			operation = new LessThanOperation(filterType.parse(field.getTo(), locale));
		} else {
			throw new InvalidFindOrderFault("No value to select by for field [" + field.getPath() + "]");
		}
		return new FilterImpl(filterType, operation);
	}

	/**
	 * The sort column comes from a field path when one is given, otherwise from the named header.
	 */
	private static SortedHeader getSortedHeader(UserInfo userInfo, FindOrderRequestType.OrderBy.OrderField orderField, List<CartridgeDef> cartridges,
			MetaData metaData) throws InvalidFindOrderFault {
		Header header;
		if (orderField.isSetField()) {
			FindOrderRequestType.OrderBy.OrderField.Field field = orderField.getField();
			header = getFlexibleHeader(userInfo, field.getPath(), field.isSetCartridge() ? field.getCartridge() : null, cartridges, metaData);
		} else if (FindOrderRequestType.OrderBy.OrderField.Header.CREATED_DATE.equals(orderField.getHeader())) {
			header = FixedHeader.getFixedHeader(FixedHeaderDataType.ORDER_CREATION_DATE);
		} else if (FindOrderRequestType.OrderBy.OrderField.Header.REFERENCE.equals(orderField.getHeader())) {
			header = FixedHeader.getFixedHeader(FixedHeaderDataType.REFERENCE);
		} else {
			// Any other header value, or none, sorts by order id.
			header = FixedHeader.getFixedHeader(FixedHeaderDataType.ORDER_ID);
		}
		// Without ASCENDING or DESCENDING, the table's default direction applies.
		String sortDirection = TablePreferences.DEFAULT_SORT_STRING;
		if (FindOrderRequestType.OrderBy.OrderField.SortBy.ASCENDING.equals(orderField.getSortBy())) {
			sortDirection = TablePreferences.ASCENDING_STRING;
		} else if (FindOrderRequestType.OrderBy.OrderField.SortBy.DESCENDING.equals(orderField.getSortBy())) {
			sortDirection = TablePreferences.DESCENDING_STRING;
		}
		return new SortedHeader(header, sortDirection);
	}
}
