/*
 * Parses JSON text into a list of, or one object of, a given class.
 */
package com.rendarel.apm.bootstrap.api;

import java.util.List;

public interface JsonAPI {

    <T> List<T> parseList(String json, Class<T> clazz);

    <T> T parseObject(String json, Class<T> clazz);
}
