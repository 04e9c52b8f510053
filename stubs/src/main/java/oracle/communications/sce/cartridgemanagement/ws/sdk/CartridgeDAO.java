// Stand-in for the cartridge-management web-service SDK's cartridge: its key, build, properties
// and archive, and the deployment command run on it with that command's state and failure. The
// SDK's web-service layer fills it.
package oracle.communications.sce.cartridgemanagement.ws.sdk;

import java.util.Calendar;
import java.util.List;

public class CartridgeDAO {

  private CartridgeKey cartridgeKey;

  private String buildId;

  private Calendar lastUpdateDate;

  private List<PropertyType> cartridgeProperties;

  private AttachmentDAO attachment;

  private DeploymentCommandType deploymentCommand;

  private DeploymentCommandStateType deploymentCommandState;

  private TargetDeploymentStateType targetDeploymentState;

  private Exception deploymentException;

  public CartridgeKey getCartridgeKey() {
    return cartridgeKey;
  }

  public String getBuildId() {
    return buildId;
  }

  public Calendar getLastUpdateDate() {
    return lastUpdateDate;
  }

  public List<PropertyType> getCartridgeProperties() {
    return cartridgeProperties;
  }

  public AttachmentDAO getAttachment() {
    return attachment;
  }

  public void setAttachment(AttachmentDAO attachment) {
    this.attachment = attachment;
  }

  public void setDeploymentCommand(DeploymentCommandType deploymentCommand) {
    this.deploymentCommand = deploymentCommand;
  }

  public DeploymentCommandStateType getDeploymentCommandState() {
    return deploymentCommandState;
  }

  public void setDeploymentCommandState(DeploymentCommandStateType deploymentCommandState) {
    this.deploymentCommandState = deploymentCommandState;
  }

  public void setTargetDeploymentState(TargetDeploymentStateType targetDeploymentState) {
    this.targetDeploymentState = targetDeploymentState;
  }

  public Exception getDeploymentException() {
    return deploymentException;
  }

  public void setDeploymentException(Exception deploymentException) {
    this.deploymentException = deploymentException;
  }
}
