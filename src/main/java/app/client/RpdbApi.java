package app.client;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;
import de.ixvirex.rpdb.shared.api.response.DeleteFieldsResponse;
import de.ixvirex.rpdb.shared.api.response.SuccessResponse;
import de.ixvirex.rpdb.shared.models.APIKey;
import de.ixvirex.rpdb.shared.models.Attribute;
import de.ixvirex.rpdb.shared.models.Entry;
import de.ixvirex.rpdb.shared.models.Profile;
import de.ixvirex.rpdb.shared.models.ProgramVersion;
import de.ixvirex.rpdb.shared.models.Update;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The rpdb java versions API.
 */
public interface RpdbApi {

	/**
	 * @return A list of all attribute
	 */
	@GET("attribute")
	Call<List<Attribute>> getAttributes(@Query("withIcon") Boolean withIcon);

	/**
	 * Creates a new attribute for the user
	 *
	 * @param name     Name of the attribute
	 * @param noDb     Specifies if the attribute should not be inserted
	 *                 into the database
	 * @param execResponse Attribute will executed on receive
	 * @return Info about inserted attribute
	 */
	@POST("attribute")
	@FormUrlEncoded
	Call<Attribute> createAttribute(
		@Field("name")
			String name,
		@Field("execute_always")
			Boolean execAlways,
		@Field("no_db") Boolean noDb,
		@Field("exec_response") Boolean execResponse
	);

	/**
	 * Deletes an existing attribute
	 *
	 * @param id id of the attribute to delete
	 * @return Success response
	 */
	@DELETE("attribute/{id}")
	Call<SuccessResponse> deleteAttribute(
		@Path("id")
			Long id
	);

	/**
	 * Get an entry by its id
	 *
	 * @param id Id of entry
	 * @return Entry with given id
	 */
	@GET("entry/{id}")
	Call<Entry> getEntry(
		@Path("id")
			Long id
	);

	/**
	 * Get a list of all entires of the current user.
	 *
	 * @param attributeIds Dynamic list of attribute ids. Each parameter starts with an attr_ prefix followed by the attribute id (example: attr_1=1 (selects attribute with id 1))
	 * @return List of all entries of the user
	 */
	@GET("entry")
	Call<List<Entry>> getEntries(
		@QueryMap
			Map<String, Long> attributeIds
	);

	/**
	 * Get a list of all entries of the current user. Supports parameters to filter.
	 *
	 * @param attributeIds     Dynamic list of attribute ids. Each parameter starts with an attr_ prefix followed by the attribute id (example: attr_1=1 (selects attribute with id 1))
	 * @param fields         Dynamic list of field names to search. Each parameter starts with a field_ prefix followed by the field name (example: field_title=Whatherfield_0=* (Used for existence)).
	 * @param freeLogicsFields The above list of fields but with interpreted values
	 * @param earlierThan     Only select entries earlier than this date
	 * @param laterThan      Only select entries later than this date
	 * @param pattern         Only select entries with a matching date pattern. Cutting and matching starts from the beginning
	 * @param date            Uses only dates after today
	 * @param maxEntries      Maximum number of entries to select
	 * @param orderBy         Dynamic order by clauses. A parameter starts with "order_" followed by "dateTime"/"attribute" or a field name and its type (example: order_dateTime=asc asc->ascending desc->descending; order_0=author asc)
	 * @return List of all filtered entries of the user
	 */
	@GET("entry")
	Call<List<Entry>> getEntriesFiltered(
		@QueryMap
			Map<String, Long> attributeIds,
		@QueryMap
			Map<String, String> fields,
		@QueryMap
			Map<String, Object> freeLogicsFields,
		@Query("earlier_than") String earlierThan,
		@Query("later_than") String laterThan,
		@Query("pattern") String pattern,
		@Query("old_dates") Boolean date,
		@Query("max_entries") Integer maxEntries,
		@QueryMap
			Map<String, String> orderBy
	);

	/**
	 * Creates a new entry for the current user.
	 *
	 * @param attribute id of the attribute to add the entry for
	 * @param dateTime  Date part of the entry in the given timezones format
	 * @param offset    The offset to use
	 * @param fullMin   Entry is for the whole minute. The second DateTimeFormats are ignored.
	 * @param format    The format to use
	 * @param overflow  Whether the date + offset overflow should be kept
	 * @param fields      Map of fields to add to the entry
	 * @param execTimeout Execute entry on the server for the given amount of seconds
	 * @return Response of the server
	 */
	@POST("entry")
	@FormUrlEncoded
	Call<ResponseBody> createEntry(
		@Field("attribute")
			Long attribute,
		@Field("date_time")
			String dateTime,
		@Field("offset")
			String offset,
		@Field("full_minutes") Boolean fullMin,
		@Field("offset_pattern") String format,
		@Field("keep_date_on_overflow") Boolean overflow,
		@FieldMap
			Map<String, Object> fields,
		@Field("timeout") Integer execTimeout
	);

