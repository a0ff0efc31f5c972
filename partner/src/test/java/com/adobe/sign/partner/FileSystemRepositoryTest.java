/*
 * Tests a JSON file repository through save, JSON-pointer patches, reload from disk and delete. A
 * temp directory means each run starts empty. A second repository over the same directory acts as
 * a restart, so it must see what the first one wrote. It keeps its own cache, so the cache is
 * cleared before checking a delete made through the first repository.
 */
package com.adobe.sign.partner;

import static org.junit.jupiter.api.Assertions.*;

import com.adobe.sign.partner.jackson.FileSystemRepository;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileSystemRepositoryTest {

    /**
     * The plain ObjectMapper binds public fields without setters. oauth is a map, so patches can
     * add nested keys to it.
     */
    public static class Tenant {
        public String id;
        public String name;
        public Map<String, Object> oauth;
    }

    @Test
    void saveFindPatchAndDeleteSurviveAReload(@TempDir Path dir) {
        ObjectMapper mapper = new ObjectMapper();
        FileSystemRepository<Tenant> repo = new FileSystemRepository<>(Tenant.class, dir, mapper);
        Tenant t = new Tenant();
        t.name = "acme";
        Tenant saved = repo.save(t);
        assertNotNull(saved.id);
        // save returns an object that carries the new id and leaves the argument's id unset.
        assertNull(t.id);

        repo.patch(saved.id, Map.of("/oauth/apiPoint", "https://api.example/"));
        FileSystemRepository<Tenant> reloaded = new FileSystemRepository<>(Tenant.class, dir, mapper);
        Tenant found = reloaded.findById(saved.id).orElseThrow();
        assertEquals("acme", found.name);
        assertEquals("https://api.example/", found.oauth.get("apiPoint"));
        assertEquals(1, reloaded.count());

        // A patch of the id path is refused, and so is a path without a leading slash.
        assertThrows(IllegalArgumentException.class, () -> repo.patch(saved.id, Map.of("/id", "x")));
        assertThrows(IllegalArgumentException.class, () -> repo.patch(saved.id, Map.of("name", "x")));
        // a rejected patch leaves nothing behind; a numeric name under an object keeps its field
        Map<String, Object> partly = new LinkedHashMap<>();
        partly.put("/name", "changed");
        partly.put("/id", "x");
        // The map keeps insertion order, so the valid name change comes before the refused id
        // path. The next check shows that the name change was not kept.
        assertThrows(IllegalArgumentException.class, () -> repo.patch(saved.id, partly));
        assertEquals("acme", repo.findById(saved.id).orElseThrow().name);
        repo.patch(saved.id, Map.of("/oauth/1/a", "x"));
        repo.patch(saved.id, Map.of("/oauth/1/b", "y"));
        // Both patches land in one map under the key "1" and do not start a list, because oauth is
        // an object.
        assertEquals(Map.of("a", "x", "b", "y"), repo.findById(saved.id).orElseThrow().oauth.get("1"));

        repo.deleteById(saved.id);
        reloaded.clearCache();
        assertFalse(reloaded.existsById(saved.id));
        assertEquals(0, new FileSystemRepository<>(Tenant.class, dir, mapper).count());
    }
}
