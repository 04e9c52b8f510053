package oracle.communications.ordermanagement.entity.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.oracle.xmlns.communications.ordermanagement.model.CommercialEntityDefinitionType;

import oracle.communications.ordermanagement.entity.EntityType;
import oracle.communications.ordermanagement.entity.exception.InvalidEntityTypeException;
import oracle.communications.ordermanagement.entity.model.CommercialEntityModelFactory;

import org.junit.Test;

/**
 * The commercial entity model that the entity persistence provider reads (its default factory):
 * the model shipped on the class path defines each entity type as an order type, with its order
 * domain; a type it does not know is reported with the entity manager's message.
 */
public class CommercialEntityModelFactoryImplTest {

  /**
   * A null argument gives the default factory, whose model is shipped on the class path.
   */
  private final CommercialEntityModelFactory factory = CommercialEntityModelFactoryImpl.newInstance(null);

  @Test
  public void modelDefinesEachEntityTypeAsAnOrderTypeWithItsDomain() throws Exception {
    for (EntityType type : EntityType.values()) {
      // Type lookup ignores case: lowercase names and "Account" are both found.
      assertNotNull(type.name(), factory.getEntityDefinition(type.name().toLowerCase()));
    }
    CommercialEntityDefinitionType account = factory.getEntityDefinition("Account");
    assertEquals("CommercialEntities", account.getSpecification().getCartridge());
    assertEquals("Account", account.getSpecification().getType());
    assertEquals(account.getId().longValue(), factory.getEntityTypeId("Account"));
    // An unknown type gives id 0 here, while getEntityDefinition throws.
    assertEquals(0, factory.getEntityTypeId("ExampleOrder"));
  }

  @Test
  public void unknownEntityTypeIsReportedWithItsMessage() throws Exception {
    try {
      factory.getEntityDefinition("vehicle");
      fail();
    } catch (InvalidEntityTypeException e) {
      // The message shows the requested type in upper case.
      assertEquals("Invalid entity type: VEHICLE", e.getMessage());
    }
  }
}
