// Stand-in for the cartridge-management web-service SDK's deployment command; the project issues
// only deploy.
package oracle.communications.sce.cartridgemanagement.ws.sdk;

public enum DeploymentCommandType {

  deploy
}
