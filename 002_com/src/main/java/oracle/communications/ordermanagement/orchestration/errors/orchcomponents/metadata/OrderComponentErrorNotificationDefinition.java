/*
 * Creates a notification definition of type ORCH_COMP_ERR that is tied to one order component
 * specification by its name and namespace. The constructor hands the id, mnemonic, description and
 * cartridge accessor to NotificationDefinition and then sets the type.
 */
package oracle.communications.ordermanagement.orchestration.errors.orchcomponents.metadata;

import oracle.communications.ordermanagement.metadata.CartridgeDef;
import oracle.communications.ordermanagement.metadata.IDEntityMetaDataAccessor;
import oracle.communications.ordermanagement.model.notification.NotificationDefinition;

/**
 * Notification definition of type ORCH_COMP_ERROR: raised for errors on the order components of
 * one order component specification, identified by its name and namespace.
 */
public class OrderComponentErrorNotificationDefinition extends NotificationDefinition {

  private static final long serialVersionUID = -3418021776532906185L;

  private final String orderComponentSpecName;

  private final String orderComponentSpecNamespace;

  public OrderComponentErrorNotificationDefinition(final long id, final String mnemonic, final String description,
      final IDEntityMetaDataAccessor<CartridgeDef> cartridgeMetaDataAccessor, final String orderComponentSpecName,
      final String orderComponentSpecNamespace) {
    super(id, mnemonic, description, cartridgeMetaDataAccessor);
    // Java runs super first, so the type can only be set after the base constructor has finished.
    setType(Type.ORCH_COMP_ERROR);
    this.orderComponentSpecName = orderComponentSpecName;
    this.orderComponentSpecNamespace = orderComponentSpecNamespace;
  }
}
