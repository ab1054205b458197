// Stand-in for Cloud Firestore: not served at a version the code fits; its server cannot be had, so it reads the channels documents from the JSON file named by -Dfirestore.file.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves get from the JSON array in the file named by firestore.file, not from a server as
 * Firestore does; any path but channels, or no file, gives an empty snapshot.
 */
public class Query {
    private final String path;
    private final String orderField;

    Query(String path, String orderField) {
        this.path = path;
        this.orderField = orderField;
    }

    public Query orderBy(String field) {
        return new Query(path, field);
    }

    public Task<QuerySnapshot> get() {
        TaskCompletionSource<QuerySnapshot> source = new TaskCompletionSource<>();
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        String file = System.getProperty("firestore.file");
        if (file != null && !file.isEmpty() && "channels".equals(path)) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                    Map<String, Object> data = (Map<String, Object>) toValue(element);
                    // As in Firestore, orderBy leaves out documents without the field.
                    if (orderField == null || data.get(orderField) != null) {
                        documents.add(new QueryDocumentSnapshot(data));
                    }
                }
            } catch (Exception e) {
                source.setException(e);
                return source.getTask();
            }
        }
        if (orderField != null) {
            // Ties keep file order, unlike Firestore, which breaks them by document ID; mixed
            // types compare as strings, not by Firestore's type order.
            documents.sort((a, b) -> compare(a.get(orderField), b.get(orderField)));
        }
        source.setResult(new QuerySnapshot(documents));
        return source.getTask();
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static Object toValue(JsonElement element) {
        if (element.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                list.add(toValue(item));
            }
            return list;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = (JsonPrimitive) element;
        if (primitive.isNumber()) {
            String number = primitive.getAsString();
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) primitive.getAsDouble();
        }
        return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
    }
}
