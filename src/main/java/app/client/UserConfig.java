/*
 * Holds per-user settings loaded from user.ini or a given file: login credentials, per-attribute
 * execution and delete commands, and ID lists for hidden, execute-excluded and response-hidden
 * attributes. The @IniConfig methods are the targets IniConfigApplier calls: set methods receive a
 * whole section or multi-valued key, and add and remove methods receive single IDs. Each ID-list
 * change is mirrored onto matching Attribute objects of the app's attribute service. Hidden,
 * execute-excluded and execution changes then notify that provider's listeners, while
 * response-hidden changes do not; until the service exists, only local maps and lists change.
 */
package app.client;

import de.ixvirex.rpdb.shared.config.ini.IniConfig;
import de.ixvirex.rpdb.shared.inject.Inject;
import de.ixvirex.rpdb.shared.models.Attribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UserConfig extends ConfigBase {

	/**
	 * Injected; every use goes through getAttributeService(), which is null until AppCore has
	 * built its services.
	 */
	@Inject
	AppCore app;

	/**
	 * Username for authentication
	 */
	public String userName;

	/**
	 * Password for authentication user/password
	 */
	public String password;

	/**
	 * API key for authentication
	 */
	public String apiKey;

	private Long apiKeyId;

	/**
	 * Key is the db ID, value is the application path to exectute
	 */
	private Map<Long, String> attributeExecutions = new HashMap<>();

	/**
	 * Key is the db ID
	 */
	private Map<Long, String> attributeExecutionDeletes = new HashMap<>();

	/**
	 * List of IDs of attributes that should be hidden
	 */
	public List<Long> hiddenAttributeIds = new ArrayList<>();

	/**
	 * IDs mirrored into Attribute.excludeToExecute by the ATTRIBUTE excludeExecute methods.
	 */
	private List<Long> excludeExecuteIds = new ArrayList<>();

	/**
	 * IDs mirrored into Attribute.hideResponse; changes to it do not notify listeners.
	 */
	public List<Long> responseHiddenIds = new ArrayList<>();

	private Long lastSelectedProfile = -1L;

	public UserConfig() {
		super("user.ini");
	}

	public UserConfig(String fileName) {
		super(fileName);
	}

	/**
	 * @param attributeId
	 * @return Execution parameters for the selected attribute if defined, otherwise NULL
	 */
	public final String getAttributeExecution(Long attributeId) {
		return attributeExecutions.get(attributeId);
	}

	/**
	 * @param attributeId
	 * @return true if this {@link Attribute} should not be shown
	 */
	public final boolean isHidden(Long attributeId) {
		return hiddenAttributeIds.contains(attributeId);
	}

	public final boolean isExcludedFromExecute(Long attributeId) {
		return excludeExecuteIds.contains(attributeId);
	}

	public final boolean isResponseHidden(Long attributeId) {
		return responseHiddenIds.contains(attributeId);
	}

	/**
	 * Each credential setter stores its value and then calls ApiDataProvider.resetAuthFailures(),
	 * so the reset runs on every load or change of any of the four AUTH keys.
	 */
	@IniConfig(section = "AUTH", key = "userName")
	public void setUserName(String userName) {
		this.userName = userName;
		ApiDataProvider.resetAuthFailures();
	}

	@IniConfig(section = "AUTH", key = "password")
	public void setPassword(String password) {
		this.password = password;
		ApiDataProvider.resetAuthFailures();
	}

	@IniConfig(section = "AUTH", key = "apiKey")
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
		ApiDataProvider.resetAuthFailures();
	}
	
	@IniConfig(section = "AUTH", key = "apiKeyId")
	public void setApiKeyId(Long apiKeyId) {
		this.apiKeyId = apiKeyId;
		ApiDataProvider.resetAuthFailures();
	}

	/**
	 * The empty key makes IniConfigApplier pass the whole EXECUTION section as a map. Example:
	 * {"12": "/bin/a", "x": "/bin/b"} logs an error for x and leaves {12=/bin/a}; a key written as
	 * "-1" is dropped too, and null clears the map.
	 */
	@IniConfig(section = "EXECUTION", key = "")
	public void setAttributeExecution(Map<String, String> data) {
		if (data == null) {
			attributeExecutions.clear();
			return;
		}

		// Keys that fail to parse all map to -1 and are filtered out; of keys that parse to the same
		// number the first is kept.
		this.attributeExecutions = data.entrySet().stream().collect(Collectors.toMap(entry -> {
			try {
				return Long.parseLong(entry.getKey());
			} catch (Exception e) {
				logger.log("e", "Cannot convert {0} to a number - Execution", entry.getKey());
				return -1L;
			}
		}, entry -> entry.getValue(), (first, second) -> first)).entrySet().stream().filter(entry -> {
			if (entry.getKey() != -1)
				return true;
			return false;
		}).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Drops the command and clears the attribute's executablePath; listeners are notified only
	 * when the attribute is found.
	 */
	@IniConfig(section = "EXECUTION", key = "#~TAKE_FROM_PARAMETER~#")
	public void removeAttributeExecution(Long attributeId) {
		attributeExecutions.remove(attributeId);
		Attribute attribute = findAttribute(attributeId);
		if (attribute != null) {
			attribute.executablePath = null;
			persistChanges();
		}
	}

	/**
	 * The key equals ParameterMarker.TAKE_FROM_PARAMETER's value; when applyValue passes the path
	 * as currentValue and the ID as newValue, the key written is the ID's text, so the marker
	 * itself is not used as a key.
	 */
	@IniConfig(section = "EXECUTION", key = "#~TAKE_FROM_PARAMETER~#")
	public void addAttributeExecution(Long id, String executablePath) {
		attributeExecutions.put(id, executablePath);
		Attribute attribute = findAttribute(id);
		if (attribute != null) {
			attribute.executablePath = executablePath;
			persistChanges();
		}
	}

	/**
	 * Loaded like the EXECUTION section; nothing in the delete methods touches Attribute objects
	 * or listeners.
	 */
	@IniConfig(section = "EXECUTION_DELETE", key = "")
	public void setAttributeExecutionDelete(Map<String, String> data) {
		if (data == null) {
			attributeExecutionDeletes.clear();
			return;
		}

		// Same -1 handling as the execution section: unparsable keys are dropped.
		this.attributeExecutionDeletes = data.entrySet().stream().collect(Collectors.toMap(entry -> {
			try {
				return Long.parseLong(entry.getKey());
			} catch (Exception e) {
				logger.log("e", "Cannot convert {0} to a number - Execution", entry.getKey());
				return -1L;
			}
		}, entry -> entry.getValue(), (first, second) -> first)).entrySet().stream().filter(entry -> {
			if (entry.getKey() != -1)
				return true;
			return false;
		}).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	@IniConfig(section = "EXECUTION_DELETE", key = "#~TAKE_FROM_PARAMETER~#")
	public void removeAttributeExecutionDelete(Long attributeId) {
		attributeExecutionDeletes.remove(attributeId);
	}

	@IniConfig(section = "EXECUTION_DELETE", key = "#~TAKE_FROM_PARAMETER~#")
	public void addAttributeExecutionDelete(Long id, String executablePath) {
		attributeExecutionDeletes.put(id, executablePath);
	}

	/**
	 * Returns null when no delete command is stored for the ID; the long argument is boxed for the
	 * map lookup.
	 */
	public final String getAttributeExecutionDelete(long attributeId) {
		if (this.attributeExecutionDeletes.containsKey(attributeId))
			return this.attributeExecutionDeletes.get(attributeId);
		return null;
	}

	/**
	 * Parses IDs as the execution keys are parsed, then syncs each attribute's hidden flag under
	 * the provider's entry lock and notifies only if a flag changed; null clears the list and so
	 * unhides every attribute. Example: ["3", "abc"] with attribute 3 visible and 4 hidden yields
	 * [3], hides 3, unhides 4 and notifies. changed is an array because the lambda cannot assign a
	 * local.
	 */
	@IniConfig(section = "ATTRIBUTE", key = "hidden", required = true)
	public void setAttributeExcludeShow(List<String> data) {
		if (data == null) {
			hiddenAttributeIds.clear();
		} else
			this.hiddenAttributeIds = data.stream().map(text -> {
				try {
					return Long.parseLong(text);
				} catch (Exception e) {
					logger.log("e", "Cannot convert {0} to a number - Attribute hidden", text);
					return -1L;
				}
			}).filter(attributeId -> {
				if (attributeId != -1)
					return true;
				return false;
			}).collect(Collectors.toList());

		boolean[] changed = { false };
		if (app.getAttributeService() != null)
			synchronized (app.getAttributeService().provider.getEntries()) {
				app.getAttributeService().provider.getEntries().forEach(attribute -> {
					if (hiddenAttributeIds.contains(attribute.id)) {
						if (!attribute.hidden) {
							attribute.hidden = true;
							changed[0] = true;
						}
					} else if (attribute.hidden) {
						attribute.hidden = false;
						changed[0] = true;
					}
				});
			}
		if (changed[0]) {
			persistChanges();
		}
	}

	/**
	 * List.remove gets a Long here, so it removes by value, not index, and only the first
	 * occurrence; add appends without checking for duplicates.
	 */
	@IniConfig(section = "ATTRIBUTE", key = "hidden", required = true)
	public void removeAttributeExcludeShow(Long attributeId) {
		hiddenAttributeIds.remove(attributeId);
		Attribute attribute = findAttribute(attributeId);
		if (attribute != null) {
			attribute.hidden = false;
			persistChanges();
		}
	}

	@IniConfig(section = "ATTRIBUTE", key = "hidden", required = true)
	public void addAttributeExcludeShow(Long attributeId) {
		hiddenAttributeIds.add(attributeId);
		Attribute attribute = findAttribute(attributeId);
		if (attribute != null) {
			attribute.hidden = true;
			persistChanges();
		}
	}

	/**
	 * Same parse, sync and notify steps as the hidden list, applied to excludeToExecute.
	 */
	@IniConfig(section = "ATTRIBUTE", key = "excludeExecute", required = true)
	public void setAttributeExcludeExecute(List<String> data) {
		if (data == null) {
			excludeExecuteIds.clear();
		} else
			this.excludeExecuteIds = data.stream().map(text -> {
				try {
					return Long.parseLong(text);
				} catch (Exception e) {
					logger.log("e", "Cannot convert {0} to a number - Attribute not to execute", text);
					return -1L;
				}
			}).filter(attributeId -> {
				if (attributeId != -1)
					return true;
				return false;
			}).collect(Collectors.toList());

		boolean[] changed = { false };
		if (app.getAttributeService() != null)
			synchronized (app.getAttributeService().provider.getEntries()) {
				app.getAttributeService().provider.getEntries().forEach(attribute -> {
					if (excludeExecuteIds.contains(attribute.id)) {
						if (!attribute.excludeToExecute) {
							attribute.excludeToExecute = true;
							changed[0] = true;
						}
					} else if (attribute.excludeToExecute) {
						attribute.excludeToExecute = false;
						changed[0] = true;
					}
				});
			}
		if (changed[0]) {
			persistChanges();
		}
	}

	@IniConfig(section = "ATTRIBUTE", key = "excludeExecute", required = true)
	public void removeAttributeExcludeExecute(Long attributeId) {
		excludeExecuteIds.remove(attributeId);
		Attribute attribute = findAttribute(attributeId);
		if (attribute != null) {
			attribute.excludeToExecute = false;
			persistChanges();
		}
	}

	@IniConfig(section = "ATTRIBUTE", key = "excludeExecute", required = true)
	public void addAttributeExcludeExecute(Long attributeId) {
		excludeExecuteIds.add(attributeId);
		Attribute attribute = findAttribute(attributeId);
		if (attribute != null) {
			attribute.excludeToExecute = true;
			persistChanges();
		}
	}

	/**
	 * Every attribute's hideResponse is set straight from membership, and listeners are not
	 * notified here or in the add and remove methods below.
	 */
	@IniConfig(section = "ATTRIBUTE", key = "hideResponse", required = true)
	public void setAttributeResponseHidden(List<String> data) {
		if (data == null) {
			responseHiddenIds.clear();
		} else {
			responseHiddenIds = data.stream().map(text -> {
				try {
					return Long.parseLong(text);
				} catch (Exception e) {
					logger.log("e", "Cannot convert {0} to a number - Attribute response hidden", text);
					return -1L;
				}
			}).filter(attributeId -> {
				if (attributeId != -1)
					return true;
				return false;
			}).collect(Collectors.toList());
		}

		if (app.getAttributeService() != null)
			synchronized (app.getAttributeService().provider.getEntries()) {
				app.getAttributeService().provider.getEntries().forEach(attribute -> {
					attribute.hideResponse = responseHiddenIds.contains(attribute.id);
				});
			}
	}

	@IniConfig(section = "ATTRIBUTE", key = "hideResponse", required = true)
	public void removeAttributeResponseHidden(Long attributeId) {
		responseHiddenIds.remove(attributeId);
		Attribute attribute = findAttribute(attributeId);
		if (attribute != null) {
			attribute.hideResponse = false;
		}
	}

	@IniConfig(section = "ATTRIBUTE", key = "hideResponse", required = true)
	public void addAttributeResponseHidden(Long attributeId) {
		responseHiddenIds.add(attributeId);
		Attribute attribute = findAttribute(attributeId);
		if (attribute != null) {
			attribute.hideResponse = true;
		}
	}

	@IniConfig(section = "ATTRIBUTE", key = "profile")
	public void setLastSelectedProfile(Long selectedProfile) {
		this.lastSelectedProfile = selectedProfile;
	}

	/**
	 * Returns null while the attribute service is not yet created, so callers skip the attribute update.
	 */
	private Attribute findAttribute(long id) {
		return app.getAttributeService() == null ? null : app.getAttributeService().provider.getAttribute(id);
	}

	/**
	 * Only notifies the attribute provider's listeners and writes nothing itself; it does nothing
	 * while the service or its provider is null.
	 */
	private void persistChanges() {
		if (app.getAttributeService() != null)
			if (app.getAttributeService().provider != null) 
				app.getAttributeService().provider.notifyListeners();
	}
}
