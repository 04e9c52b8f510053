// Stand-in for the cartridge-management platform's cartridge manifest attributes: the main
// attributes of a cartridge archive's META-INF/MANIFEST.MF that the project reads. The copyright
// and licence attributes name files inside the archive.
package oracle.communications.platform.cartridgemanagement.common;

public enum ManifestAttributeType {

  BUNDLE_COPYRIGHT("Bundle-Copyright"),

  BUNDLE_LICENSE("Bundle-License"),

  BUNDLE_REQUIRED_TARGET_VERSION("Bundle-RequiredTargetVersion"),

  BUNDLE_VENDOR("Bundle-Vendor");

  private final String attributeType;

  ManifestAttributeType(String attributeType) {
    this.attributeType = attributeType;
  }

  /** The attribute name as written in the manifest. */
  public String getAttributeType() {
    return attributeType;
  }
}
