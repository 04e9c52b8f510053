// Stand-in for the cartridge-management web-service SDK's state of a deployment command; the
// project tests only for a command that is running.
package oracle.communications.sce.cartridgemanagement.ws.sdk;

public enum DeploymentCommandStateType {

  running
}
