package oracle.communications.ordermanagement.model.notification;

import java.util.Date;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.CartridgeIDOnlyProviderMetaDataAccessor;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.MnemonicEntitySupport;
import oracle.communications.ordermanagement.model.NameSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Defines a notification supported by this cartridge's metadata.
 */
public class NotificationDefinition extends MnemonicEntitySupport {
	/** serialVersionUID */
	private static final long serialVersionUID = -9144791906344302624L;

	/** Notification status */
	public enum Status {
		ENABLED, DISABLED
	};

	/** Notification type */
	public enum Type {
		DATA, PROCESS, POLL, ORDER_JEOPARDY, OP_ORDER_JEOPARDY, ORCH_COMP_ERROR
	};

	/** Rule ID */
	private long ruleId;

	/** Priority */
	private long priority;

	/** Interval */
	private String interval;

	/** Author */
	private String author;

	/** Last start time */
	private Date lastStart;

	/** Last finish time */
	private Date lastFinish;

	/** Next start time */
	private Date nextStart;

	/** Status */
	private String status = Status.ENABLED.name();

	/** Loop text */
	private String loopText;

	/** Loop source */
	private String loopSource;

	/** Type */
	private String type;

	/** Workgroup view ID */
	private Long wkgpViewId;

	/** Notification dispatch type */
	private int dispatchType = 1;

	/** Notification pooler ID */
	private long poolerId = -1;

	/** Whether the notification should be emailed. */
	private boolean email;

	/** The instance count of the notification. */
	private long count;

	/** Cached hash code. Transient as it is not serialised. */
	private transient int hashCode;

	/**
	 * Create a notification definition.
	 * 
	 * @param id
	 *            The notification definition ID.
	 * @param mnemonic
	 *            The notification mnemonic.
	 * @param description
	 *            The notification description.
	 * @param cartridgeMetaDataAccessor
	 *            The cartridge metadata accessor.
	 */
    public NotificationDefinition(final long id, final String mnemonic, final String description,
            final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor) {
        super(id, mnemonic, description, cartridgeMetaDataAccessor);
        
        // The overridden checkIDIsValid in this class does nothing, so the superclass version is
        // called directly to enforce the ID check for this constructor only.
        super.checkIDIsValid(id);    //mnemonic validation is specific to notification definition
        validateMnemonic(mnemonic);
        validateDescription(description);

        // Resolves the cartridge through the accessor and rejects any negative cartridge ID.
        if (cartridgeMetaDataAccessor.resolve().getID() < 0) {
            throw new IllegalArgumentException("Cartridge ID " + super.getCartridgeID() + " is invalid.");
        }
    }


    /**
     * Builds a definition with ID -1, which is possible only because checkIDIsValid accepts any
     * ID; only the mnemonic and description are checked.
     */
    public NotificationDefinition(Long cartridgeId, String mnemonic, String description) {
        super(-1, mnemonic, description, new CartridgeIDOnlyProviderMetaDataAccessor(cartridgeId));
        validateMnemonic(mnemonic);
        validateDescription(description);
    }


    /**
	 * Create a notification definition.
	 * 
	 * @param id
	 *            The notification definition ID.
	 * @param mnemonic
	 *            The notification mnemonic.
	 * @param description
	 *            The notification description.
	 * @param ruleId
	 *            The rule ID of this rule.
	 * @param priority
	 *            The priority of this rule.
	 * @param interval
	 *            The interval of this rule.
	 * @param author
	 *            The author of this rule.
	 * @param lastStart
	 *            The last start date of this rule.
	 * @param lastFinish
	 *            The last finish date of this rule.
	 * @param nextStart
	 *            The next start date of this rule.
	 * @param status
	 *            The status of this rule.
	 * @param loopText
	 *            The loop text of this rule.
	 * @param loopSource
	 *            The loop source of this rule.
	 * @param type
	 *            The type of this rule.
	 * @param cartridgeMetaDataAccessor
	 *            The cartridge metadata accessor.
     *
     */
    public NotificationDefinition(final long id, final String mnemonic, final String description,
            final long ruleId, final long priority, final String interval, final String author, final Date lastStart,
            final Date lastFinish, final Date nextStart, final String status, final String loopText,
            final String loopSource, final String type,
            final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor) {
        // Unlike the short constructor, this one checks neither the mnemonic nor the description,
        // and status and type are stored as given.
        super(id, mnemonic, description, cartridgeMetaDataAccessor);
        this.ruleId = ruleId;
        this.priority = priority;
        this.interval = interval;
        this.author = author;
        this.lastStart = lastStart;
        this.lastFinish = lastFinish;
        this.nextStart = nextStart;
        this.status = status;
        this.loopText = loopText;
        this.loopSource = loopSource;
        this.type = type;
    }

