// Stand-in for the host platform: the in-memory store (entity -> rows by id) and the metadata of entities and
// forms, loaded from pcs-metadata.json and host-data.json. reset() is the host action that loads the demo world.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static volatile DataStore current;

    private final Map<String, DynamicObjectType> types = new HashMap<>(64);
    private final Map<String, JSONObject> forms = new HashMap<>(64);
    private final Map<String, JSONObject> taskTypes = new HashMap<>(4);
    private final Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>(64);
    private final AtomicLong sequence = new AtomicLong(1_000_000L);
    private JSONObject context = new JSONObject();

    public static DataStore get() {
        if (current == null) {
            reset();
        }
        return current;
    }

    /** Host action: a new world with the module's metadata and the demo records of host-data.json. */
    public static synchronized DataStore reset() {
        DataStore store = new DataStore();
        JSONObject metadata = readJson("pcs-metadata.json");
        JSONObject hostData = readJson("host-data.json");
        for (JSONObject file : new JSONObject[] {hostData, metadata}) {
            JSONObject entities = file.getJSONObject("entities");
            for (String entity : entities.keySet()) {
                store.types.put(entity, store.buildType(entity, entities.getJSONObject(entity)));
            }
            JSONObject fileForms = file.getJSONObject("forms");
            if (fileForms != null) {
                fileForms.keySet().forEach(key -> store.forms.put(key, fileForms.getJSONObject(key)));
            }
            JSONObject fileTasks = file.getJSONObject("taskTypes");
            if (fileTasks != null) {
                fileTasks.keySet().forEach(key -> store.taskTypes.put(key, fileTasks.getJSONObject(key)));
            }
        }
        store.context = hostData.getJSONObject("context");
        JSONObject data = hostData.getJSONObject("data");
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                store.save(store.fill(store.newObject(entity), (JSONObject)row));
            }
        }
        current = store;
        return store;
    }

    private static JSONObject readJson(String resource) {
        try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream(resource)) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(resource, e);
        }
    }

    private DynamicObjectType buildType(String name, JSONObject fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new DynamicSimpleProperty("id", "long", null, null));
        for (String field : fields.keySet()) {
            Object spec = fields.get(field);
            if (spec instanceof JSONObject) {
                DynamicObjectType entryType = buildType(field, ((JSONObject)spec).getJSONObject("entry"));
                entryType.addProperty(new DynamicSimpleProperty("seq", "int", null, null));
                type.addProperty(new DynamicSimpleProperty(field, "entry", null, entryType));
            } else {
                String[] parts = spec.toString().split(":", 2);
                type.addProperty(new DynamicSimpleProperty(field, parts[0], parts.length > 1 ? parts[1] : null, null));
            }
        }
        return type;
    }

    private DynamicObject fill(DynamicObject object, JSONObject row) {
        for (String key : row.keySet()) {
            DynamicSimpleProperty property = object.getDataEntityType().getProperty(key);
            Object value = row.get(key);
            if (property != null && "entry".equals(property.getKind())) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                for (Object entryRow : (JSONArray)value) {
                    fill(rows.addNew(), (JSONObject)entryRow);
                }
            } else {
                object.set(key, value instanceof JSONArray ? new ArrayList<>((JSONArray)value) : value);
            }
        }
        return object;
    }

    public JSONObject getContext() {
        return context;
    }

    public JSONObject getForm(String formId) {
        JSONObject form = forms.get(formId);
        return form == null ? new JSONObject() : form;
    }

    public JSONObject getTaskType(String taskType) {
        return taskTypes.get(taskType);
    }

    public synchronized DynamicObjectType getType(String entity) {
        return types.computeIfAbsent(entity, DynamicObjectType::new);
    }

    public DynamicObject newObject(String entity) {
        return new DynamicObject(getType(entity));
    }

    public long nextId() {
        return sequence.incrementAndGet();
    }

    /** Inserts or updates; gives the object and its entry rows ids where they have none. */
    public synchronized DynamicObject save(DynamicObject object) {
        assignIds(object);
        String entity = object.getDataEntityType().getName();
        tables.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put((Long)object.getPkValue(), object.copy());
        return object;
    }

    private void assignIds(DynamicObject object) {
        long id = object.getLong("id");
        if (id == 0L) {
            object.set("id", nextId());
        } else if (id > sequence.get()) {
            sequence.set(id);
        }
        for (String name : object.getDataEntityType().getProperties().keySet()) {
            DynamicSimpleProperty property = object.getDataEntityType().getProperty(name);
            if ("entry".equals(property.getKind()) && object.getRaw(name) != null) {
                object.getDynamicObjectCollection(name).forEach(this::assignIds);
            }
        }
    }

    public synchronized DynamicObject load(String entity, Object id) {
        Map<Long, DynamicObject> table = tables.get(entity);
        DynamicObject row = table == null || id == null ? null : table.get(Long.valueOf(id.toString()));
        return row == null ? null : row.copy();
    }

    public synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : tables.getOrDefault(entity, new LinkedHashMap<>()).values()) {
            if (QFilter.testAll(filters, row)) {
                out.add(row.copy());
            }
        }
        return out;
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = query(entity, filters);
        rows.forEach(row -> tables.get(entity).remove((Long)row.getPkValue()));
        return rows.size();
    }
}
