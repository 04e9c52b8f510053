/*
 * Asset entry for the hierarchy tree, adding root, promotion and network ids and an offer name to
 * the id, parent id and child ids held by the base class.
 */
package oracle.communications.ordermanagement.entity.asset;

import oracle.communications.ordermanagement.entity.util.EntityNode;

public class AssetNode extends EntityNode {
    private long rootId;

    private long promotionId;

    private long networkId;

    private String offerName;

    /**
     * The three ids start at -1 to mean unset, the same value AssetUtil's id readers return when
     * the reference element is absent; offerName stays null.
     */
    public AssetNode(long id) {
        super(id);
        rootId = -1L;
        promotionId = -1L;
        networkId = -1L;
    }

    /**
     * The parent id is set through the inherited setter because the base class holds it.
     */
    public AssetNode(long id, long parentId, long rootId, long promotionId, long networkId, String offerName) {
        super(id);
        setParentId(parentId);
        this.rootId = rootId;
        this.promotionId = promotionId;
        this.networkId = networkId;
        this.offerName = offerName;
    }

    public long getRootId() {
        return rootId;
    }

    public void setRootId(long rootId) {
        this.rootId = rootId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public long getNetworkId() {
        return networkId;
    }

    public void setNetworkId(long networkId) {
        this.networkId = networkId;
    }

    public String getOfferName() {
        return offerName;
    }

    public void setOfferName(String offerName) {
        this.offerName = offerName;
    }

    /**
     * An unset offerName is printed as the text null.
     */
    @Override
    public String toString() {
        return String.format(
            "id=%d; parentId=%d; rootId=%d; promotionId=%d; networkId=%d; offerName=%s, children=[%s]",
            getId(), getParentId(), getRootId(), getPromotionId(), getNetworkId(), getOfferName(), getChildren());
    }
}
