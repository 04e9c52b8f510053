// Stand-in for the product's database package om_job_pkg (PL/SQL, which can't be had): the
// members that the program calls, on the embedded database.
package omsdb;

import java.sql.SQLException;

/**
 * om_job_pkg: the database's own jobs (rule and delay task processing), whose state is the
 * setting in OM_JOB_PKG.JOBS (DISABLED 1 when they are disabled, 0 when they run).
 */
public final class OmJobPkg {

  private OmJobPkg() {
  }

  /** om_job_pkg.resume_jobs: the database jobs run again. */
  public static void resumeJobs(Call call) throws SQLException {
    call.update("UPDATE OM_JOB_PKG.JOBS SET DISABLED = 0");
  }

  /** om_job_pkg.jobs_disabled_wrapper: 1 when the database jobs are disabled, else 0. */
  public static Object jobsDisabledWrapper(Call call) throws SQLException {
    return call.value("SELECT DISABLED FROM OM_JOB_PKG.JOBS");
  }
}
