// Stand-in for the cartridge-management web-service SDK's name/value property, as sent with a
// cartridge or a deployment request. The SDK's web-service layer fills it.
package oracle.communications.sce.cartridgemanagement.ws.sdk;

import java.io.Serializable;

public class PropertyType implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;

  private String value;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
