// Stand-in for the cartridge-management web-service SDK's deployment state of a cartridge on its
// target; the project only passes values it was given on to CartridgeDAO.
package oracle.communications.sce.cartridgemanagement.ws.sdk;

public enum TargetDeploymentStateType {
}
