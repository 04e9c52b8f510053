// Stand-in for the product's database package om_const_pkg (PL/SQL, which can't be had): the
// constants that the program's PL/SQL blocks name.
package omsdb;

/**
 * om_const_pkg: constants. Those that plain SQL names are constants of the embedded database
 * (see OmsPackages).
 */
public final class OmConstPkg {

  /** om_const_pkg.v_notif_dispatch_event: a notification that is dispatched as an event. */
  public static final String V_NOTIF_DISPATCH_EVENT = "EVENT";

  private OmConstPkg() {
  }
}
