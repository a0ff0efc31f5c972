package com.adobe.sign.partner.jackson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ContainerNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

/**
 * Stores items of one type as ObjectNodes keyed by their "id" text, and rewrites the whole
 * <SimpleName>.json file under parentPath after every change. Writers lock on the Class object, so
 * every repository for the same type in this class loader shares one lock. Reads go to the
 * ConcurrentHashMap without that lock.
 */
public class FileSystemRepository<T> {
    public static final String ID_NAME = "id";
    
    /**
     * One to three digits, so "0" to "999" are read as array indices while walking a path, and
     * "1000" is read as a field name.
     */
    private static Pattern ARRAY_INDEX_RE = Pattern.compile("\\d{1,3}");
    
    private final ObjectMapper jsonMapper;
    private final Path parentPath;
    private final Class<T> type;
    private final ConcurrentHashMap<String, ObjectNode> itemMap;
    /**
     * Volatile so every thread sees the lazily resolved path; concurrent first calls all resolve
     * the same path.
     */
    private volatile Path filePath = null;
    
    public FileSystemRepository(
            Class<T> type, 
            Path parentPath, 
            ObjectMapper jsonMapper) {
        
        this.type = Objects.requireNonNull(
                type, 
                "Class<T> type is required");
                
        this.parentPath = Objects.requireNonNull(
                parentPath, 
                "Path partnerPath is required");
                
        this.jsonMapper = Objects.requireNonNull(
                jsonMapper,
                "ObjectMapper jsonMapper is required");
                
        this.itemMap = new ConcurrentHashMap<>();
    }
    
    /**
     * Creates parentPath only on the first call; later calls return the cached path.
     */
    protected Path ensureFilePath() throws IOException {
        if (this.filePath != null) 
            return this.filePath;
        
        Files.createDirectories(this.parentPath);
        this.filePath = this.parentPath.resolve(
                this.type.getSimpleName() + ".json");
        return this.filePath;
    }
    
