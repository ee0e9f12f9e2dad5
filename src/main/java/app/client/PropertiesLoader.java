/*
 * Loads the named resource from the classpath root into properties when init() runs. The injected
 * logger must be set before then, because a missing resource or a read error is logged to it at
 * level "d", and loaded then stays false.
 */
package app.client;

import de.ixvirex.rpdb.shared.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesLoader implements Initializable {

	@Inject(targets = "PropsReader")
	private Logger logger;

	public Properties properties = new Properties();

	private String fileName;
	private boolean loaded = false;

	public PropertiesLoader(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public final void init() {
		InputStream inputStream = null;
		try {
			String propFileName = fileName;
			// The leading slash makes the name absolute from the classpath root instead of
			// relative to this class's package.
			inputStream = getClass().getResourceAsStream("/" + propFileName);
			if (inputStream == null)
				throw new Exception("Resource \"" + propFileName + "\" not found inside jar file");

			properties.load(inputStream);
			loaded = true;

		} catch (Exception e) {
			logger.log("d", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
