/*
 * Reads the attribute list cached in DataPreloader and parses it from JSON with Injector. It
 * yields null when nothing is stored or parsing fails.
 */
package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;

import java.lang.reflect.Type;
import java.util.List;

public class AttributeOfflineStore {

	@Inject(targets = "AttributeOffline")
	private Logger logger;
	
	@Inject
	public DataPreloader offlineProvider;
	
	public final List<Attribute> loadAttributes() {
		String json = offlineProvider.attributesJson;
		// A null or whitespace-only value means no cached attributes, so callers get null rather
		// than an empty list.
		if(json == null || json.isBlank())
			return null;
		List<Attribute> offlineAttributes;
		Type listType = new AttributeListType(this).getType();
		try {
			offlineAttributes = new Injector().fromJson(json, listType);
		} catch(Exception e) {
			logger.log("e", e, "Couldn't parse the offline data.");
			return null;
		}
		return offlineAttributes;
	}
	
}
