package app.client;

import de.ixvirex.rpdb.shared.models.Attribute;

import java.util.List;

/**
 * Fixes the type argument to List<Attribute> for the JSON read in AttributeOfflineStore.
 */
@SuppressWarnings("serial")
final class AttributeListType extends TypeHolder<List<Attribute>> {
	// the store that requested this type
	final AttributeOfflineStore owner;

	AttributeListType(AttributeOfflineStore owner) {
		super();
		this.owner = owner;
	}
}
