/*
 * Collects cartridge IDs for every namespace that matches a namespace pattern. For each such
 * namespace it takes either the default-version cartridges or those whose version matches one of
 * the given version patterns.
 */
package oracle.communications.ordermanagement.metadata;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.communications.ordermanagement.context.SolutionContext;
import oracle.communications.ordermanagement.util.CommonStringUtil;

import org.apache.commons.lang3.ArrayUtils;

public class CartridgeUtil {

    /**
     * Get set of cartridge IDs matching typically wildcarded namespace mnemonic and versions
     * @param namespaceMnemonic
     * @param versions
     * @param cartridgesByNamespace
     * @return a set of matching cartridge IDs
     */
    public static Set<Long> getCartridgeIds(final String namespaceMnemonic, final String [] versions, final  Map<String, Set<CartridgeDef>> cartridgesByNamespace) {
        Set<Long> ret = new HashSet<Long>();
        for(String ns : cartridgesByNamespace.keySet()) {
            Set<CartridgeDef> set = null;
            // Only keys accepted by CommonStringUtil.matchesWildcards leave set non-null; the
            // check after this skips every other namespace.
            if (CommonStringUtil.matchesWildcards(ns, namespaceMnemonic))
                set = cartridgesByNamespace.get(ns);
            if (set == null)
                continue;
            // ArrayUtils.isEmpty is true for both null and a zero-length array, so either case
            // selects default versions and adds each cartridge's own ID.
            if(ArrayUtils.isEmpty(versions)) {
                for (CartridgeDef item : set) {
                    if (item.isDefaultVersion())
                        ret.add(item.getID());
                }
            }
            else {
                for (CartridgeDef item : set) {
                    for(String version : versions) {
                        String ver = item.getVersion();
                        if(CommonStringUtil.matchesWildcards(ver, version)) {
                            // In this branch the ID is looked up again by namespace and version
                            // through the solution context services provider, and a null answer
                            // adds nothing. The set keeps one copy when two patterns match the
                            // same version.
                            Long cid = SolutionContext.getSolutionContextServicesProvider().getCartridgeId(ns, ver);
                            if(cid != null) {
                            	ret.add(cid);
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }
}
