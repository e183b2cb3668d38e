/*
 * Checks ApiResponse.isValid on raw Volley responses that all have HTTP 200, so validity depends
 * on the JSON body alone.
 */
package com.taltavik.tastykhana.net.base;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import java.util.Collections;
import org.junit.Test;

public class ApiResponseTest {
    private static boolean valid(String body) {
        return ApiResponse.isValid(new NetworkResponse(200, body.getBytes(UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false));
    }

    @Test
    public void envelopeWithSuccessCodeOrTrueStatusIsValid() {
        // A status_code of 200 or 201 counts as success whatever data holds, and so does a bare
        // status of true.
        assertTrue(valid("{\"status_code\":200,\"data\":{}}"));
        assertTrue(valid("{\"status_code\":201,\"data\":true}"));
        assertTrue(valid("{\"status\":true}"));
    }

    @Test
    public void errorCodesFalseStatusAndNonObjectsAreInvalid() {
        assertFalse(valid("{\"status_code\":404,\"data\":{\"message\":\"x\"}}"));
        assertFalse(valid("{\"status\":false}"));
        // A JSON array, even one holding a success code, and text that does not parse are both
        // rejected rather than thrown.
        assertFalse(valid("[{\"status_code\":200}]"));
        assertFalse(valid("not json {"));
    }
}
