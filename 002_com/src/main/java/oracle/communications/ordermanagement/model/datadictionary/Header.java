/*
 * Read-only, serializable description of a data dictionary field: its mnemonic path, display name,
 * data type, owning cartridge ID and two query-related capability flags.
 */
package oracle.communications.ordermanagement.model.datadictionary;

import com.brivanex.oms.model.datadictionary.DataType;
import com.brivanex.oms.model.datadictionary.MnemonicPath;

import java.io.Serializable;

public interface Header extends Serializable
{
  public MnemonicPath getMnemonicPath();

  public String getDisplayName();

  public DataType getDataType();

  public long getCartridgeID();

  public boolean hasLimitedValueSet();

  public boolean supportMultipleValuesQuery();

}
