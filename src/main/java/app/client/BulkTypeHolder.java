package app.client;

import app.client.bV;

// Type holder used to parse bulk error responses
final class BulkTypeHolder extends bV {

  final ApiDataProvider provider;

  BulkTypeHolder(ApiDataProvider provider) {
    super();
    this.provider = provider;
  }
}
