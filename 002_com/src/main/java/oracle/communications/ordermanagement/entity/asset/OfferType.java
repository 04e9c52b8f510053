/*
 * Offer kinds, parsed without regard to case and printed in capitalised form.
 */
package oracle.communications.ordermanagement.entity.asset;

import org.apache.commons.lang3.StringUtils;

public enum OfferType {
	PROMOTION,
	BUNDLE,
	SERVICE,
	SIMPLE;

	/**
	 * Null or empty input gives null, as does any unlisted value; matching is on the lowercased
	 * text, so "BUNDLE" and "Bundle" both give BUNDLE.
	 */
	public static OfferType fromString(String offerType) {
		if (StringUtils.isEmpty(offerType)) return null;
		OfferType type = null;
		switch(offerType.toLowerCase()) {
		case "promotion":
			type = PROMOTION;
			break;
		case "bundle":
			type = BUNDLE;
			break;
		case "service":
			type = SERVICE;
			break;
		case "simple":
			type = SIMPLE;
			break;
		default:
			type = null;
		}

		return type;
	}

	/**
	 * Gives "Promotion", "Bundle" and so on, which fromString parses back to the same constant.
	 */
	@Override
	public String toString() {
		return StringUtils.capitalize(name().toLowerCase());
	}
}
