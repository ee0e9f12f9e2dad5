/*
 * Gson TypeToken subclass capturing List<Profile>, so ProfileOfflineStore can parse the cached
 * profiles JSON into a typed list.
 */
package app.client;

import de.ixvirex.rpdb.shared.models.Profile;

import java.util.List;

import com.google.gson.reflect.TypeToken;

@SuppressWarnings("serial")
final class ProfileListType extends TypeToken<List<Profile>> {
	// the store that requested this type
	final ProfileOfflineStore owner;

	ProfileListType(ProfileOfflineStore owner) {
		super();
		this.owner = owner;
	}
}
