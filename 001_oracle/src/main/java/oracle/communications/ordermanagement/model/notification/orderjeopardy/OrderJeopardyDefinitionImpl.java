/*
 * Holds an order jeopardy definition and pairs it with a NotificationDefinition. The definition
 * keeps its own mnemonic, namespace, order type and source, rule, workgroup view, policy, notify
 * roles and template nodes, and hands priority, status, description, cartridge and ID to the
 * wrapped notification. The constructor compares the notification's cartridge ID and mnemonic with
 * the derived internal mnemonic, but only logs when they differ. setDetails and
 * overrideDetailsAndPolicy copy values from XML notification types into the notification and the
 * fields. getNotifyRoles turns the stored roles into workgroup IDs or usernames through
 * MetaDataManager.
 */
package oracle.communications.ordermanagement.model.notification.orderjeopardy;

import com.brivanex.oms.metadatahandler.transformer.TransformerUtil;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.userinfo.UserInfo;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
import com.brivanex.oms.model.workgroup.Workgroup;
import com.brivanex.oms.model.workgroup.WorkgroupMgr;
import com.oracle.xmlns.communications.ordermanagement.model.AbstractNotificationType;
import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.OperationalOrderJeopardyType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderJeopardyPolicyType;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;
import oracle.communications.ordermanagement.orderjeopardy.model.OrderJeopardyDefinition;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderJeopardyDefinitionImpl implements OrderJeopardyDefinition,
		Serializable {
	private static final long serialVersionUID = 1L;

	private static final Log LOG = LogFactory
			.getLog(OrderJeopardyDefinitionImpl.class);

	/**
	 * Holds the OrderJeopardyPolicyType for this order jeopardy definition.
	 */
	private OrderJeopardyPolicyType policy = null;
	private String mnemonic;
	private String namespace;
	/**
	 * Cartridge of the order itself; the constructor compares it with the deploying cartridge to
	 * decide whether to keep notify roles.
	 */
	private long orderCartridgeId;
	/**
	 * Null until setDetails sees a condition; overrideDetailsAndPolicy treats a null rule as
	 * changed and reapplies the details.
	 */
	private String rule = null;
	private String workgroupView = null;
	private String orderType;
	private String orderSource;
	private NotificationDefinition notification;
	/**
	 * Stays null unless the deploy and order cartridge IDs differ or overrideDetailsAndPolicy sets
	 * it; while null, getNotifyRoles adds nothing.
	 */
	private EntityReferenceType[] operationalNotifyRoles = null;

	/**
	 * A HashSet, so nodes that are equal collapse into one; callers see it only through an
	 * unmodifiable view.
	 */
	private final Set<OrderTemplateNode> otNodes = new HashSet<OrderTemplateNode>();

	/**
	 * A null notif fails at the getCartridgeID call with NullPointerException. Cartridge or
	 * mnemonic mismatches only log a warning, and the object is still built with the given
	 * notification.
	 */
	OrderJeopardyDefinitionImpl(final NotificationDefinition notif,
			final String mnemonic, final String namespace,
			final long deployCid, final String orderType,
			final String orderSource, final long orderCid,
			final EntityReferenceType[] opNotifyRoles) {
		setMnemonic(mnemonic);
		setNamespace(namespace);

		final long deployCartridgeId = deployCid;
		if (deployCartridgeId != notif.getCartridgeID()) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Fail to create the OrderJeopardyDefinition due to inconsistent cartridge ID");
			}
		}
		setNotification(notif);

		setOrderType(orderType);
		setOrderSource(orderSource);
		// For order type "A", source "B", mnemonic "c" and namespace "d", the parts join as
		// "A_B_c_d" before TransformerUtil replaces the characters it treats as special with '_'.
		// The result is then compared with the notification mnemonic, ignoring case.
		final String internalMnemonic = getInternalMnemonic(orderType,
				orderSource, mnemonic, namespace);
		if (!StringUtils.equalsIgnoreCase(internalMnemonic, notif.getMnemonic())) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Fail to create the OrderJeopardyDefinition due to inconsistent notification mnemonic");
			}
		}

		setOrderCartridgeId(orderCid);

		// When the order and deploy cartridge IDs are equal, the roles are dropped and the field
		// stays null.
		if (deployCid != orderCid) {
			setOperationalNotifyRoles(opNotifyRoles);
		}
	}

	/**
	 * Every delegating getter and setter passes through here, so a null notification throws from
	 * Validate with a message naming this definition's mnemonic and namespace.
	 */
	NotificationDefinition getNotification() {
		Validate
				.notNull(notification,
						"The notification associated to this Order Jeopardy Definition["
								+ getMnemonic()
								+ "/"
								+ getNamespace()
								+ "] is unexpectedly null");
		return notification;
	}

	private void setNotification(final NotificationDefinition notif) {
		notification = notif;
	}

	/**
	 * A null notification, or one whose ID is Long.MAX_VALUE, leaves the current notification in
	 * place and only logs.
	 */
	void updateNotification(final NotificationDefinition notif) {
		if (notif == null) {
			LOG.warn("Ignore the notification update request as the given notification is null");
		} else if (notif.getID() == Long.MAX_VALUE) {
			LOG.warn("Ignore the notification update request as the given notification is invalid for update");
		} else {
			notification = notif;
		}
	}

	@Override
	public String getRule() {
		return rule;
	}

	void setRule(final String newRule) {
		rule = newRule;
	}

	@Override
	public String getWorkgroupView() {
		return workgroupView;
	}

	void setWorkgroupView(final String wkgpView) {
		workgroupView = wkgpView;
	}

	@Override
	public String getOrderType() {
		return orderType;
	}

	private void setOrderType(final String newOrderType) {
		orderType = newOrderType;
	}

	@Override
	public String getOrderSource() {
		return orderSource;
	}

	private void setOrderSource(final String newOrderSource) {
		orderSource = newOrderSource;
	}

	/**
	 * Priority lives on the notification, not on this object, so getNotification must succeed.
	 */
	private void setPriority(final long newPriority) {
		getNotification().setPriority(newPriority);
	}

	void setStatus(final NotificationDefinition.Status newStatus) {
		getNotification().setStatus(newStatus);
	}

	/**
	 * Modifies the details to match the supplied AbstractNotificationType.
	 * 
	 * @param xmlOrderJeopardy
	 *            The AbstractNotificationType to use to update the details.
	 */
	void setDetails(final AbstractNotificationType xmlOrderJeopardy) {
		// A null argument changes nothing. Priority and status are written whenever the argument
		// is present, while rule and view are only overwritten when the XML carries them, so an
		// absent condition keeps the earlier rule.
		if (xmlOrderJeopardy != null) {
			setPriority(xmlOrderJeopardy.getPriority());

			// condition
			final EntityReferenceType rule = xmlOrderJeopardy.getCondition();
			if (rule != null) {
				setRule(rule.getName());
			}

			// enablement status
			setStatus(xmlOrderJeopardy.getEnabled() ? NotificationDefinition.Status.ENABLED
					: NotificationDefinition.Status.DISABLED);

			// notification workgroup view
			final EntityReferenceType view = xmlOrderJeopardy
					.getNotificationView();
			if (view != null) {
				setWorkgroupView(view.getName());
			}
		}
	}

	@Override
	public OrderJeopardyPolicyType getPolicy() {
		return policy;
	}

	/**
	 * A null policy forces DISABLED, but a non-null policy does not re-enable the notification.
	 */
	void setPolicy(final OrderJeopardyPolicyType policy) {
		this.policy = policy;

		// ensure that the definition is disabled if no policy is present
		if (getPolicy() == null) {
			setStatus(NotificationDefinition.Status.DISABLED);
		}
	}

	EntityReferenceType[] getOperationalNotifyRoles() {
		return operationalNotifyRoles;
	}

	private void setOperationalNotifyRoles(
			final EntityReferenceType[] opNotifyRoles) {
		operationalNotifyRoles = opNotifyRoles;
	}

	/**
	 * overrides notification details and rule and the policy if they have
	 * changed
	 * 
	 * @param xmlSystemRuntime
	 *            the OperationalOrderJeopardyType
	 */
	void overrideDetailsAndPolicy(
			final OperationalOrderJeopardyType xmlSystemRuntime) {
		// Any single clause triggers a full setDetails: a priority of -1, a different priority, a
		// null rule or view, a condition or view name that differs ignoring case, a null status,
		// or a different enabled flag. For example, a stored rule "R1" against a condition "r1"
		// counts as unchanged.
		if (getPriority() == -1L
				|| getPriority() != xmlSystemRuntime.getPriority()
				|| getRule() == null
				|| (xmlSystemRuntime.getCondition() != null && !getRule()
						.equalsIgnoreCase(
								xmlSystemRuntime.getCondition().getName()))
				|| getStatus() == null
				|| isEnabled() != xmlSystemRuntime.getEnabled()
				|| getWorkgroupView() == null
				|| (xmlSystemRuntime.getNotificationView() != null && !getWorkgroupView()
						.equalsIgnoreCase(
								xmlSystemRuntime.getNotificationView()
										.getName()))) {
			setDetails(xmlSystemRuntime);
		}

		// Replacing the policy with a null one from the runtime also disables the notification
		// through setPolicy.
		if (getPolicy() == null || !getPolicy().equals(xmlSystemRuntime.getPolicy())) {
			setPolicy(xmlSystemRuntime.getPolicy());
		}
		
		// Arrays compare by identity under equals, so any array other than the stored instance
		// replaces it, even one with the same contents.
		if(getOperationalNotifyRoles() == null || !getOperationalNotifyRoles().equals(xmlSystemRuntime.getNotifyRoleArray())) {
		    setOperationalNotifyRoles(xmlSystemRuntime.getNotifyRoleArray());
		}
	}

	@Override
	public String getMnemonic() {
		return mnemonic;
	}

	private void setMnemonic(final String newMnemonic) {
		mnemonic = newMnemonic;
	}

	@Override
	public long getNotificationID() {
		return getNotification().getID();
	}

	@Override
	public String getDescription() {
		return getNotification().getDescription();
	}

	public String getDescription(final Locale locale) {
		return getNotification().getDescription(locale);
	}

	public long getCartridgeID() {
		return getNotification().getCartridgeID();
	}

	public CartridgeDef getCartridge() {
		return getNotification().getCartridge();
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	private void setNamespace(final String newNamespace) {
		namespace = newNamespace;
	}

	@Override
	public long getPriority() {
		return getNotification().getPriority();
	}

	@Override
	public String getStatus() {
		return getNotification().getStatus();
	}

	@Override
	public boolean isEnabled() {
		return getNotification().isEnabled();
	}

	public String getAuthor() {
		return getNotification().getAuthor();
	}

	public String getType() {
		return getNotification().getType();
	}

	@Override
	public long getOrderCartridgeId() {
		return orderCartridgeId;
	}

	private void setOrderCartridgeId(final long orderCartridgeId) {
		this.orderCartridgeId = orderCartridgeId;
	}
	@Override
	public String getNotificationMnemonic() {
		return getNotification().getMnemonic();
	}


	public String getCartridgeNamespace() {
		return getNotification().getNamespace();
	}


	/**
	 * Null parts become the text "null" through string concatenation before the characters are
	 * replaced.
	 */
	public static String getInternalMnemonic(final String orderType,
			final String orderSource, final String jeopardyMnemonic,
			final String jeopardyNamespace) {
		return TransformerUtil.replaceSpecialCharactersWith(orderType + "_"
				+ orderSource + "_" + jeopardyMnemonic + "_" + jeopardyNamespace, '_');
	}

	/**
	 * The view is read-only but live, so later addOrderTemplateNode calls show through it.
	 */
	public Set<OrderTemplateNode> getOrderTemplateNodes() {
		return Collections.unmodifiableSet(otNodes);
	}

	/**
	 * Null nodes are ignored.
	 */
	public void addOrderTemplateNode(final OrderTemplateNode otNode) {
		if (otNode != null) {
			otNodes.add(otNode);
		}
	}

    /**
     * Results go into the caller's two sets instead of a return value. Each role is looked up
     * first as a workgroup by namespace and name; only if none is found is it looked up as a user
     * by name alone. Roles that match neither are skipped.
     */
    @Override
    public void getNotifyRoles(final Set<Integer> workgroupIds, final Set<String> usernames) {
        final EntityReferenceType[] opNotifyRoles = getOperationalNotifyRoles();
        if(opNotifyRoles == null) {
            return;
        }
        final WorkgroupMgr wgMgr = MetaDataManager.getMetaData().getWorkgroupManager();
        final UserInfoMgr userMgr = MetaDataManager.getMetaData().getUserInfoManager();
        for(EntityReferenceType role : opNotifyRoles) {
            final String name = role.getName();
            final String roleNamespace = role.getNamespace();
            // a role is resolved as a workgroup first, otherwise as a user
            final Workgroup workgroup = wgMgr.getWorkgroup(roleNamespace, name);
            if(workgroup != null){
                // The long workgroup ID is narrowed to int, so IDs above Integer.MAX_VALUE would
                // wrap.
                workgroupIds.add((int) workgroup.getID());
            }else {
                final UserInfo user = userMgr.getUserInfo(name);
                if(user != null) {
                    usernames.add(user.getName());
                }
            }
        }
    }
}
