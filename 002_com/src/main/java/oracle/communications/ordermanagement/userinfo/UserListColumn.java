/*
 * Describes one list column for a user: its mnemonic path, class, type id, position, width, sort
 * settings and owning cartridge. Equals and hashCode rest on user name, path, class name, type id
 * and cartridge id; position, width, sort settings, mnemonic and the cartridge object play no
 * part. The cartridge is given only as an id at construction and attached later through
 * setCartridge.
 */
package oracle.communications.ordermanagement.userinfo;

import java.io.Serializable;

import oracle.communications.ordermanagement.metadata.CartridgeDef;

public class UserListColumn implements Serializable {
   
   private static final long serialVersionUID = 2384031247760501001L;
   private String userName = null;
   private String className = null;
   private final long id;
   private final long position;
   private String width;
   
   private String path = null;
   private String sortType = null;

   private Mnemonic mnemonic = null;
   private boolean sortable;
   
   private final long cartridgeId;
   private CartridgeDef cartridge;

   private int sortIndex = 0;

   public UserListColumn(String userName, String theClass, long id, long pos, String path, String sortType, int sortIndex, Mnemonic mnemonic, long cartridgeId, String width)
   {
      this.userName = userName;
      this.className = theClass;
      this.id = id;
      this.position = pos;
      this.width=width;
      
      this.path = path;
      this.sortType = sortType;
      this.sortIndex = sortIndex;
      // A column is sortable exactly when a sort type was supplied; sortIndex is stored either
      // way.
      if(sortType == null){
        this.sortable = false;
      }
      else{
        this.sortable = true;
      }
      this.mnemonic = mnemonic;
      // Only the id is stored; getCartridge returns null and getNamespace returns "-1" until
      // setCartridge is called.
      this.cartridgeId = cartridgeId;
   }

   public String getUserName()
   {
      return userName;
   }

   public Mnemonic getMnemonic()
   {
      return mnemonic;
   }

   public String getMnemonicPath()
   {
      return path;
   }

   public String getSortType()
   {
      return sortType;
   }

   public int getSortIndex()
   {
      return sortIndex;
   }

   public String getClassName()
   {
      return className;
   }

   public long getTypeId()
   {
      return id;
   }
   
   public long getPosition()
   {
      return position;
   }
   
   public boolean isSortable(){
      return sortable;
   }
   
   
   public boolean equals(Object compare)
   {
     if (!(compare instanceof UserListColumn))
     {
       return false;
     }
     UserListColumn compareColumn = (UserListColumn) compare;
     // User name is compared ignoring case, the other strings exactly. The argument's user name,
     // path and class name must be non-null, or this throws NullPointerException.
     if(  compareColumn.getUserName().equalsIgnoreCase(this.getUserName())
        && compareColumn.getMnemonicPath().equals(this.getMnemonicPath())
        && compareColumn.getClassName().equals(this.getClassName())
        && compareColumn.getTypeId() == this.getTypeId()
        && compareColumn.getCartridgeID() == this.getCartridgeID())
     {
       return true;
     }
     return false;
   }
   
   public int hashCode()
   {
     int result = 17;
     
     // All three string fields must be non-null here; each step multiplies the running result by
     // 37 and adds the next field's hash.
     result = 37 * result + this.getUserName().hashCode();
     result = 37 * result + this.getMnemonicPath().hashCode();
     result = 37 * result + this.getClassName().hashCode();
     // The long ids are cast to int, keeping only their low 32 bits, so ids that differ only above
     // bit 31 hash alike.
     result = 37 * result + (int) this.getTypeId();
     result = 37 * result + (int) this.getCartridgeID();
     
     return result;
   }


   /*
    * @return The cartridge ID of the entity that this field belongs to.
    */
   public long getCartridgeID()
   {
      return cartridgeId;
   }

   public void setCartridge(CartridgeDef c)
   {
      cartridge = c;
   }

   /*
    * @return The namespace of the cartridge that this column represents, or "-1" if no cartridge is set
    */
   public String getNamespace()
   {
      if (cartridge != null)
         return cartridge.getMnemonic();
      else
         return "-1";
   }

   /*
    * @return The cartridge of the entity that this column represents.
    */
   public CartridgeDef getCartridge()
   {
      return cartridge;
   }
   
   public String getWidth()
   {
      return width;
   }
   
}
