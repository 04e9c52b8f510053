// Stand-in for the application server's deployment options: the name the application is deployed
// under and the stage modes for the application and its plan, handed to
// WebLogicDeploymentManager.distribute.
package weblogic.deploy.api.spi;

public class DeploymentOptions {

  private String name;

  private String stageMode;

  private String planStageMode;

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The stage mode and plan stage mode are stored but never read, so they have no effect in this
   * stub.
   */
  public void setStageMode(String stageMode) {
    this.stageMode = stageMode;
  }

  public void setPlanStageMode(String planStageMode) {
    this.planStageMode = planStageMode;
  }
}
