/*
 * Holds the shared services that plug-ins reach through static getters: a JSON parser backed by
 * one Gson instance, a decrypter, and a boot hook that stays null until setBootApi is called.
 */
package com.rendarel.apm.bootstrap.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The services that the core hands to plug-ins.
 */
public final class APIService {

    private static final Gson GSON = new Gson();

    private static final JsonAPI JSON_API = new JsonAPI() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> List<T> parseList(String json, Class<T> clazz) {
            // TypeToken.getParameterized builds the type List of clazz at run time, so Gson makes
            // elements of clazz instead of generic maps; the cast is unchecked.
            return (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        }

        @Override
        public <T> T parseObject(String json, Class<T> clazz) {
            return GSON.fromJson(json, clazz);
        }
    };

    private static volatile BootAPI bootApi;

    private static final DecryptAPI DECRYPT_API = new CipherDecryptAPI();

    private APIService() {
    }

    public static JsonAPI getJsonApi() {
        return JSON_API;
    }

    public static DecryptAPI getDecryptAPI() {
        return DECRYPT_API;
    }

    public static BootAPI getBootApi() {
        return bootApi;
    }

    public static void setBootApi(BootAPI api) {
        bootApi = api;
    }
}
