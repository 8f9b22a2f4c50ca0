package com.sap.xsa.core.instancemanager.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Reader;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Json {
	private static final GsonBuilder gsonBuilder;

	private static final String JSON_ELEMENT_IS_NOT_AN_OBJECT = "Json element isn't an object";
	private static final String JSON_ELEMENT_IS_NOT_AN_ARRAY = "Json element isn't an array";

	static {
		gsonBuilder = getGsonBuilder();
		gsonBuilder.registerTypeAdapter(LocalDateTime.class, (JsonDeserializer<LocalDateTime>) (json, type, jsonDeserializationContext) -> ZonedDateTime
				.parse(json.getAsJsonPrimitive().getAsString()).toLocalDateTime());

		gsonBuilder.registerTypeAdapter(LocalDateTime.class,
				(JsonSerializer<LocalDateTime>) (value, type, jsonSerializationContext) -> new JsonPrimitive(
						value.atZone(ZoneId.systemDefault()).toString()));
		gsonBuilder.registerTypeAdapter(ZonedDateTime.class, (JsonDeserializer<ZonedDateTime>) (json, type, jsonDeserializationContext) -> ZonedDateTime
				.parse(json.getAsJsonPrimitive().getAsString()));

		gsonBuilder.registerTypeAdapter(ZonedDateTime.class, (JsonSerializer<ZonedDateTime>) (value, type, jsonSerializationContext) ->
			 new JsonPrimitive(value.toString())
		);

		gsonBuilder.registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) (value, type, jsonSerializationContext) ->
				new JsonPrimitive(DateTimeFormatter.ISO_INSTANT.format(value)));

		gsonBuilder.registerTypeAdapter(Instant.class,
				(JsonDeserializer<Instant>) (value, type, jsonDeserializationContext) -> DateTimeFormatter.ISO_INSTANT
						.parse(value.getAsString(), Instant::from));

	}

	private final JsonElement root;

	Json(JsonElement root) {
		this.root = root;
	}

	/**
	 * Create a new Json object for which isObject returns true
	 */
	public static Json newObject() {
		return new Json(new JsonObject());

	}

	/**
	 * Create a new Json array for which isArray returns true
	 */
	public static Json newArray() {
		return new Json(new JsonArray());
	}

	/**
	 * Parses the specified JSON string into a parse tree
	 *
	 * @param jsonData
	 */
	@SuppressWarnings("deprecation")
	public static Json fromString(String jsonData) {

		if (jsonData == null)
			return new Json(JsonNull.INSTANCE);
		JsonElement jsonElement;
		try {
			jsonElement = new JsonParser().parse(jsonData);
		} catch (JsonParseException e) {
			throw new JsonException("Failed to parse JSON data", e);
		}
		return new Json(jsonElement);

	}

	/**
	 * Parses the specified JSON from the specified reader into a parse tree
	 *
	 * @param reader
	 */
	@SuppressWarnings("deprecation")
	public static Json fromReader(Reader reader) {

		JsonElement jsonElement;
		try {
			jsonElement = new JsonParser().parse(reader);
		} catch (JsonParseException e) {
			throw new JsonException("Failed to parse JSON data", e);
		}
		return new Json(jsonElement);

	}

	public static Json fromObject(Object object) {
		return new Json(gsonBuilder.create().toJsonTree(object));
	}

	/**
	 * Does this Json element represents a json object
	 *
	 * @return boolean
	 */
	public boolean isObject() {
		return root instanceof JsonObject;
	}

	/**
	 * Does this Json element represents a json array
	 *
	 * @return boolean
	 */
	public boolean isArray() {
		return root instanceof JsonArray;
	}

	/**
	 * Does this Json element represents a json primitive
	 *
	 * @return boolean
	 */
	public boolean isPrimitive() {
		return root instanceof JsonPrimitive;
	}

	/**
	 * Does this Json element represent json null
	 *
	 * @return boolean
	 */
	public boolean isNull() {
		return root == null || root instanceof JsonNull;
	}

	/**
	 * Returns the number of array elements or object properties
	 *
	 * @return the size of this json
	 */
	public int size() {
		if (isArray()) {
			return ((JsonArray) root).size();
		}
		if (isObject()) {
			return ((JsonObject) root).entrySet().size();
		}
		throw new IllegalStateException("Json element is neither an array, nor an object");
	}

	/**
	 * Get the Json string for the specified path
	 *
	 * @param path
	 * @return the json string
	 */
	public String getString(String path) {
		Json element = get(path);
		return element == null ? null : element.getString();
	}

	public String getString(String path, String defaultValue) {
		String result = getString(path);
		return result == null ? defaultValue : result;
	}

	/**
	 * Returns this Json as string
	 *
	 * @return the json as string
	 */
	public String getString() {
		return isNull() ? null : root.getAsString();
	}

	/**
	 * Returns this Json as boolean
	 *
	 * @return the json as boolean
	 */
	public Boolean getBoolean() {
		return root != null && root.getAsBoolean();
	}

	/**
	 * Get a Json object for the specified path
	 *
	 * @param path
	 * @param type
	 * @param <T>
	 * @return the object
	 */
	public <T> T getAs(String path, Class<T> type) {
		return get(path).getAs(type);
	}

	/**
	 * Returns this Json as a object of the given type
	 *
	 * @param type the type to convert this json to
	 * @param <T>  the expected return type
	 * @return the converterd object
	 */
	public <T> T getAs(Class<T> type) {
		try {
			return root == null ? null : gsonBuilder.create().fromJson(root, type);
		} catch (JsonParseException e) {
			throw new JsonException("Failed to convert json to " + type.getCanonicalName() + ": " + toString(), e);
		}
	}

	public <T> T getAs(Type type) {
		try {
			return root == null ? null : gsonBuilder.create().fromJson(root, type);
		} catch (JsonParseException e) {
			throw new JsonException("Failed to convert json to " + type.getTypeName() + ": " + toString(), e);
		}
	}

	/**
	 * Returns a JsonElement to be used with the Gson Library
	 *
	 * @return JsonElement
	 */
	public JsonElement getAsJsonElement() {
		return root;
	}

	/**
	 * Get the Json object for the specified path
	 *
	 * @param path
	 * @return the json object
	 */
	public Json get(String path) {
		JsonPath jsonPath = new JsonPath(path);
		return new Json(jsonPath.getElement(root));
	}

	/**
	 * Returns the json element as string
	 *
	 * @return String
	 */
	@Override
	public String toString() {
		return root == null ? null : root.toString();
	}

	/**
	 * Returns a copy of this json object.
	 */
	public Json deepCopy() {
		return fromString(toString());

	}

	/**
	 * Returns the array elements if possible, e.g. isArray returns true.
	 * Throws an IllegalStateException if this json isn't an array.
	 */
	public Json[] getArray() {
		if (root instanceof JsonArray) {
			JsonArray array = root.getAsJsonArray();
			Json[] result = new Json[array.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = new Json(array.get(i));
			}
			return result;
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_ARRAY);
		}
	}

	/**
	 * Add a JsonPrimitive to a json object. Throws an IllegalStateException if this json isn't an object.
	 */
	public void addProperty(String key, String value) {
		if (isObject()) {
			JsonObject rootObject = (JsonObject) root;
			rootObject.addProperty(key, value);
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_OBJECT);
		}
	}

	/**
	 * Add a property at the specified Json path. Throws an IllegalStateException if this json isn't an object.
	 * The intermediate parent elements are automatically generated, if they doesn't exist. If a parent is not an
	 * object, an IllegalStateException is thrown.
	 */
	public void addPath(String path, String value) {
		JsonPath jsonPath = new JsonPath(path);
		JsonPath parent = jsonPath.parentPath();
		JsonObject element = parent.ensureObjectExists(root);
		element.addProperty(jsonPath.getLastElement(), value);
	}

	/**
	 * Add a JsonPrimitive to a json object. Throws an IllegalStateException if this json isn't an object.
	 */
	public void addProperty(String key, Number value) {
		if (isObject()) {
			JsonObject rootObject = (JsonObject) root;
			rootObject.addProperty(key, value);
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_OBJECT);
		}
	}

	/**
	 * Add a JsonPrimitive to a json object. Throws an IllegalStateException if this json isn't an object.
	 */
	public void addProperty(String key, Boolean value) {
		if (isObject()) {
			JsonObject rootObject = (JsonObject) root;
			rootObject.addProperty(key, value);
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_OBJECT);
		}
	}

	/**
	 * Add a json element to a json object. Throws an IllegalStateException if this json isn't an object.
	 */
	public void add(String key, Object o) {
		if (isObject()) {
			JsonObject rootObject = (JsonObject) root;
			rootObject.add(key, gsonBuilder.create().toJsonTree(o));
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_OBJECT);
		}
	}

	/**
	 * Add a json element to a json object. Throws an IllegalStateException if this json isn't an object.
	 */
	public void add(String key, Json json) {
		if (isObject()) {
			JsonObject rootObject = (JsonObject) root;
			rootObject.add(key, json.root);
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_OBJECT);
		}
	}

	/**
	 * Add a new array as property to a json object. Throws an IllegalStateException if this json isn't an object.
	 * Returns the new created array.
	 */
	public Json addArray(String key) {
		if (isObject()) {
			JsonObject rootObject = (JsonObject) root;
			JsonArray array = new JsonArray();
			rootObject.add(key, array);
			return new Json(array);
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_OBJECT);
		}
	}

	/**
	 * Add a new String to a json array. Throws an IllegalStateException if this json isn't an array.
	 */
	public void addElement(String value) {
		if (isArray()) {
			JsonArray rootArray = (JsonArray) root;
			rootArray.add(new JsonPrimitive(value));
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_ARRAY);
		}
	}

	/**
	 * Add a new json element to a json array. Throws an IllegalStateException if this json isn't an array.
	 */
	public void addElement(Json element) {
		if (isArray()) {
			JsonArray rootArray = (JsonArray) root;
			rootArray.add(element.root);
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_ARRAY);
		}
	}

	/**
	 * Returns a list of all keys. Throws an IllegalStateException if this json isn't an object.
	 */
	public List<String> getKeys() {
		if (isObject()) {
			JsonObject rootObject = (JsonObject) root;
			List<String> keys = new ArrayList<>();
			Set<Map.Entry<String, JsonElement>> entrySet = rootObject.entrySet();
			for (Map.Entry<String, JsonElement> entry : entrySet) {
				keys.add(entry.getKey());
			}
			return keys;
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_OBJECT);
		}
	}

	/**
	 * Returns true if this Json element contains a property named by key. Throws an IllegalStateException if this json isn't an object.
	 */
	public boolean hasKey(String key) {
		if (isObject()) {
			JsonObject rootObject = (JsonObject) root;
			return rootObject.has(key);
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_OBJECT);
		}
	}

	/**
	 * Removes the property from this json object. Throws an IllegalStateException if this json isn't an object.
	 */
	public void remove(String key) {
		if (isObject()) {
			JsonObject rootObject = (JsonObject) root;
			rootObject.remove(key);
		} else {
			throw new IllegalStateException(JSON_ELEMENT_IS_NOT_AN_OBJECT);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T mergeInto(T o) {
		Json json = fromObject(o);
		merge(this, json);
		return (T) json.getAs(o.getClass());
	}

	public void mergeInto(Json json) {
		merge(this, json);
	}

	@SuppressWarnings({"unused", "ConstantConditions"})
	private void merge(Json source, Json target) {
		if (source.isObject() && target.isObject()) {
			List<String> keys = source.getKeys();
			for (String key : keys) {
				Json sourceValue = source.get(key);
				if (sourceValue.isNull()) {
					// remove the property
					target.remove(key);
					continue;
				}
				Json targetValue = target.get(key);
				if (targetValue.isNull()) {
					// add the new property as defined
					target.add(key, sourceValue);
				} else if (sourceValue.isPrimitive() || targetValue.isPrimitive()) {
					target.add(key, sourceValue);
				} else if (sourceValue.isArray() || targetValue.isArray()) {
					// simply overwrite the array
					target.add(key, sourceValue);
				} else {
					merge(sourceValue, targetValue);
				}
			}
		} else if (source.isArray() && target.isArray()) {
			throw new UnsupportedOperationException("merging arrays is not supported");
		} else if (source.isPrimitive() && target.isPrimitive()) {
			throw new UnsupportedOperationException("Not yet implemented");
		}
	}

	@SuppressWarnings({"UnnecessaryReturnStatement", "WhileLoopReplaceableByForEach"})
	private static class JsonPath {
		private final List<String> elements;

		private JsonPath(List<String> parentElements) {
			this.elements = parentElements;
		}

		private JsonPath(String path) {
			this.elements = new ArrayList<>();
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			while (!path.isEmpty()) {
				int p = path.indexOf("/");
				String element;
				if (p >= 0) {
					element = path.substring(0, p);
					path = path.substring(p + 1);
				} else {
					element = path;
					path = "";
				}
				// check for indexed elements a[0]
				int pos = element.indexOf("[");
				if (pos >= 0) {
					if (element.endsWith("]")) {
						String index = element.substring(pos + 1, element.length() - 1);
						elements.add(element.substring(0, pos));
						elements.add(index);
					} else {
						throw new IllegalArgumentException("Malformed element: " + element);
					}
				} else {
					elements.add(element);
				}
			}
		}

		private JsonElement getElement(JsonElement object) {
			JsonElement data = object;
			for (String s : elements) {
				if (data instanceof JsonObject) {
					data = ((JsonObject) data).get(s);
				} else if (data instanceof JsonArray) {
					try {
						int i = Integer.parseInt(s);
						JsonArray array = (JsonArray) data;
						if (i >= 0 && i < array.size()) {
							data = array.get(i);
						} else {
							return null;
						}
					} catch (NumberFormatException e) {
						return null;
					}
				} else {
					return null;
				}
			}
			return data;
		}

		public JsonObject ensureObjectExists(JsonElement root) {
			JsonElement data = root;
			for (String s : elements) {
				if (data instanceof JsonObject) {
					JsonElement child = ((JsonObject) data).get(s);
					if (child == null) {
						child = new JsonObject();
						((JsonObject) data).add(s, child);
					}
					data = child;
				} else {
					throw new IllegalStateException("element in path is not a object");
				}
			}
			return data.getAsJsonObject();
		}

		public JsonPath parentPath() {
			if (elements.isEmpty()) {
				throw new IllegalStateException("path is empty");
			}
			List<String> parentElements = new ArrayList<>(elements);
			parentElements.remove(parentElements.size() - 1);
			return new JsonPath(parentElements);
		}

		public String getLastElement() {
			if (elements.isEmpty()) {
				throw new IllegalStateException("path is empty");
			}

			return elements.get(elements.size() - 1);
		}
	}

	private static GsonBuilder getGsonBuilder() {
		GsonBuilder gb = new GsonBuilder();
		gb.registerTypeAdapter(Json.class, new JsonSerializer<Json>() {

			@Override
			public JsonElement serialize(Json src, Type typeOfSrc, JsonSerializationContext context) {
				return src.root;
			}

		});
		gb.registerTypeAdapter(Json.class, new JsonDeserializer<Json>() {

			@Override
			public Json deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
					throws JsonParseException {
				return new Json(json);
			}

		});
		return gb;
	}

}
