/*
 * Parses a login reply with a custom Gson deserializer instead of field mapping. Each top-level
 * primitive value is kept as a string in a sorted map. A non-primitive "token" member becomes
 * OAuthData marked as logged in. Without registering getDeserializer's result for this type,
 * default Gson mapping applies instead and mData stays empty.
 */
package com.taltavik.tastykhana.data.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class FPLoginResponse {
    @SerializedName("token")
    private OAuthData mOauthData;

    private TreeMap<String,String> mData=  new TreeMap<String, String>();

    public TreeMap<String, String> getData() {
        return mData;
    }

    public OAuthData getOauthData() {
        return mOauthData;
    }

    /// deserializer
    public static JsonDeserializer<FPLoginResponse> getDeserializer() {
        return new JsonDeserializer<FPLoginResponse>() {
            @Override
            public FPLoginResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

                FPLoginResponse object = new FPLoginResponse();
                // Anything other than a JSON object yields an empty response with no token.
                if (json instanceof JsonObject) {
                    JsonObject jObject = json.getAsJsonObject();

                    for (Map.Entry<String, JsonElement> entry : jObject.entrySet()) {
                        // Numbers and booleans are stored by their string form, so 3600 becomes
                        // "3600". A JSON null is not a primitive and is skipped.
                        if (entry.getValue() instanceof JsonPrimitive) {
                            object.mData.put(entry.getKey(), entry.getValue().getAsString());
                        } else {
                            // A primitive "token" lands in the map above, not in OAuthData. Other
                            // nested objects and arrays are dropped.
                            if (entry.getKey().equals("token")) {
                                object.mOauthData = context.deserialize(entry.getValue(), OAuthData.class);
                                if(object.mOauthData !=null)
                                    object.mOauthData.setIsLogedIn(true);
                            }
                        }

                    }
                }
                return object;
            }
        };
    }
}
