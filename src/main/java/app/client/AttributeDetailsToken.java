package app.client;

import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.UpdateDetails;

import com.google.gson.reflect.TypeToken;

/**
 * Helper to get a serializable {@code UpdateDetails<Attribute>} type
 */
public final class AttributeDetailsToken extends TypeToken<UpdateDetails<Attribute>> {
}