    /**
     * Create a notification definition.
     *
     * @param id
     *            The notification definition ID.
     * @param mnemonic
     *            The notification mnemonic.
     * @param description
     *            The notification description.
     * @param ruleId
     *            The rule ID of this rule.
     * @param priority
     *            The priority of this rule.
     * @param interval
     *            The interval of this rule.
     * @param author
     *            The author of this rule.
     * @param lastStart
     *            The last start date of this rule.
     * @param lastFinish
     *            The last finish date of this rule.
     * @param nextStart
     *            The next start date of this rule.
     * @param status
     *            The status of this rule.
     * @param loopText
     *            The loop text of this rule.
     * @param loopSource
     *            The loop source of this rule.
     * @param type
     *            The type of this rule.
     * @param cartridgeMetaDataAccessor
     *            The cartridge metadata accessor.
     * @param wkgpViewId
     *            The workgroup view ID.
     *
     */
    public NotificationDefinition(final long id, final String mnemonic, final String description, final long ruleId,
            final long priority, final String interval, final String author, final Date lastStart,
            final Date lastFinish, final Date nextStart, final String status, final String loopText,
            final String loopSource, final String type,
            final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor, final long wkgpViewId) {
        this(id, mnemonic, description, ruleId, priority, interval, author, lastStart, lastFinish, nextStart, status,
                loopText, loopSource, type, cartridgeMetaDataAccessor);
        this.wkgpViewId = wkgpViewId;
    }

    /**
     * Create a notification definition.
     *
     * @param id
     *            The notification definition ID.
     * @param mnemonic
     *            The notification mnemonic.
     * @param description
     *            The notification description.
     * @param ruleId
     *            The rule ID of this rule.
     * @param priority
     *            The priority of this rule.
     * @param interval
     *            The interval of this rule.
     * @param author
     *            The author of this rule.
     * @param lastStart
     *            The last start date of this rule.
     * @param lastFinish
     *            The last finish date of this rule.
     * @param nextStart
     *            The next start date of this rule.
     * @param status
     *            The status of this rule.
     * @param loopText
     *            The loop text of this rule.
     * @param loopSource
     *            The loop source of this rule.
     * @param type
     *            The type of this rule.
     * @param cartridgeMetaDataAccessor
     *            The cartridge metadata accessor.
     * @param wkgpViewId
     *            The workgroup view ID.
     * @param email
     *            Whether the notification should be emailed.
     *
     */
    public NotificationDefinition(final long id, final String mnemonic, final String description, final long ruleId,
            final long priority, final String interval, final String author, final Date lastStart,
            final Date lastFinish, final Date nextStart, final String status, final String loopText,
            final String loopSource, final String type,
            final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor, final long wkgpViewId,
            final boolean email) {
        this(id, mnemonic, description, ruleId, priority, interval, author, lastStart, lastFinish, nextStart, status,
                loopText, loopSource, type, cartridgeMetaDataAccessor, wkgpViewId);
        this.email = email;
    }

	/**
	 * Accepts any ID; validation is done explicitly where needed.
	 * 
	 * @param id
	 *            the ID to check
	 */
	@Override
    protected void checkIDIsValid(final long id) throws IllegalArgumentException {
	}

	/**
	 * Set the rule ID.
	 * 
	 * @param newRuleId
	 *            The new rule ID.
	 */
    public void setRuleId(final long newRuleId) {
		this.ruleId = newRuleId;
	}

	/**
	 * Get the rule ID.
	 * 
	 * @return The rule ID.
	 */
	public long getRuleId() {
		return this.ruleId;
	}

	/**
	 * Set the priority.
	 * 
	 * @param newPriority
	 *            The new priority.
	 */
    public void setPriority(final long newPriority) {
		this.priority = newPriority;
	}

	/**
	 * Get the priority.
	 * 
	 * @return The priority.
	 */
	public long getPriority() {
		return this.priority;
	}

	/**
	 * Set the interval.
	 * 
	 * @param newInterval
	 *            The new interval.
	 */
    public void setInterval(final String newInterval) {
		this.interval = newInterval;
	}

	/**
	 * Get the interval.
	 * 
	 * @return The interval.
	 */
	public String getInterval() {
		return this.interval;
	}

	/**
	 * Set the author.
	 * 
	 * @param newAuthor
	 *            The new author.
	 */
    public void setAuthor(final String newAuthor) {
		this.author = newAuthor;
	}

	/**
	 * Get the author.
	 * 
	 * @return The author.
	 */
	public String getAuthor() {
		return this.author;
	}

