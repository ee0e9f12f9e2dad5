package app.client;

/**
 * Marks the JSON adapters that read and write a model through its own readJson and writeJson.
 */
public interface AdapterFactory {
}
