/*
 * Boots its own server to test the maintenance endpoints: scheduled repeating broadcasts kept
 * under an id, listing and cancelling them, and kicking every online player.
 */
package net.brarezo.webconsole;

import static net.brarezo.webconsole.TestServer.eventually;
import static net.brarezo.webconsole.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 29: repeating broadcasts and kicking everyone. */
class MaintenanceTest {

    @TempDir Path dir;

    @Test
    void scheduleListCancelAndKickAll() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            String t = s.login("owner", "pw");
            // A schedule with an empty message is refused with 400.
            assertEquals(400, s.post("/api/admin/maintenance/schedule", "{\"id\":\"m1\",\"message\":\"\"}", t).statusCode());
            s.post("/api/admin/maintenance/schedule", "{\"id\":\"m1\",\"message\":\"soon\",\"intervalMin\":5}", t);
            JsonNode tasks = json(s.get("/api/admin/maintenance/tasks", t));
            assertEquals("m1", tasks.get(0).get("id").asText());
            assertFalse(tasks.get(0).get("cancelled").asBoolean());

            assertEquals(200, s.post("/api/admin/maintenance/cancel", "{\"id\":\"m1\"}", t).statusCode());
            // A cancelled task is dropped from the list, so cancelling it again gives 404.
            assertEquals(0, json(s.get("/api/admin/maintenance/tasks", t)).size());
            assertEquals(404, s.post("/api/admin/maintenance/cancel", "{\"id\":\"m1\"}", t).statusCode());

            // players.yml puts Alice and Bob online, so two are kicked; the kicks happen later, so
            // the online list is polled until it is empty.
            assertEquals("2 人をキックしました", json(s.post("/api/admin/maintenance/kickall", "{}", t)).get("message").asText());
            eventually(() -> json(s.get("/api/admin/online", t)).size() == 0);
        }
    }
}