	/**
	 * Deletes entries of the current user. Supports several filter parameters.
	 *
	 * @param attributeIds     Dynamic list of attribute ids. Each parameter starts with an attr_ prefix followed by the attribute id (example: attr_1=1 (selects attribute with id 1))
	 * @param fields         Dynamic list of field names to search. Each parameter starts with a field_ prefix followed by the field name (example: field_title=Whatherfield_0=* (Used for existence)).
	 * @param freeLogicsFields The above list of fields but with interpreted values
	 * @param earlierThan     Only select entries earlier than this date
	 * @param laterThan      Only select entries later than this date
	 * @param pattern         Only select entries with a matching date pattern. Cutting and matching starts from the beginning
	 * @param oldDates        Uses only dates after today
	 * @param maxEntries      Maximum number of entries to select
	 * @param orderBy         Dynamic order by clauses. A parameter starts with "order_" followed by "dateTime"/"attribute" or a field name and its type (example: order_dateTime=asc asc->ascending desc->descending; order_0=author asc)
	 * @return List of all deleted entries of the user
	 */
	@DELETE("entry")
	Call<DeleteFieldsResponse> deleteEntries(
		@QueryMap
			Map<String, Long> attributeIds,
		@QueryMap
			Map<String, String> fields,
		@QueryMap
			Map<String, Object> freeLogicsFields,
		@Query("earlier_than") String earlierThan,
		@Query("later_than") String laterThan,
		@Query("pattern") String pattern,
		@Query("old_dates") Boolean oldDates,
		@Query("max_entries") Integer maxEntries,
		@QueryMap
			Map<String, String> orderBy
	);

	/**
	 * Entry to update
	 *
	 * @param id id of the entry
	 * @param attribute id of the attribute
	 * @param dateTime new date of the entry
	 * @param offset offset to create dates
	 * @param fullMin only use full minute datetimes
	 * @param offsetPattern the pattern for the offset
	 * @param keepDateOnOverflow keep the date on overflow
	 * @param fields Map of fields to add to the entry
	 * @return Updated entry
	 */
	@PATCH("entry/{id}")
	@FormUrlEncoded
	Call<Entry> updateEntry(
		@Path("id") Long id,
		@Field("attribute") Long attribute,
		@Field("date_time") String dateTime,
		@Field("offset") String offset,
		@Field("full_minutes") Boolean fullMin,
		@Field("offset_pattern") String offsetPattern,
		@Field("keep_date_on_overflow") Boolean keepDateOnOverflow,
		@FieldMap Map<String, Object> fields
	);


	/**
	 * Update entries (for plugins or programs)
	 *
	 * @param fields Map of update data. Fields are the same as for the update of one entry appended by the entry id:
	 *               <i>f_</i> attribute, <i>f_</i> date_time, <i>f_</i> offset, <i>f_</i> full_minutes,
	 *               <i>f_</i> offset_pattern, <i>f_</i> keep_date_on_overflow, <i>filed name you want to change</i>
	 *               Each field has a name starting with <b>f</b>, following by the entry id. If ommitted, the
	 *               update will affect all entries<br>
	 *               The filter parameters for entries (except for dates) can be added:<br>
	 *               <i>attr_</i> the attribut id<br>
	 *               <i>field_</i> the exact value of the field (iterate from [0..*new*]. Keep in mind that for each field,
	 *               a new number has to be use)
	 * @return Result of all updated entries. Status <i>0</i> means updated and <i>1</i> for error.
	 */
	@PATCH("entry")
	@FormUrlEncoded
	Call<BulkResponse<Entry>> updateEntries(
		@FieldMap Map<String, Object> fields
	);

	/**
	 * Creates an API Key on behalf of the user
	 *
	 * @param alias            alias of the created key
	 * @param os               Name of the plattform
	 * @param os_version       version of the os
	 * @return Created API
	 */
	@POST("api-key")
	@FormUrlEncoded
	Call<APIKey> createApiKey(
		@Field("alias") String alias,
		@Field("os") String os,
		@Field("os_version") String os_version
	);

	/**
	 * Looks up a given api-key for a user
	 *
	 * @param apiKey apiKey to look up
	 * @return found ApiKey. Will be <b>null</b> if not found
	 */
	@FormUrlEncoded
	@HTTP(method = "PROPFIND", path = "api-key", hasBody = true)
	Call<APIKey> lookupApiKey(
		@Field("x-api-key")
			String apiKey
	);

	/**
	 * Deletes an api key
	 *
	 * @param token token of the api-key to delete
	 * @return Success
	 */
	@DELETE("api-key/{token}")
	Call<SuccessResponse> deleteApiKey(
		@Path("token") String token
	);

	/**
	 * Execute the given ids
	 *
	 * @param ids A Map containing the ids. Each keys prefix is <b>apiKey_</b>. This prefix will be stripped from each key.
	 *            The value will be used as id, aka the value is the id.
	 * @return Executed entries. Returns a status for each entry too.
	 */
	@POST("api-key/execution")
	@FormUrlEncoded
	Call<BulkResponse<Long>> executeApiKeys(
		@FieldMap
			Map<String, Long> ids
	);

	/**
	 * Gets the updates starting from the given version
	 *
	 * @param fromVersion the version to start from
	 * @param attributes  only select updates later than this date
	 * @return a response containing all updates
	 */
	@GET("update/{version}")
	Call<Update> getUpdate(
		@Path("version")
			Long fromVersion,
		@Query("later_than")
			String attributes
	);

	/**
	 * @return The version information about the version of the running server
	 */
	@GET("info/version")
	Call<ProgramVersion> getVersion();

	/**
	 * Health check endpoint. Restuns empty response.
	 *
	 * @return Empty response
	 */
	@GET("healthz")
	Call<ResponseBody> checkHealth();

	/**
	 * Gets all profiles
	 *
	 * @return all profiles
	 */
	@GET("profile")
	Call<List<Profile>> getProfiles();
}
