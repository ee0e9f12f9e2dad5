/*
 * Captures List<Attribute> as a Gson TypeToken subclass, so the attribute JSON can be parsed into
 * a typed list.
 */
package app.client;

import de.ixvirex.rpdb.shared.models.Attribute;

import java.util.List;

import com.google.gson.reflect.TypeToken;

@SuppressWarnings("serial")
final class AttributeListType extends TypeToken<List<Attribute>> {
	// the store that requested this type
	final AttributeOfflineStore owner;

	AttributeListType(AttributeOfflineStore owner) {
		super();
		this.owner = owner;
	}
}
