package app.client;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;

import com.google.gson.reflect.TypeToken;

// Type holder used to parse bulk error responses
final class BulkTypeHolder extends TypeToken<BulkResponse<Object>> {

  final ApiDataProvider provider;

  BulkTypeHolder(ApiDataProvider provider) {
    super();
    this.provider = provider;
  }
}
