/*
 * Declares a manifest component as a type plus a location inside the PAR. Each Type constant's
 * toString override gives the exact text used for it in manifest.xml. A static table built from
 * those strings lets getType turn text back into a constant, so the toString values act as the
 * format and must stay unique.
 */
package com.brivanex.oms.cartridgemgmt.PAR;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a manifest.xml component.
 *
 */
public interface ManifestComponent
{

	/**
	 * Constants that represent cartridge component types.
	 *
	 */
	public static enum Type
	{
	  /** Entry is a model.xml file. */
	  MODEL {
			@Override
			public String toString()
			{
				return "ModelComponentType";
			}
		},

		/** Entry is an ant plugin.xml file. */
		PLUGIN {
			@Override
			public String toString()
			{
				return "PluginComponentType";
			}
		},

		SYSTEM_CONFIGURATION {
			@Override
			public String toString()
			{
				return "SystemConfiguration";
			}
		},

		USER_WORKGROUP {
			@Override
			public String toString()
			{
				return "UserWorkgroupComponentType";
			}
		},

		RESOURCE {
			@Override
			public String toString()
			{
				return "ResourceType";
			}
		},

		XML_CATALOG {
			@Override
			public String toString()
			{
				return "xmlCatalogType";
			}
		},
		
		REFERENCED_CARTRIDGE {
			@Override
			public String toString()
			{
        return "ReferencedCartridgeType";
			}
		};
		
	  /**
	   * Filled by the static block from toString, so editing a constant's string changes the
	   * manifest text it accepts. A new constant also needs its own put line.
	   */
	  private static final Map<String, Type> TYPE_NAME_MAP = new HashMap<String, Type>();
    static
    {
      TYPE_NAME_MAP.put(MODEL.toString(), MODEL);
      TYPE_NAME_MAP.put(PLUGIN.toString(), PLUGIN);
      TYPE_NAME_MAP.put(SYSTEM_CONFIGURATION.toString(), SYSTEM_CONFIGURATION);
      TYPE_NAME_MAP.put(USER_WORKGROUP.toString(), USER_WORKGROUP);
      TYPE_NAME_MAP.put(RESOURCE.toString(), RESOURCE);
      TYPE_NAME_MAP.put(XML_CATALOG.toString(), XML_CATALOG);
      TYPE_NAME_MAP.put(REFERENCED_CARTRIDGE.toString(), REFERENCED_CARTRIDGE);
    }
	  
    /**
     * Lookup is exact and case-sensitive. "PluginComponentType" gives PLUGIN, while
     * "plugincomponenttype" or null misses the map and throws IllegalArgumentException.
     */
    public static Type getType(final String type) throws IllegalArgumentException
    {
    	final Type result = TYPE_NAME_MAP.get(type);
      if (result == null)
      {
        throw new IllegalArgumentException("'" + type + "' is not a valid Type");
      }
      return result;
    }

	}

	/** Returns the type of this component. */
	Type getType();

	/** Returns the location of this component in the PAR file. */
	String getLocation();

} // ManifestComponent
