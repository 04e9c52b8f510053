// Stand-in for the cartridge-management web-service SDK's cartridge key: names a cartridge version
// and the deployment session working on it.
package oracle.communications.sce.cartridgemanagement.ws.sdk;

import java.io.Serializable;

public class CartridgeKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private String cartridgeName;

  private String cartridgeType;

  private String versionId;

  private String sessionId;

  public String getCartridgeName() {
    return cartridgeName;
  }

  public void setCartridgeName(String cartridgeName) {
    this.cartridgeName = cartridgeName;
  }

  public String getCartridgeType() {
    return cartridgeType;
  }

  public void setCartridgeType(String cartridgeType) {
    this.cartridgeType = cartridgeType;
  }

  public String getVersionId() {
    return versionId;
  }

  public void setVersionId(String versionId) {
    this.versionId = versionId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }
}