    /**
     * A missing file leaves the map untouched. The file must hold a JSON array of objects that
     * each have an "id"; its entries are merged into the current map rather than replacing it. I/O
     * failures surface as IllegalStateException.
     */
    protected void readMap() {
        try {
            var file = this.ensureFilePath().toFile();
            if (!file.exists()) return;
            
            var nodes = (ArrayNode) this.jsonMapper.readTree(file);
            for (JsonNode node : nodes) {
                this.itemMap.put(node.get(ID_NAME).asText(), (ObjectNode) node);
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    protected void writeMap() {
        try {
            var file = this.ensureFilePath().toFile();
            // Writes all cached nodes as one JSON array, replacing the file. Element order follows
            // the hash map, not insertion order.
            this.jsonMapper.writeValue(file, this.itemMap.values());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * An empty map is taken to mean "not loaded yet", so every access to an empty repository
     * rereads the file. For this reason each removal that can empty the map also rewrites the
     * file; the emptied map then reloads as an empty array instead of bringing deleted items back.
     */
    protected void ensureMap() {
        synchronized(this.type) {
            if (this.itemMap.isEmpty()) {
                this.readMap();
            }
        }
    }
    
    protected static boolean isEitherNull(JsonNode node) {
        return node == null || node.isNull();
    }
    
    protected static JsonNode clone(JsonNode node) {
        return (node == null) ? null : node.deepCopy();
    }
    
    /**
     * Fills a missing or JSON-null id with a random UUID, changing the given node.
     */
    protected static ObjectNode ensureId(ObjectNode item) {
        var idNode = item.get(ID_NAME);
        if (isEitherNull(idNode)) {
            item.put(ID_NAME, UUID.randomUUID().toString());
        }
        return item;
    }
    
    /**
     * The next access reloads the items from the file. Every change is written immediately, so no
     * unsaved change is lost.
     */
    public void clearCache() {
        synchronized(this.type) {
            this.itemMap.clear();
        }
    }
    
    protected <S extends T> S asType(Class<S> type, ObjectNode node) {
        try {
            return this.jsonMapper.treeToValue(
                    node, 
                    type);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException(ex);
        }
    }
 
    protected <S extends T> Optional<S> asType(Class<S> type, Optional<ObjectNode> node) {
        try {
            if (node.isEmpty()) {
                return Optional.empty();
            }
            
            return Optional.of(this.jsonMapper.treeToValue(
                    node.get(), 
                    type));
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    protected ObjectNode asObjectNode(Object obj) {
        return (ObjectNode) this.jsonMapper.valueToTree(obj);
    }
    
    /**
     * returnType true converts the cached node to T, and false returns a deep copy; either way the
     * caller never holds the cached node.
     */
    protected <S> Optional<S> findNodeById(boolean returnType, String id) {
        this.ensureMap();
        
        var item = this.itemMap.get(id);
        return Optional.ofNullable(returnType ? (S) this.asType(
                    this.type,
                    item) : (S) clone(item));
    }
    
    /**
     * Gets the entity with the given id.
     * 
     * @param id must not be {@literal null}.
     * @return the entity with the given id or {@literal Optional#empty()} if none found.
     */
    public Optional<T> findById(String id) {
        return findNodeById(true, id);
    }
    
    /**
     * Returns whether an entity with the given id exists.
     * 
     * @param id must not be {@literal null}.
     * @return {@literal true} if an entity with the given id exists, {@literal false} otherwise.
     */    
    public boolean existsById(String id) {
        this.ensureMap();
        return this.itemMap.containsKey(id);
    }
   
    protected <S> Iterable<S> findNodeAll(boolean returnType) {
        this.ensureMap();
        
        var result = new ArrayList<S>();
        
        for (var item : this.itemMap.values()) {
            result.add(returnType ? (S) this.asType(
                    this.type,
                    item) : (S)clone(item));
        }
        
        return result;
    }
    
    /**
     * Returns all instances of the type.
     * 
     * @return all entities
     */    
    public Iterable<T> findAll() {
        return this.findNodeAll(true);
    }
    
    /**
     * Ids with no item are skipped, and a repeated id yields its item once per occurrence.
     */
    protected <S> Iterable<S> findNodeAllById(boolean returnType, Iterable<String> ids) {
        this.ensureMap();
        
        var result = new ArrayList<S>();
        
        for (var id : ids) {
            var item = this.itemMap.get(id);
            if (item == null) continue;
            result.add(returnType ? (S) this.asType(
                    this.type,
                    item) : (S)clone(item));
        }
        
        return result;
    }
    
    /**
     * Returns all instances of the type with the given IDs.
     * <p>
     * If some or all ids are not found, no entities are returned for these IDs.
     * 
     * @param ids must not be {@literal null} nor contain any {@literal null} values.
     * @return guaranteed to be not {@literal null}. The size can be equal or less than the number of given
     *         ids.
     */
    public Iterable<T> findAllById(Iterable<String> ids) {
        return this.findNodeAllById(true, ids);
    }
    
    /**
     * An item matches when every path's node equals the value converted to a tree, and an empty
     * map matches every item. JsonNode equality compares node type and value, so how a value
     * converts decides the match.
     */
    protected <S> Iterable<S> findNodeAllByPaths(boolean returnType, Map<String, Object> pathValueMap) {
        this.ensureMap();
        
        var pathEnties = pathValueMap.entrySet();
        var result = new ArrayList<S>();
        
        for (var item : this.itemMap.values()) {
            var found = true;
            for (var entry : pathEnties) {
                if (!item.at(entry.getKey()).equals(this.jsonMapper.valueToTree(entry.getValue()))) {
                    found = false;
                    break;
                }
            }
            
            if (!found) continue;
            result.add(returnType ? (S) this.asType(
                    this.type,
                    item) : (S)clone(item));
        }
        
        return result;
    }
    
    /**
     * Returns all instances of the type with the given values on the JSON pointer paths.
     * <p>
     * The {@code pathValueMap} is a map of JSON pointer paths (RFC 6901) to the values.
     * <p>
     * A key to an object field is represented by {@code /key}. A key to an array element is represented
     * by {@code /index} where index is an array index that starts with {@code 0}.
     * <p>
     * If some or all paths do not exist in some of the entities, the entities are not returned.
     * 
     * @param pathValueMap map of JSON pointer paths (RFC 6901) to values. Not {@literal null}.
     * @return an {@code Iterable} of entities with the given values on the JSON pointer paths.
     *         Guaranteed to be not {@literal null}.
     */
    public Iterable<T> findAllByPaths(Map<String, Object> pathValueMap) {
        return this.findNodeAllByPaths(true, pathValueMap);
    }
    
    /**
     * Returns the number of entities available.
     * 
     * @return the number of entities.
     */
    public long count() {
        this.ensureMap();
        
        return this.itemMap.size();
    }

    protected <S extends ObjectNode> S saveNode(S item) {
        // ensureId adds a random UUID to the caller's node before locking, so the returned node
        // carries the generated id.
        var id = ensureId(item).get(ID_NAME).asText();
        synchronized(this.type) {
            this.ensureMap();
            // A copy is stored so later changes to the returned node do not reach the cache.
            this.itemMap.put(id, (ObjectNode) clone(item));
            this.writeMap();
        }
        return item;
    }
    
    /**
     * Saves a given entity. Use the returned instance for further operations as the save
     * operation might have changed the entity instance completely.
     * 
     * @param item must not be {@literal null}.
     * @return the saved entity.
     */
    public <S extends T> S save(S item) {
        // The argument is not updated. The generated id appears only on the returned instance,
        // which is rebuilt as the argument's runtime class.
        return this.asType(
                (Class<S>) item.getClass(),
                this.saveNode(this.asObjectNode(item)));
    }
    
    protected <S> Iterable<S> saveNodeAll(Iterable<S> items) {
        var result = new ArrayList<S>();
        
        synchronized(this.type) {
            this.ensureMap();
            
            for (var item : items) {
                var node = (item instanceof ObjectNode) ? (ObjectNode) item : this.asObjectNode(item);
                var id = ensureId(node).get(ID_NAME).asText();
                // A caller-supplied ObjectNode is stored as a deep copy and returned as given,
                // with any generated id added in place. A converted entity's fresh node is stored
                // directly, and the entity comes back as a new instance of its runtime class.
                this.itemMap.put(id, (node == item) ? (ObjectNode) clone(node) : node);
                result.add((node == item) ? item : (S) this.asType(
                        (Class<T>) item.getClass(),
                        node));
            }
            
            // The whole batch is written once. Items sharing an id leave only the last one in the
            // map, while the result still holds every item.
            this.writeMap();
        }
        
        return result;
    }
    
    /**
     * Saves all given entities.
     * 
     * @param items must not be {@literal null}.
     * @return the saved entities will never be {@literal null}. The returned {@literal Iterable} will have the same size
     *         as the {@literal Iterable} passed as an argument.
     */
    public <S extends T> Iterable<S> saveAll(Iterable<S> items) {
        return this.saveNodeAll(items);
    }

    /**
     * Chooses index or field by the parent's own type, not by the segment. A non-numeric segment
     * under an array fails with NumberFormatException.
     */
    protected static JsonNode setObjectOrArray(
            ContainerNode<?> parent, 
            String nameOrIndex, 
            JsonNode child) {
        
        if (parent.isArray()) {
            ((ArrayNode)parent).set(Integer.parseInt(nameOrIndex), child);
        } else {
            ((ObjectNode)parent).set(nameOrIndex, child);
        }
        return child;
    }
    
    /**
     * Returns the child container under nameOrIndex. When that child is missing or JSON null, a
     * new container is created and attached so the next segment has a parent. An existing scalar
     * child fails the cast with ClassCastException.
     */
    protected ContainerNode<?> ensureObjectOrArray(
            ContainerNode<?> parent, 
            String nameOrIndex ) {
        
        boolean isIndex = parent.isArray() && ARRAY_INDEX_RE.matcher(nameOrIndex).matches();
        var jsonNode = isIndex ? parent.get(Integer.parseInt(nameOrIndex)) 
                : parent.get(nameOrIndex);
        
        if (isEitherNull(jsonNode)) {
            return (ContainerNode<?>) setObjectOrArray(
                    parent,
                    nameOrIndex,
                    (jsonNode != null && jsonNode.isArray()) ? this.jsonMapper.createArrayNode() : this.jsonMapper.createObjectNode());
        }
        
        return (ContainerNode<?>) jsonNode;
    }
    
    /**
     * Applies the JSON pointer path patches to an item in place, creating missing intermediate containers.
     */
    protected class Patcher implements BiFunction<String, ObjectNode, ObjectNode> {
        private final Map<String, Object> patches;
        
        public Patcher(Map<String, Object> patches) {
            this.patches = Objects.requireNonNull(
                    patches, 
                    "patches must be non-null");
        }
        
        @Override
        public ObjectNode apply(String id, ObjectNode item) {
            // Paths are applied in the map's iteration order, so the outcome of overlapping paths
            // such as /a and /a/b depends on that order.
            this.patches.forEach(
                    (path, value) -> {
                        if ((path == null) || (path.length() == 0) || (path.charAt(0) != '/')) 
                            throw new IllegalArgumentException("JSON Pointer path must start with /");
                        // Only the exact path "/id" is refused, which keeps the stored id equal to
                        // the map key.
                        if ("/id".equals(path)) {
                            throw new IllegalArgumentException("cannot patch the /id");
                        }
                        
                        Object o = item;
                        // Segments are used literally: "~0" and "~1" escapes are not decoded, and
                        // split drops trailing empty segments. "/a/b" gives ["a", "b"]; every
                        // segment but the last must resolve to a container, which is created if
                        // missing.
                        var pathNames = path.substring(1).split("/");
                        for (int i = 0; i < pathNames.length; i++) {
                            String name = pathNames[i];
                            if (i != pathNames.length - 1) {
                                o = ensureObjectOrArray((ContainerNode<?>) o, name); 
                                continue;
                            }
                            
                            setObjectOrArray((ContainerNode<?>) o, name, jsonMapper.valueToTree(value));
                        }
                    }
                    );
            return item;
        }
    }
    
    protected ObjectNode patchNode(String id, Map<String, Object> patches) {
        // A copy is returned so the caller cannot change the cached node.
        var patcher = new FileSystemRepository<T>.Patcher(patches);
        synchronized(this.type) {
            this.ensureMap();
            // Patching runs inside ConcurrentHashMap.compute on a copy of the cached node, and the
            // returned node replaces the entry. If one path throws, the cached node stays as it
            // was and the file is not rewritten.
            var item = this.itemMap.compute(id, (key, node) -> patcher.apply(key, (ObjectNode) clone(node)));
            this.writeMap();
            return (ObjectNode) clone(item); 
        }
    }
    
    /**
     * Patch the entity with the given id.
     * <p>
     * Note that {@code patches} consist of keys to an object
     * or an array field and the values to assign to the fields.
     * <p>
     * For example, consider the following entity:
     * <pre>
     * {
     *  "id": "entity-1",
     *  "nestedObject": {
     *      "nestedField": "some value"
     *   }
     * }
     * </pre>
     * Given {@code id = "entity-1"} and {@code patches = ["/nestedObject/nestedField", "a new value"]},
     * this {@code patch} method sets the value of {@code nestedField} to "a new value".
     * 
     * @param id must not be {@literal null}.
     * @param patches map of JSON pointer paths (RFC 6901) to values. Not {@literal null}.
     * @return the patched entity.
     * @throws IllegalArgumentException in case a path does not start with {@code /} or is {@code /id}.
     */
    public T patch(String id, Map<String, Object> patches) {
        return this.asType(
                this.type,
                this.patchNode(id, patches));
    }
    
    /**
     * Deletes the entity with the given id.
     * <p>
     * Note that if an entity is found to be deleted and therefore is present in the datasource when
     * the delete operation is called, it will be deleted. Otherwise, nothing happens.
     * 
     * @param id must not be {@literal null}.
     */
    public void deleteById(String id) {
        synchronized(this.type) {
            this.ensureMap();
            if (this.itemMap.remove(id) != null) {
                this.writeMap();
            }
        }
    }

    /**
     * Items without an id are ignored.
     */
    protected void deleteNode(ObjectNode item) {
        var idNode = item.get(ID_NAME);
        if (isEitherNull(idNode)) return;
        
        this.deleteById(idNode.asText());
    }
    
    /**
     * Deletes a given entity.
     * 
     * @param item must not be {@literal null}.
     */    
    public void delete(T item) {
        this.deleteNode(this.asObjectNode(item));
    }

    /**
     * Removes all ids under one lock and rewrites the file once, and only if something was
     * removed.
     */
    public void deleteAllById(Iterable<? extends String> ids) {
        synchronized(this.type) {
            this.ensureMap();
            var changed = false;
            
            for (String id : ids) {
                if (this.itemMap.remove(id) != null) {
                    changed |= true;
                }
            }
            
            if (changed) {
                this.writeMap();
            }
        }
    }
    
    protected void deleteNodeAll(Iterable<?> items) {
        var ids = new ArrayList<String>();
        
        for (var item : items) {
            var node = (item instanceof ObjectNode) ? (ObjectNode) item : this.asObjectNode(item);
            var idNode = node.get(ID_NAME);
            if (isEitherNull(idNode)) continue;
            
            ids.add(idNode.asText());
        }
        this.deleteAllById(ids);
    }
    
    public void deleteAll(Iterable<? extends T> items) {
        this.deleteNodeAll(items);
    }
    
    public void deleteAll() {
        synchronized(this.type) {
            this.ensureMap();
            // Writing the empty array stops the next ensureMap from reloading the deleted items.
            if (!this.itemMap.isEmpty()) {
                this.itemMap.clear();
                this.writeMap();
            }
        }
    }
    
}
