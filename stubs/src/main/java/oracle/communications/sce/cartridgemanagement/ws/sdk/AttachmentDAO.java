// Stand-in for the cartridge-management web-service SDK's attachment: a cartridge archive sent
// with a request, as a data source and as bytes. The SDK's web-service layer fills it.
package oracle.communications.sce.cartridgemanagement.ws.sdk;

import javax.activation.DataSource;

public class AttachmentDAO {

  private DataSource dataSource;

  private byte[] binaryContent;

  public DataSource getDataSource() {
    return dataSource;
  }

  public byte[] getBinaryContent() {
    return binaryContent;
  }
}