	/**
	 * Set the last start date.
	 * 
	 * @param newLastStart
	 *            The new last start date.
	 */
    public void setLastStart(final Date newLastStart) {
		this.lastStart = newLastStart;
	}

	/**
	 * Get the last start date.
	 * 
	 * @return The last start date.
	 */
	public Date getLastStart() {
		return this.lastStart;
	}

	/**
	 * Set the last finish date.
	 * 
	 * @param newLastFinish
	 *            The new last finish date.
	 */
    public void setLastFinish(final Date newLastFinish) {
		this.lastFinish = newLastFinish;
	}

	/**
	 * Get the last finish date.
	 * 
	 * @return The last finish date.
	 */
	public Date getLastFinish() {
		return this.lastFinish;
	}

	/**
	 * Set the next start date.
	 * 
	 * @param newNextStart
	 *            The new next start date.
	 */
    public void setNextStart(final Date newNextStart) {
		this.nextStart = newNextStart;
	}

	/**
	 * Get the next start date.
	 * 
	 * @return The next start date.
	 */
	public Date getNextStart() {
		return this.nextStart;
	}

	/**
	 * Set the status.
	 * 
	 * @param status
	 *            The new status.
	 * @throws NullPointerException
	 *             if <code>status == null</code>
	 * @see #getStatus()
	 */
    public void setStatus(final Status status) {
		Validate.notNull(status, "Status is null.");
		this.status = status.name();
	}

	/**
	 * Set the status.
	 * 
	 * @param newStatus
	 *            The new status. The status should be the name of one of the
	 *            NotificationDefinition.Status values.
	 * @deprecated use {@link #setStatus(Status)}.
	 */
	@Deprecated
    public void setStatus(final String newStatus) {
		// No check is made, so a value outside Status makes isEnabled return false.
		this.status = newStatus;
	}

	/**
	 * Get the status.
	 * 
	 * @return The status.
	 */
	public String getStatus() {
		return this.status;
	}

	/**
	 * Tests the status.
	 * 
	 * @param status
	 *            The status to compare against.
	 * @return <code>true</code> if the status is equal to
	 *         <code>status.name()</code>, <code>false</code> if not, and
	 *         <code>false</code> if <code>status == null</code>.
	 */
    public boolean isStatus(final Status status) {
		if (status == null) {
			return false;
		}
        final String statusName = status.name();
		// Compares with the string name, so a null or unknown stored status gives false.
		return statusName.equals(this.status);
	}

	/**
	 * Tests if the status is "enabled".
	 * 
	 * @return <code>true</code> if the status is "enabled", and
	 *         <code>false</code> for any other status.
	 */
	public boolean isEnabled() {
		return isStatus(Status.ENABLED);
	}

	/**
	 * Set the loop text.
	 * 
	 * @param newLoopText
	 *            The new loop text.
	 */
    public void setLoopText(final String newLoopText) {
		this.loopText = newLoopText;
	}

	/**
	 * Get the loop text.
	 * 
	 * @return The loop text.
	 */
	public String getLoopText() {
		return this.loopText;
	}

	/**
	 * Set the loop source.
	 * 
	 * @param newLoopSource
	 *            The new loop source.
	 */
    public void setLoopSource(final String newLoopSource) {
		this.loopSource = newLoopSource;
	}

	/**
	 * Get the loop source.
	 * 
	 * @return The loop source.
	 */
	public String getLoopSource() {
		return this.loopSource;
	}

	/**
	 * Set the type.
	 * 
	 * @param type
	 *            The new type.
	 * @throws NullPointerException
	 *             if <code>type == null</code>
	 * @see #getType()
	 */
    public void setType(final Type type) {
		Validate.notNull(type, "Type is null.");
		this.type = type.name();
	}

	/**
	 * Set the type.
	 * 
	 * @param newType
	 *            the new type string. The type should be the name of one of the
	 *            NotificationDefinition.Type values.
	 * @deprecated - use {@linkplain #setType(Type)}.
	 */
	@Deprecated
    public void setType(final String newType) {
		// No check is made, so isType returns false for a value outside Type.
		this.type = newType;
	}

	/**
	 * Get the type.
	 * 
	 * @return The type.
	 */
	public String getType() {
		return this.type;
	}

	 /**
     * Tests the type.
     * 
     * @param type
     *            The type to compare against.
     * @return <code>true</code> if the type is equal to <code>type.name()</code>, <code>false</code> if not, and
     *         <code>false</code> if <code>type == null</code>.
     */
    public boolean isType(final Type type) {
            if (type == null) {
                    return false;
            }
            final String typeName = type.name();
            return typeName.equals(this.type);
    }

