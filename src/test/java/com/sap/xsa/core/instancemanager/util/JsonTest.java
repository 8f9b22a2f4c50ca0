/*
 * Exercises Json's slash-separated paths, building by path and merging, judged through getString,
 * hasKey and compact toString output.
 */
package com.sap.xsa.core.instancemanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonTest {

	@Test
	public void pathAccessReachesObjectsAndArrays() {
		Json json = Json.fromString("{\"a\": {\"b\": [{\"c\": \"x\"}, {\"c\": \"y\"}]}}");
		// A bracketed index and a bare number segment, with or without a leading slash, both index
		// into the array.
		assertEquals("y", json.getString("a/b[1]/c"));
		assertEquals("x", json.getString("/a/b/0/c"));
		// An index past the end, a step through a number and a JSON null all read as null, or as
		// the default when one is given; get gives a null-holding Json, not Java null.
		assertNull(json.getString("a/b[2]/c"));
		assertTrue(json.get("a/missing").isNull());
		assertEquals("d", json.getString("a/missing", "d"));
		assertNull(Json.fromString("{\"a\": 1}").getString("a/b"));
		assertNull(Json.fromString("{\"a\": null}").getString("a"));
		assertEquals("d", Json.fromString("{\"a\": null}").getString("a", "d"));
		assertEquals("", Json.fromString(null).getString("space_name", ""));
		assertThrows(IllegalArgumentException.class, () -> json.get("a/b[1"));
		assertThrows(JsonException.class, () -> Json.fromString("{\"a\": "));
	}

	@Test
	public void addPathCreatesParentsAndRefusesNonObjects() {
		Json json = Json.newObject();
		json.addPath("x/y/z", "v");
		json.add("list", java.util.Arrays.asList(1, 2));
		// addPath makes the missing x and y objects, and keys print in insertion order.
		assertEquals("{\"x\":{\"y\":{\"z\":\"v\"}},\"list\":[1,2]}", json.toString());
		assertThrows(IllegalStateException.class, () -> json.addPath("x/y/z/w", "v"));
		assertThrows(IllegalStateException.class, () -> Json.newArray().addProperty("k", "v"));
	}

	@Test
	public void mergeOverwritesRemovesAndRecurses() {
		Json target = Json.fromString("{\"keep\": 1, \"drop\": 2, \"nested\": {\"a\": 1, \"b\": 2}, \"list\": [1]}");
		// A null value removes its key, nested objects merge key by key, arrays are replaced
		// whole, and new keys come last.
		Json.fromString("{\"drop\": null, \"nested\": {\"b\": 3, \"c\": 4}, \"list\": [2, 3], \"new\": true}").mergeInto(target);
		assertEquals("{\"keep\":1,\"nested\":{\"a\":1,\"b\":3,\"c\":4},\"list\":[2,3],\"new\":true}", target.toString());
		assertFalse(target.hasKey("drop"));
		assertThrows(UnsupportedOperationException.class, () -> Json.fromString("[1]").mergeInto(Json.fromString("[2]")));
	}
}
