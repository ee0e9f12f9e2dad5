/*
 * Lets a provider post-process loaded data, persist it offline and list its entries.
 */
package app.client;

import java.util.List;

public interface DataProvider<T> {

  public void afterCare();

  public void saveOffline();

  public List<T> getEntries();
}