    /**
	 * Set the dispatch type for this notification
	 * 
	 * @param newDispatchType
	 *            The new dispatch type.
	 */
    public void setDispatchType(final int newDispatchType) {
		this.dispatchType = newDispatchType;
	}

	/**
	 * Get the dispatch type for this notification
	 * 
	 * @return the dispatch type
	 */
	public int getDispatchType() {
		return this.dispatchType;
	}

	/**
	 * Set the pooler ID for this notification
	 * 
	 * @param poolerId
	 *            The pooler ID.
	 */
    public void setPoolerId(final long poolerId) {
		this.poolerId = poolerId;
	}

	/**
	 * Get the pooler ID for this notification.
	 * 
	 * @return The pooler Id.
	 */
	public long getPoolerId() {
		return this.poolerId;
	}

    /**
     * Set whether the notification should be emailed.
     *
     * @param email
     *            Whether the notification should be emailed.
     */
    public void setEmail(final boolean email) {
        this.email = email;
    }

    /**
     * Tests if the notification should be emailed.
     *
     * @return <code>true</code> if the notification should be emailed and <code>false</code> otherwise.
     */
    public boolean isEmail() {
        return email;
    }

	/**
	 * Set the workgroup view ID.
	 * 
	 * @param newWorkgroupViewId
	 *            The new workgroup view ID.
	 */
    public void setWorkgroupViewID(final long newWorkgroupViewId) {
		this.wkgpViewId = newWorkgroupViewId;
	}

    /**
     * Get the workgroup view ID.
     *
     * @return The workgroup view ID or <code>null</code> if it is not set.
     */
    public Long getWorkgroupViewId() {
        return wkgpViewId;
    }

    /**
     * Get the workgroup view ID.
     *
     * @return The workgroup view ID or <code>0</code> if it is not set.
     * @deprecated use {@link #getWorkgroupViewId()}
	 */
	@Deprecated
	public long getWorkgroupViewID() {
        // Maps an unset ID to 0, so 0 cannot be told apart from a real ID of 0.
        return wkgpViewId != null ? wkgpViewId.longValue() : 0;
	}

	/**
	 * Set the instance count.
	 * 
	 * @param newCount
	 *            The new count. This must be &gt;= 0.
	 * @throws IllegalArgumentException
	 *             if <code>newCount &lt; 0</code>
	 */
    public void setCount(final long newCount) {
		// Negative counts are rejected with an IllegalArgumentException.
		Validate.isTrue(newCount >= 0, "Instance count is < 0.");
		this.count = newCount;
	}

    /**
     * Validates the name syntax.
     * 
     * @param mnemonic
     *            The mnemonic.
     * @see NameSupport
     */
    private static void validateMnemonic(final String mnemonic) {

        new NameSupport().validateName(mnemonic);
    }

    /**
     * Validates the description syntax.
     *
     * @param description
     *            The description. This must not be blank (according to <code>StringUtils.isBlank()</code>)
     *
     * @throws IllegalArgumentException
     *             If <code>description == null</code> or <code>description</code> is blank
     */
    private static void validateDescription(final String description) {
        if (StringUtils.isBlank(description)) {
            throw new IllegalArgumentException("Description is null or empty.");
        }
    }

	/**
	 * Get the instance count.
	 * 
	 * @return The number of order instances that match the notification rule.
	 */
	public long getCount() {
		return this.count;
	}

	// Object
	// /////////////////////////////////////////////////////////////////////////
	@Override
    public String toString() {
        return new ToStringBuilder(this).append("ID", getID())
                                        .append("mnemonic", getMnemonic())
                                        .append("description", getDescription())
                                        .append("cartridge ID", getCartridgeID())
                                        .append("type", getType())
                                        .append("enabled", isEnabled())
                                        .append("rule ID", getRuleId())
                                        .append("priority", getPriority())
                                        .append("interval", getInterval())
                                        .append("author", getAuthor())
                                        .append("email", isEmail())
			                            .append("last start", getLastStart())
			                            .append("last finish", getLastFinish())
			                            .append("next start", getNextStart())
			                            .append("workgroup view ID", getWorkgroupViewId())
			                            .append("loop text", getLoopText())
			                            .append("loop source", getLoopSource())
			                            .toString();
	}

	/**
	 * Get a hash code based on the ID.
	 */
	@Override
    public int hashCode() {
        // Computed lazily from the ID only. A hash that really is 0 is recomputed on every call,
        // and the cached value is not updated if the ID changes later.
        if (hashCode == 0) {
            final int h = new HashCodeBuilder().append(getID()).toHashCode();
            hashCode = h;
        }
		return hashCode;
	}
}
