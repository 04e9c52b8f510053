package com.brivanex.oms.model.workgroup;

import com.brivanex.oms.model.order.OrderSource;
import com.brivanex.oms.model.order.OrderType;

import java.io.Serializable;

import oracle.communications.ordermanagement.metadata.WorkgroupViewDef;
import oracle.communications.ordermanagement.model.order.ViewTemplate;
import oracle.communications.ordermanagement.util.Validate;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The WorkgroupOrderView class takes four data members: workgroup Id,
 * order type Id and source Id and the corresponding view 
 * in order to binding a workgroup to a view to an order type and source id
 * combination. So that a user logged on to a workgroup shall use that view,
 * which is specified for a given workgoup, to see orders of a given order type
 * and source. e.g. The CMSCSR1 workgroup has specified that when a user of this 
 * workgroup open up a Telco POTS order, the user shall see the detail order view
 * has an id TELCODETAILCMS whose source is CMS and shall use the summary order
 * view which has a id as TELCOSUMMARYCMS. And we call this data member a 
 * workgroup order view.
 * 
 *
 */
public class WorkgroupOrderView implements WorkgroupViewDef, Serializable {
	private static final long serialVersionUID = -2300250108535226564L;

	private final long workgroupID;
	private final String workgroupMnemonic;
	private final OrderType orderType;
	private final OrderSource orderSource;
	private final ViewTemplate view;
	private boolean isDefault;
  private boolean isSummary;
  private boolean isDetail;
	private transient volatile int hashCode;
	private transient String toString;

	
	/**
	 * Construct a workgroup view
	 * @param wkgpID
	 * @param wgMnemonic cannot be empty
	 * @param type
	 * @param source
	 * @param viewTemplate
	 */
	public WorkgroupOrderView(long wkgpID, String wgMnemonic, OrderType type, OrderSource source, ViewTemplate viewTemplate, boolean isDefault, boolean isSummary, boolean isDetail) {
		// The mnemonic, type, source and template are validated because equals, hashCode and
		// toString dereference them without null checks.
		Validate.isTrue(StringUtils.isNotBlank(wgMnemonic), "Workgroup mnemonic {0} is not valid.", new Object[]{wgMnemonic});
		Validate.notNull(type, "Order type is null.", new Object[0]);
		Validate.notNull(source, "Order source is null.", new Object[0]);
		Validate.notNull(viewTemplate, "Order definition view template for type/source {0}/{1} is null.", new Object[]{type, source});
		this.workgroupID = wkgpID;
		this.workgroupMnemonic = wgMnemonic;
		this.orderType = type;
		this.orderSource = source;
		this.view = viewTemplate;
		this.isDefault = isDefault;
    this.isSummary = isSummary;
    this.isDetail = isDetail;
	}

	@Override
	public String getWorkgroupMnemonic() {
		return workgroupMnemonic;
	}
	
	public long getWorkgroupID() {
		return workgroupID;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public OrderSource getOrderSource() {
		return orderSource;
	}

	@Override
	public String getViewMnemonic() {
		return view.getMnemonic();
	}

	public ViewTemplate getViewTemplate() {
		return view;
	}
	
	/**
	 * Throws if the view template has no cartridge.
	 */
	public long getCartridgeID() {
		return this.view.getCartridge().getID();
	}

	/**
	 * Equality covers the workgroup mnemonic, order type, source and view mnemonic. The workgroup
	 * ID and the default, summary and detail flags are left out, so views that differ only there
	 * compare equal.
	 */
	@Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof WorkgroupOrderView)) {
            return false;
        }

        final WorkgroupOrderView other = (WorkgroupOrderView)o;

        // ObjectUtils.equals lets two null view mnemonics count as equal.
        return workgroupMnemonic.equals(other.workgroupMnemonic)
           && orderType.equals(other.orderType)
           && orderSource.equals(other.orderSource)
           && ObjectUtils.equals(view.getMnemonic(), other.view.getMnemonic());
    }

	/**
	 * The hash is cached lazily in a volatile transient field; a computed value of 0 is recomputed
	 * on every call. The cache is safe only because every input field is final. The seed variable
	 * is not used.
	 */
	@Override
    public int hashCode() {
		if (hashCode == 0) {
	        int seed = 17;
	        int prime = 37;
	        int result = 17;
	
	        // Each step multiplies by 37 before adding, for example 37*17 + h1 for the first term;
	        // int overflow simply wraps around.
	        result = prime*result + workgroupMnemonic.hashCode();
	        result = prime*result + orderType.hashCode();
	        result = prime*result + orderSource.hashCode();
	        result = prime*result + (view.getMnemonic() == null ? 0 : view.getMnemonic().hashCode());
	        hashCode = result;
		}

        return hashCode;
    }

	/**
	 * Cached after first use and not serialized; it includes only the fields that are final, so
	 * the mutable flags never make it stale.
	 */
	@Override
    public String toString() {
		if (toString == null)
			//the format is workgroup=viewname@orderType/orderSource
			toString = workgroupMnemonic + "=" + view.getMnemonic() + "@" + orderType + "/" + orderSource;
		
		return toString;      
    }

	  public boolean isDefault()
	  {
	    return isDefault;
	  }
	  
	  public void setIsDefault(boolean isDefault)
	  {
	    this.isDefault = isDefault;
	  }
	  
	  public boolean isSummary()
	  {
	    return isSummary;
	  }
	  
	  public void setIsSummary(boolean isSummary)
	  {
	    this.isSummary = isSummary;
	  }
	  
	  public boolean isDetail()
	  {
	    return isDetail;
	  }
	  
	  public void setIsDetail(boolean isDetail)
	  {
	    this.isDetail = isDetail;
	  }



}
