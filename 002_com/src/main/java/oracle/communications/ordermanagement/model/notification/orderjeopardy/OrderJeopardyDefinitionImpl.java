/*
 * Represents an order jeopardy definition scoped to an order type and source, layered over a
 * NotificationDefinition that owns its priority, status, description, author and cartridge. The
 * constructor records identity fields and the notification, logging warnings when the deploy
 * cartridge ID or the derived internal mnemonic disagrees with the notification, but it still
 * completes. Rule, workgroup view, priority and status are later filled from XML through
 * setDetails, and overrideDetailsAndPolicy reconciles them, the policy and the notify roles with
 * system runtime data. Every notification-backed getter goes through getNotification, which fails
 * fast when no notification is set. getNotifyRoles turns the stored role references into workgroup
 * IDs or user names for the caller.
 */
package oracle.communications.ordermanagement.model.notification.orderjeopardy;

import com.brivanex.oms.metadatahandler.transformer.TransformerUtil;
import com.brivanex.oms.model.MetaDataManager;
import com.brivanex.oms.model.datadictionary.OrderTemplateNode;
import com.brivanex.oms.model.userinfo.UserInfoMgr;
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
import oracle.communications.ordermanagement.userinfo.UserInfo;
import oracle.communications.ordermanagement.workgroup.Workgroup;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrderJeopardyDefinitionImpl implements OrderJeopardyDefinition, Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Log LOG = LogFactory.getLog(OrderJeopardyDefinitionImpl.class);

    private OrderJeopardyPolicyType policy = null;
    private String mnemonic;

    private String namespace;

    private long orderCartridgeId;

    /**
     * Rule name from the XML condition; stays null until a condition reference is applied, and
     * overrideDetailsAndPolicy treats null as a mismatch.
     */
    private String rule = null;
    private String workgroupView = null;

    private String orderType;
    private String orderSource;

    private NotificationDefinition notification;

    /**
     * Set by the constructor only when the deploy and order cartridge IDs differ, otherwise only
     * by overrideDetailsAndPolicy; while null, getNotifyRoles adds nothing.
     */
    private EntityReferenceType[] operationalNotifyRoles = null;

    /**
     * Order template nodes linked to this definition; null entries are rejected, and the set drops
     * duplicates by their equals.
     */
    private final Set<OrderTemplateNode> otNodes = new HashSet<OrderTemplateNode>();

    OrderJeopardyDefinitionImpl(final NotificationDefinition notif, final String mnemonic, final String namespace,
            final long deployCid, final String orderType, final String orderSource, final long orderCid,
            final EntityReferenceType[] opNotifyRoles) {
        setMnemonic(mnemonic);
        setNamespace(namespace);

        final long deployCartridgeId = deployCid;
        // A mismatch is only logged at warn level; construction is not aborted and the given
        // notification is still stored.
        if ((deployCartridgeId != notif.getCartridgeID()) && LOG.isWarnEnabled()) {
            LOG.warn("Fail to create the OrderJeopardyDefinition due to inconsistent cartridge ID");
        }
        setNotification(notif);
        setOrderType(orderType);
        setOrderSource(orderSource);

        // The expected notification mnemonic is derived from order type, source, mnemonic and
        // namespace and compared case-insensitively, so "A_B" and "a_b" count as matching.
        final String internalMnemonic = getInternalMnemonic(orderType, orderSource, mnemonic, namespace);
        if (!StringUtils.equalsIgnoreCase(internalMnemonic, notif.getMnemonic()) && LOG.isWarnEnabled()) {
            LOG.warn("Fail to create the OrderJeopardyDefinition due to inconsistent notification mnemonic");
        }

        setOrderCartridgeId(orderCid);
        // Operational notify roles are kept only when the definition is deployed from a cartridge
        // other than the order's own cartridge.
        if (deployCid != orderCid) {
            setOperationalNotifyRoles(opNotifyRoles);
        }
    }

    NotificationDefinition getNotification()
    {
        // Commons Lang Validate.notNull throws NullPointerException with this message, so every
        // delegating getter below fails the same way if the notification is missing.
        Validate.notNull(notification, "The notification associated to this Order Jeopardy Definition[" + getMnemonic()
                + "/" + getNamespace() + "] is unexpectedly null", new Object[0]);
        return this.notification;
    }

    private void setNotification(final NotificationDefinition notif)
    {
        this.notification = notif;
    }

    void updateNotification(final NotificationDefinition notif)
    {
        if (notif == null) {
            LOG.warn("Ignore the notification update request as the given notification is null");
        }
        else if (notif.getID() == Long.MAX_VALUE) {
            LOG.warn("Ignore the notification update request as the given notification is invalid for update");
        }
        else {
            this.notification = notif;
        }
    }

    @Override
    public String getRule()
    {
        return this.rule;
    }

    void setRule(final String rule)
    {
        this.rule = rule;
    }

    @Override
    public String getWorkgroupView()
    {
        return this.workgroupView;
    }

    void setWorkgroupView(final String workgroupView)
    {
        this.workgroupView = workgroupView;
    }

    @Override
    public String getOrderType()
    {
        return this.orderType;
    }

    private void setOrderType(final String orderType)
    {
        this.orderType = orderType;
    }

    @Override
    public String getOrderSource()
    {
        return orderSource;
    }

    private void setOrderSource(final String orderSource)
    {
        this.orderSource = orderSource;
    }

    /**
     * Priority is not stored on this object; it is written straight through to the notification.
     */
    private void setPriority(final long p) {
        getNotification().setPriority(p);
    }

    /**
     * Setter of the Order Jeopardy Definition status as <code>ENABLED</code> or <code>DISABLED</code>
     *
     * @param newStatus <code>ENABLED</code> or <code>DISABLED</code>
     */
    void setStatus(final NotificationDefinition.Status newStatus) {
        getNotification().setStatus(newStatus);
    }

    /**
     * Updates the priority, rule, status and workgroup view of the Order Jeopardy Definition from the given
     * XML notification. Does nothing if it is null.
     *
     * @param xmlOrderJeopardy data describing the Order Jeopardy Definition
     */
    void setDetails(final AbstractNotificationType xmlOrderJeopardy)
    {
        if (xmlOrderJeopardy != null) {
            // Status is always set from the enabled flag, but rule and workgroup view change only
            // when their references are present, so a null condition keeps the previous rule.
            setPriority(xmlOrderJeopardy.getPriority());
            final EntityReferenceType rule = xmlOrderJeopardy.getCondition();
            if (rule != null) {
                setRule(rule.getName());
            }
            setStatus(xmlOrderJeopardy.getEnabled() ? NotificationDefinition.Status.ENABLED
                    : NotificationDefinition.Status.DISABLED);
            final EntityReferenceType view = xmlOrderJeopardy.getNotificationView();
            if (view != null) {
                setWorkgroupView(view.getName());
            }
        }
    }

    @Override
    public OrderJeopardyPolicyType getPolicy() {
        return policy;
    }

    void setPolicy(final OrderJeopardyPolicyType policy) {
        this.policy = policy;
        // A null policy forces the status to DISABLED; a non-null policy does not re-enable it.
        if (getPolicy() == null) {
            setStatus(NotificationDefinition.Status.DISABLED);
        }
    }

    EntityReferenceType[] getOperationalNotifyRoles() {
        return operationalNotifyRoles;
    }

    private void setOperationalNotifyRoles(final EntityReferenceType[] notifyRoles) {
        this.operationalNotifyRoles = notifyRoles;
    }

    void overrideDetailsAndPolicy(final OperationalOrderJeopardyType xmlSystemRuntime) {
        // overwrite its notification detail and policy attributes if it does not match with the system runtime ones
        if ( (getPriority() == -1)
                || (getPriority() != xmlSystemRuntime.getPriority())
                || (getRule() == null)
                || ((xmlSystemRuntime.getCondition() != null) && !getRule()
                        .equalsIgnoreCase(xmlSystemRuntime.getCondition().getName()))
                || (getStatus() == null)
                || (isEnabled() != xmlSystemRuntime.getEnabled())
                || (getWorkgroupView() == null)
                || ((xmlSystemRuntime.getNotificationView() != null)
                && !getWorkgroupView().equalsIgnoreCase(xmlSystemRuntime.getNotificationView().getName()))) {

            // Reuses setDetails, so the same rule applies: a runtime condition or view that is
            // null leaves the stored rule or view unchanged.
            setDetails(xmlSystemRuntime);
        }

        // A different policy goes through setPolicy, so a null runtime policy also disables the
        // definition.
        if ((getPolicy() == null) || !getPolicy().equals(xmlSystemRuntime.getPolicy())) {
            setPolicy(xmlSystemRuntime.getPolicy());
        }

        // Array equals compares references, not contents, so any runtime array that is a different
        // instance replaces the stored one.
        if ((getOperationalNotifyRoles() == null)
                || !getOperationalNotifyRoles().equals(xmlSystemRuntime.getNotifyRoleArray())) {
            setOperationalNotifyRoles(xmlSystemRuntime.getNotifyRoleArray());
        }
    }


    @Override
    public String getMnemonic()
    {
        return this.mnemonic;
    }

    private void setMnemonic(final String mnemonic)
    {
        this.mnemonic = mnemonic;
    }

    @Override
    public long getNotificationID()
    {
        return getNotification().getID();
    }

    @Override
    public String getDescription()
    {
        return getNotification().getDescription();
    }

    @Override
    public String getDescription(final Locale locale)
    {
        return getNotification().getDescription(locale);
    }

    @Override
    public long getCartridgeID()
    {
        return getNotification().getCartridgeID();
    }

    @Override
    public CartridgeDef getCartridge()
    {
        return getNotification().getCartridge();
    }

    @Override
    public String getNamespace()
    {
        return this.namespace;
    }

    private void setNamespace(final String namespace)
    {
        this.namespace = namespace;
    }

    @Override
    public long getPriority()
    {
        return getNotification().getPriority();
    }

    @Override
    public String getStatus()
    {
        return getNotification().getStatus();
    }

    @Override
    public boolean isEnabled()
    {
        return getNotification().isEnabled();
    }

    @Override
    public String getAuthor()
    {
        return getNotification().getAuthor();
    }

    @Override
    public String getType()
    {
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

    @Override
    public String getCartridgeNamespace() {
        return getNotification().getNamespace();
    }

    public static String getInternalMnemonic(final String orderType, final String orderSource,
            final String jeopardyMnemonic, final String jeopardyNamespace) {
        // Joins the four parts with underscores before calling replaceSpecialCharactersWith with
        // '_'; for example "Ord", "Src", "J1", "ns" first become "Ord_Src_J1_ns".
        return TransformerUtil.replaceSpecialCharactersWith(orderType + "_" + orderSource + "_" + jeopardyMnemonic + "_"
                + jeopardyNamespace, '_');
    }

    public Set<OrderTemplateNode> getOrderTemplateNodes() {
        // Callers get a read-only view that still reflects nodes added later through
        // addOrderTemplateNode.
        return Collections.unmodifiableSet(otNodes);
    }

    public void addOrderTemplateNode(final OrderTemplateNode otNode) {
        if (otNode != null) {
            this.otNodes.add(otNode);
        }
    }

    @Override
    public void getNotifyRoles(final Set<Integer> workgroupIds, final Set<String> usernames) {
        final EntityReferenceType[] opNotifyRoles = getOperationalNotifyRoles();
        if (opNotifyRoles == null) {
            return;
        }
        final WorkgroupMgr wgMgr = MetaDataManager.getMetaData().getWorkgroupManager();
        final UserInfoMgr userMgr = MetaDataManager.getMetaData().getUserInfoManager();
        for (final EntityReferenceType role : opNotifyRoles) {
            final String name = role.getName();
            final String roleNamespace = role.getNamespace();
            // A role is matched as a workgroup by namespace and name first; only when no workgroup
            // exists is the name tried as a user, ignoring the namespace, and roles matching
            // neither are skipped.
            final Workgroup workgroup = wgMgr.getWorkgroup(roleNamespace, name);
            if (workgroup != null) {
                // The workgroup's long ID is narrowed to int to fit the Integer set.
                workgroupIds.add((int) workgroup.getID());
            } else {
                final UserInfo user = userMgr.getUserInfo(name);
                if (user != null) {
                    usernames.add(user.getName());
                }
            }
        }
    }
}
