/*
 * Callback that XmlCatalogEntityProvider invokes after rebuilding its catalog URI index.
 */
package com.brivanex.oms.model.base;

public interface XmlCatalogEntityListener {
	public void onLoaded();
}
