package oracle.communications.ordermanagement.metadata;

import java.util.Collection;

/**
 * Provides definition of an container entity path as a concatenation of mnemonics
 * 
 * 
 */
public interface MnemonicPathDef {

  /**
   * Get this path definition's last mnemonic.
   * @return the mnemonic
   */
  public String getMnemonic();

  /**
   * Gets the root mnemonic of the this path definition.
   * @return root mnemonic
   */
  public String getRootMnemonic();
  
  /**
   * Gets the path id.
   * @return the path id
   */
  public Long getPathId();

  /**
   * Gets the path definition to the mnemonic.
   * @return the path definition to the mnemonic
   */
  public MnemonicPathDef getPathToMnemonic();

  /**
   * Prepends passed mnemonic
   * @param mnemonic
   * @return MnemonicPathDef
   */
  public MnemonicPathDef prepend(String mnemonic);

  /**
   * Prepends passed Path mnemonics
   * @param path
   * @return MnemonicPathDef
   */
  public MnemonicPathDef prepend(MnemonicPathDef path);

  /**
   * Appens passed mnemonic
   * @param mnemonic
   * @return MnemonicPathDef
   */
  public MnemonicPathDef append(String mnemonic);

  /**
   * Appens passed Path mnemonics
   * @param path
   * @return MnemonicPathDef
   */
  public MnemonicPathDef append(MnemonicPathDef path);
  
  /**
   * A helper method that splits this MnemonicPathDef into parts
   * delimited by a period '.'.
   * 
   * @return an array of parts based on the delimiter
   */
  public String [] split();
  
  /**
   * A helper method that checks if a given {@link MnemonicPathDef} is either same or a subset of this 
   * path using the path id. For Ex, an abstract mnemonic path "enterprisecontact.address" is a subset
   * of "interfacecontact.address", "sitecontact.address" and "contact.address" path. Hence this
   * returns true for "interfacecontact.address" and "sitecontact.address".
   * 
   * @param other
   * @param pathId
   * @return true if same or subset
   */
  public boolean equalOrSubsetOf(final MnemonicPathDef other, final long pathId);
  
  /**
   * Provides concrete mnemonicpaths that extend the current path. For ex, if current abstract path is partner.address,
   * then extension may  include interfacepartner.address and sitepartner.address.
   * @param pathId
   * @return a collection of extensions.
   */
  public Collection<MnemonicPathDef> getConcretePaths(final long pathId);

  /**
   * Returns true if the current path is extendable or abstract.
   * @param pathId
   * @return 
   */
  public boolean isAbstractPath(final long pathId);
  
}
