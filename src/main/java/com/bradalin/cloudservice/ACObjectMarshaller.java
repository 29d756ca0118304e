/*
 * Converts an ACObject to and from JSON text with Jackson's streaming API. marshal walks the
 * object's keys recursively. Nested ACObjects become JSON objects, Lists become arrays, and other
 * values go through writeObject. unmarshal accepts either a top-level object or a top-level array
 * and fills the given ACObject. Array members are stored with add and single values with put, and
 * unmarshalValue maps scalar tokens to Java types. Bytes and text are converted with the platform
 * default charset in both directions.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACObject;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;

public class ACObjectMarshaller {

    public static byte[] marshal(ACObject acObject)throws IOException {
        // MappingJsonFactory attaches an ObjectMapper, which writeObject needs for arbitrary
        // values and readValueAsTree needs for nested arrays.
        JsonFactory factory = new MappingJsonFactory();
        StringWriter stringWriter=new StringWriter();
        JsonGenerator generator = factory.createGenerator(stringWriter);
        marshalObject(acObject,generator);
        // The generator buffers its output, so without this flush the writer could hold only part
        // of the JSON.
        generator.flush();
        String value = stringWriter.toString();
        return value.getBytes();
    }

    public static void unmarshal(ACObject acObject, byte[] data) throws IOException {
        // A null array leaves acObject unchanged. An empty array makes nextToken return null,
        // which falls through to the "wrong json format" IOException.
        if(data!=null){
            JsonFactory factory = new MappingJsonFactory();
            StringReader stringReader = new StringReader(new String(data));
            JsonParser parser = factory.createParser(stringReader);
            // Only the first value is read, so any text after the first complete object or array
            // is ignored.
            JsonToken token = parser.nextToken();
            if (JsonToken.START_OBJECT == token) {
                unmarshallObject(acObject, parser);
            } else if (JsonToken.START_ARRAY == token) {
                // a top-level array is stored element by element under "defaultKey"
                while (true) {
                    token = parser.nextToken();
                    if (JsonToken.END_ARRAY == token) {
                        break;
                    }
                    if (JsonToken.START_OBJECT == token) {
                        ACObject object = new ACObject();
                        unmarshallObject(object, parser);
                        // For [1,{"a":2}], the "defaultKey" entry gets the Long 1 and then an
                        // ACObject holding a=2.
                        acObject.add("defaultKey", object);
                    } else {
                        Object value = unmarshalValue(token, parser);
                        acObject.add("defaultKey", value);
                    }
                }
            } else {
                throw new IOException("wrong json format");
            }
        }
    }

    /**
     * Keys are written in the order getKeys returns them.
     */
    private static void marshalObject(ACObject acObject, JsonGenerator generator) throws IOException {
        generator.writeStartObject();
        Set<String> keys=acObject.getKeys();
        for(String key:keys) {
            Object acValue = acObject.get(key);
            if(acValue instanceof ACObject){
                generator.writeFieldName(key);
                marshalObject((ACObject)acValue,generator);
            }else if(acValue instanceof List){
                generator.writeArrayFieldStart(key);
                List list=(List)acValue;
                for(Object obj:list){
                    if(obj instanceof ACObject){
                        marshalObject((ACObject)obj,generator);
                    }else{
                        generator.writeObject(obj);
                    }
                }
                generator.writeEndArray();
            }else{
                // Scalars and nulls are written by writeObjectField, so a null value appears as a
                // JSON null.
                generator.writeObjectField(key,acValue);
            }
        }
        generator.writeEndObject();
    }


    /**
     * Expects START_OBJECT to be consumed already and stops at the matching END_OBJECT. Nested
     * objects are consumed by recursion, so the END_OBJECT seen here always belongs to this
     * object.
     */
    private static void unmarshallObject(ACObject acObject, JsonParser jsonParser) throws IOException {
        while (true) {
            JsonToken token = jsonParser.nextToken();
            if (JsonToken.END_OBJECT == token) {
                break;
            } else {
                // Each pass starts positioned on a FIELD_NAME token, which unmarshalField reads
                // before moving to the value.
                unmarshalField(acObject, jsonParser);
            }
        }
    }

    private static void unmarshalField(ACObject acObject, JsonParser jsonParser) throws IOException {
        // Read before nextToken, while the parser still sits on the field name.
        String key = jsonParser.getCurrentName();
        JsonToken token = jsonParser.nextToken();
        if (JsonToken.START_OBJECT == token) {
            ACObject object = new ACObject();
            unmarshallObject(object, jsonParser);
            // put is used for objects and scalars, so a key repeated in the JSON keeps only its
            // last value.
            acObject.put(key, object);
        } else if (JsonToken.START_ARRAY == token) {
            // Array elements are added one by one with add rather than put; a nested array is
            // added as one List element.
            while (true) {
                token = jsonParser.nextToken();
                if (JsonToken.END_ARRAY == token) {
                    // An empty array such as "k":[] exits here without any add, so no entry for
                    // the key is created.
                    break;
                }
                if (JsonToken.START_OBJECT == token) {
                    ACObject object = new ACObject();
                    unmarshallObject(object, jsonParser);
                    acObject.add(key, object);
                } else {
                    Object value = unmarshalValue(token, jsonParser);
                    acObject.add(key, value);
                }
            }
        } else {
            Object value = unmarshalValue(token, jsonParser);
            acObject.put(key, value);
        }
    }

    /**
     * Integers become Long, decimals Double and arrays List. JSON null, and any token not matched
     * here, yields null.
     */
    private static Object unmarshalValue(JsonToken token, JsonParser jsonParser) throws IOException {
        Object value = null;
        if (JsonToken.VALUE_STRING == token) {
            value = jsonParser.getValueAsString();
        } else if (JsonToken.VALUE_TRUE == token || JsonToken.VALUE_FALSE == token) {
            value = jsonParser.getValueAsBoolean();
        } else if (JsonToken.VALUE_NUMBER_INT == token) {
            value = jsonParser.getValueAsLong();
        } else if (JsonToken.VALUE_NUMBER_FLOAT == token) {
            value = jsonParser.getValueAsDouble();
        } else if (JsonToken.START_ARRAY == token) {
            // The whole nested array is read and unmarshalled as a top-level one.
            ACObject array = new ACObject();
            // readValueAsTree consumes the whole inner array. Its JSON text is then parsed again
            // as a top-level array, which fills "defaultKey". For [[1,2]] the outer field gets one
            // List holding 1 and 2.
            unmarshal(array, jsonParser.readValueAsTree().toString().getBytes());
            value = array.getList("defaultKey");
        }
        return value;
    }
}
