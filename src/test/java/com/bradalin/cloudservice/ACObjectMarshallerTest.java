/*
 * Round-trips ACMsg and ACObject values through ACObjectMarshaller's JSON and checks how unmarshal
 * places top-level and nested arrays.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ACObjectMarshallerTest {

    @Test
    public void marshalledMessageReadsBackWithItsValuesAndNesting() throws Exception {
        ACMsg msg = new ACMsg();
        msg.put("name", "ecg");
        msg.put("count", 3);
        msg.put("ok", true);
        msg.put("rate", 1.5);
        msg.put("profile", new ACObject().put("age", 30).put("city", "Hangzhou"));
        msg.add("items", new ACObject().put("id", 7L));
        msg.add("items", new ACObject().put("id", 8L));

        ACMsg back = new ACMsg();
        ACObjectMarshaller.unmarshal(back, ACObjectMarshaller.marshal(msg));

        assertEquals("ecg", back.getString("name"));
        // Whole numbers read back as Long, so the int 3 put in becomes 3L.
        assertEquals(Long.valueOf(3), back.get("count"));
        assertTrue(back.getBoolean("ok"));
        assertEquals(1.5, back.getDouble("rate"), 0);
        assertEquals(30, back.getACObject("profile").getInt("age"));
        assertEquals("Hangzhou", back.getACObject("profile").getString("city"));
        List<ACObject> items = back.getList("items");
        assertEquals(2, items.size());
        assertEquals(8L, items.get(1).getLong("id"));
        // an absent key reads as an empty value
        assertEquals("", back.getString("missing"));
        assertEquals(0, back.getList("missing").size());
    }

    @Test
    public void topLevelArrayLandsUnderDefaultKey() throws Exception {
        ACObject object = new ACObject();
        // A top-level array has no key, so its elements go under "defaultKey"; {"a":1} becomes an
        // ACObject and 2 a Long.
        ACObjectMarshaller.unmarshal(object, "[{\"a\":1},2]".getBytes());
        List<Object> values = object.getList("defaultKey");
        assertEquals(1L, ((ACObject) values.get(0)).getLong("a"));
        assertEquals(2L, values.get(1));
    }

    @Test
    public void nestedArrayIsOneListElementAndTheRestFollows() throws Exception {
        ACObject object = new ACObject();
        ACObjectMarshaller.unmarshal(object, "{\"rows\":[[1,2],3],\"name\":\"ecg\"}".getBytes());
        // An inner array stays a single list element, and parsing carries on to "name" after the
        // outer array closes.
        assertEquals(Arrays.asList(Arrays.asList(1L, 2L), 3L), object.getList("rows"));
        assertEquals("ecg", object.getString("name"));

        object = new ACObject();
        // The same at top level, where an empty inner array becomes an empty list.
        ACObjectMarshaller.unmarshal(object, "[[1,[]],{\"a\":1}]".getBytes());
        List<Object> values = object.getList("defaultKey");
        assertEquals(Arrays.asList(1L, Arrays.asList()), values.get(0));
        assertEquals(1L, ((ACObject) values.get(1)).getLong("a"));
    }
}
