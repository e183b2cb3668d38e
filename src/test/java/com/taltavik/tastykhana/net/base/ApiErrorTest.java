/*
 * Builds ApiError straight from a Volley NetworkResponse with a JSON body, so no server or screen
 * is needed. The tests check which keys of the body fill which getters.
 */
package com.taltavik.tastykhana.net.base;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import java.util.Collections;
import org.junit.Test;

public class ApiErrorTest {
    /**
     * The HTTP status is always 422 here, yet getErrorCode returns the body's status_code, for
     * example 404 in the first test.
     */
    private static ApiError error(String body) {
        return new ApiError(new NetworkResponse(422, body.getBytes(UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false));
    }

    @Test
    public void readsCodeMessageAndExceptionTypeFromData() {
        ApiError e = error("{\"status_code\":404,\"data\":{\"message\":\"No area\",\"developer_message\":\"dev\","
                + "\"exception_type\":\"ApiObjectDoesNotExistException\"}}");
        assertEquals(404, e.getErrorCode());
        assertEquals("No area", e.getMessage());
        assertEquals("dev", e.getStatus());
        assertEquals("ApiObjectDoesNotExistException", e.getExceptionType());
    }

    @Test
    public void fieldErrorsFillTheListAndLeaveTheMessage() {
        ApiError e = error("{\"status_code\":422,\"data\":{\"items\":[{\"field_name\":\"email\","
                + "\"violation_messages\":[\"taken\"]}]}}");
        // A body with only field items gives one entry per item, each holding its field name and
        // messages, while the message stays null.
        assertEquals(1, e.getErrorList().size());
        assertEquals("email", e.getErrorList().get(0).getFieldName());
        assertEquals("taken", e.getErrorList().get(0).getViolationMessagess().get(0));
        assertNull(e.getMessage());
    }

    @Test
    public void topLevelDescriptionOverridesAndMissingFieldsAreEmpty() {
        // The top-level error_description supplies the message when data.message is null; missing
        // developer_message and exception_type read as empty strings, not null.
        ApiError e = error("{\"status_code\":400,\"data\":{\"message\":null},\"error_description\":\"Bad password\"}");
        assertEquals("Bad password", e.getMessage());
        assertEquals("", e.getExceptionType());
        assertEquals("", e.getStatus());
    }
}
