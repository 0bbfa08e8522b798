/*
 * Covers the JSON and map helpers. jsonToHashMap turns a JSONObject into nested maps and lists.
 * MapToJson writes a string map as JSON with percent-encoded values, for example a space as %20
 * and & as %26. MapUtil reads typed values and falls back to defaults.
 */
package com.weltara.sdk.tools;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Test
    public void jsonBecomesNestedMapsAndLists() throws Exception {
        HashMap<String, Object> map = JsonUtil.jsonToHashMap(
                new JSONObject("{\"a\":1,\"list\":[\"x\",{\"b\":true}],\"obj\":{\"c\":\"d\"}}"));
        // Numbers stay Integer, and nested arrays and objects become List and Map, as the casts
        // below rely on.
        assertEquals(1, map.get("a"));
        List<?> list = (List<?>) map.get("list");
        assertEquals("x", list.get(0));
        assertEquals(true, ((Map<?, ?>) list.get(1)).get("b"));
        assertEquals("d", ((Map<?, ?>) map.get("obj")).get("c"));
    }

    @Test
    public void mapToJsonEncodesValuesButRank() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "a b&c");
        params.put("rank", "a b");
        JSONObject json = new JSONObject(JsonUtil.MapToJson(params));
        assertEquals("a%20b%26c", json.getString("name"));
        // Only the rank key keeps its value unencoded.
        assertEquals("a b", json.getString("rank"));
        // An empty map gives an empty string, not "{}".
        assertEquals("", JsonUtil.MapToJson(new HashMap<String, String>()));
    }

    @Test
    public void mapValuesFallBackWhenMissingOrMalformed() {
        Map<String, Object> map = new HashMap<>();
        map.put("n", "42");
        map.put("s", "text");
        assertEquals(42, MapUtil.getIntValue(map, "n"));
        // A value that does not parse as an int gives 0 instead of throwing. A missing key gives
        // "" for strings, and a null map gives 0.
        assertEquals(0, MapUtil.getIntValue(map, "s"));
        assertEquals("text", MapUtil.getStringValue(map, "s"));
        assertEquals("", MapUtil.getStringValue(map, "missing"));
        assertEquals(0, MapUtil.getIntValue(null, "n"));
    }
}
