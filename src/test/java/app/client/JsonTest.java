package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.ixvirex.rpdb.shared.api.response.BulkResponse;
import de.ixvirex.rpdb.shared.api.response.ErrorResponse;
import de.ixvirex.rpdb.shared.models.Profile;
import de.ixvirex.rpdb.shared.models.SocketExecutionResponse;
import de.ixvirex.rpdb.shared.models.SocketMessage;
import de.ixvirex.rpdb.shared.models.SocketResponse;

/**
 * The program's JSON: the models that read and write themselves by field id, and the error bodies.
 */
class JsonTest {

    @Test
    void socketMessagesAreReadByTheirKeys() {
        // The unknown key "unknown" must be ignored.
        SocketMessage message = new Injector().fromJson("{\"type\":\"update\",\"unknown\":{\"x\":[1]},\"update\":{\"version\":4,"
                + "\"versionDateString\":\"2030-01-01T10:00:00\",\"entry\":{\"deleted\":[3],\"deletedPre\":[],\"updated\":[],"
                + "\"created\":[{\"id\":5,\"dateTimeString\":\"2030-01-01T10:00:00\",\"attribute\":{\"id\":2}}]}}}", SocketMessage.class);
        assertEquals(SocketMessage.Type.update, message.getType());
        assertEquals(4L, message.update.version);
        // The date must be parsed before summary() is called. The summary shows it as dd.MM.yyyy
        // HH:mm:ss, and its two trailing spaces belong to the text.
        message.update.parseVersionDate();
        assertEquals("[Version 4 from 01.01.2030 10:00:00] Entries: 1 deleted | 0 updated | 1 created  ", message.update.summary());
        assertEquals(5L, message.update.entry.created.get(0).id);

        // The type "no_db" maps to the constant noDB, and its list is read from the key "noDB".
        SocketMessage noDb = new Injector().fromJson("{\"type\":\"no_db\",\"noDB\":[{\"id\":-1}]}", SocketMessage.class);
        assertEquals(SocketMessage.Type.noDB, noDb.getType());
        assertEquals(-1L, noDb.noDB.get(0).id);
    }

    @Test
    void executionResponsesAreWrittenUnderTheKeysTheServerReads() {
        SocketResponse response = new SocketResponse();
        response.executionResponse = new SocketExecutionResponse(7, "done\n", 0);
        String json = new Injector().toJson(response);
        // Key names and their order are compared exactly.
        assertEquals("{\"exec_response\":{\"isEntry\":false,\"entryId\":7,\"response\":\"done\\n\",\"responseCode\":0}}", json);
        SocketExecutionResponse read = new Injector().fromJson(json, SocketResponse.class).executionResponse;
        // format(false) puts the return code on a line before the output.
        assertEquals("0\ndone\n", read.format(false));
        // Reading a Profile whose keys are in another order must write the same JSON.
        assertEquals(new Injector().toJson(new Profile(1, "All", 2, List.of(3L))),
                new Injector().toJson(new Injector().fromJson("{\"sortOrder\":2,\"attributes\":[3],\"name\":\"All\",\"id\":1}", Profile.class)));
    }

    @Test
    void errorAndBulkBodiesAreUnwrapped() {
        ErrorResponse error = ErrorResponse.fromJson("{\"error\":{\"message\":\"Nope\",\"id\":\"AUTH_TOKEN_INCORRECT\",\"code\":401,\"backtrace\":[\"a\"]}}");
        assertEquals("Nope", error.getMessage());
        assertEquals("AUTH_TOKEN_INCORRECT", error.getId());
        assertEquals((short) 401, error.getCode());
        // A body without "error" gives null.
        assertNull(ErrorResponse.fromJson("{\"other\":1}"));

        BulkResponse<Object> bulk = BulkResponse.fromJson("{\"overview\":{\"successful\":1,\"errors\":1,\"exists\":0},\"response\":["
                + "{\"status\":\"success\",\"code\":200,\"data\":{\"id\":9,\"dateTimeString\":\"2030-01-01T10:00:00\"}},"
                + "{\"status\":\"error\",\"code\":404,\"error\":{\"message\":\"gone\",\"id\":\"NOT_FOUND\",\"code\":404}}]}",
                new BulkTypeHolder(null).getType());
        assertEquals(9L, bulk.getResponse().get(0).getEntry().id);
        assertEquals(404, bulk.getResponse().get(1).getCode());
        // One success and one error make both checks false.
        assertTrue(!bulk.getOverview().allSuccessful() && !bulk.getOverview().allError());
    }
}
