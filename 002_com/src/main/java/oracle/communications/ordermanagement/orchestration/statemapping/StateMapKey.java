/*
 * Identifies one level of a state-map tree path by name and namespace, and supplies the fallback
 * key to try when no child matches. Keys come from XmlBeans references or plain strings. Equality
 * and hashing use only name and namespace, so keys built from different sources can equal each
 * other or ALL_KEY. getAlternateKey computes the fallback once per instance and caches it, forming
 * a chain such as spec, parent spec, ALL_KEY, then null.
 */
package oracle.communications.ordermanagement.orchestration.statemapping;

import com.oracle.xmlns.communications.ordermanagement.model.EntityReferenceType;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentModeRef;
import com.oracle.xmlns.communications.ordermanagement.model.FulfillmentStateRef;
import com.oracle.xmlns.communications.ordermanagement.model.LocalEntityRefType;
import com.oracle.xmlns.communications.ordermanagement.model.OrderComponentSpecRef;
import com.oracle.xmlns.communications.ordermanagement.model.ProductSpecRef;

import oracle.communications.ordermanagement.orchestration.composition.FulfillmentState;
import oracle.communications.ordermanagement.orchestration.generation.Model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.xmlbeans.XmlObject;

public class StateMapKey  {

	private final String name;

	private final String namespace;

	/**
	 * Kept only to choose the alternate key; it is null for keys built from strings.
	 */
	private XmlObject xmlObject;

	private StateMapKey alternateKey;

	/**
	 * Set after the first computation, so a null alternate is cached as well and the model is not
	 * queried again.
	 */
	private boolean alternateKeyCreated = false;

	public static final StateMapKey ALL_KEY = new StateMapKey("*", null);

	/**
	 * A null object yields the wildcard key, which equals ALL_KEY. LocalEntityRefType is tested
	 * before EntityReferenceType, so a local reference uses its string value and no namespace; any
	 * other type throws.
	 */
	public StateMapKey(XmlObject xmlObject) {

		this.xmlObject = xmlObject;


		if (xmlObject == null) {
			name = "*";
			namespace = null;
		} else if (xmlObject instanceof LocalEntityRefType) {
			name =  ((LocalEntityRefType) xmlObject).getStringValue();
			namespace = null;
		} else if (xmlObject instanceof EntityReferenceType) {

			name = ((EntityReferenceType)xmlObject).getName();
			namespace =  ((EntityReferenceType)xmlObject).getNamespace();
		} else {

			throw new IllegalArgumentException("An instance of org.apache.xmlbeans.XmlObject expected.");
		}
	}

	public StateMapKey(String name) {

		this.name = name;
		this.namespace = null;
	}

	public StateMapKey(String name, String namespace) {

		this.name = name;
		this.namespace = namespace;
	}

	public StateMapKey getAlternateKey(Model model){

		if(!alternateKeyCreated){

			createAlternateKey(model);
		}
		return alternateKey;
	}

	/**
	 * Specs and fulfillment states fall back to their model parent, or to ALL_KEY at the top. A
	 * fulfillment mode goes straight to ALL_KEY, other reference types get null, string-built keys
	 * get ALL_KEY, and ALL_KEY itself gets null.
	 */
	private void createAlternateKey(final Model model){

		if(xmlObject != null){

			if(xmlObject instanceof OrderComponentSpecRef){

				alternateKey = getParentOrderComponentSpecKey(model);

			}else if(xmlObject instanceof ProductSpecRef){

				alternateKey = getParentProductSpecKey(model);

			}else if(xmlObject instanceof FulfillmentModeRef){

				alternateKey = StateMapKey.ALL_KEY;
			}else if(xmlObject instanceof FulfillmentStateRef){

				alternateKey = getParentFulfilmentStateKey(model);
			}

		}else{

			if(equals(StateMapKey.ALL_KEY)){
				alternateKey = null;
			}else {
				alternateKey = StateMapKey.ALL_KEY;
			}
		}

		alternateKeyCreated = true;
	}

	private StateMapKey getParentProductSpecKey(final Model model){

		ProductSpecRef parentProductSpec = model.getParent(((ProductSpecRef)xmlObject));

		if(parentProductSpec != null)
			return new StateMapKey(parentProductSpec);
		else
			return StateMapKey.ALL_KEY;
	}

	private StateMapKey getParentOrderComponentSpecKey(final Model model){

		OrderComponentSpecRef parentOrderComponent = model.getParent(((OrderComponentSpecRef)xmlObject));

		if(parentOrderComponent != null)
			return new StateMapKey(parentOrderComponent);
		else
			return StateMapKey.ALL_KEY;
	}

	private StateMapKey getParentFulfilmentStateKey(final Model model){

		// Requires the state to exist in the model. A new ref is built for the parent so that its
		// key can in turn resolve its own parent.
		FulfillmentState fulfillmentState = model.getFulfillmentState(name, namespace);
		FulfillmentState parent = fulfillmentState.getParent();

		if(parent != null){

			FulfillmentStateRef parentFulfillmentStateRef = FulfillmentStateRef.Factory.newInstance();
			parentFulfillmentStateRef.setName(parent.getName());
			parentFulfillmentStateRef.setNamespace(parent.getNamespace());

			return new StateMapKey(parentFulfillmentStateRef);
		}else
			return StateMapKey.ALL_KEY;

	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(name).append(namespace).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if(obj instanceof StateMapKey){

			StateMapKey other = (StateMapKey) obj;
			return new EqualsBuilder().append(name, other.name).append(namespace, other.namespace).isEquals();

		}else
			return false;
	}

	@Override
	public String toString() {
		return "StateMapKey[["+name+"]["+namespace+"]]";
	}

	public String pathString() {
		return name + "->";
	}
}
