/*
 * Parses JVM method descriptors into Java source type names, so that the parameter lists of hooks
 * and the signatures from javassist compare as equal strings.
 */
package com.rendarel.apm.core.transform;

import java.util.ArrayList;
import java.util.List;

/**
 * Type names of a method descriptor in source form, the form that javassist uses.
 */
final class Descriptors {

    private Descriptors() {
    }

    static List<String> parameterTypes(String descriptor) {
        List<String> types = new ArrayList<String>();
        // Index 0 is '(', so parsing starts after it and stops at ')', ignoring the return type;
        // "(I[Ljava/lang/String;)V" gives [int, java.lang.String[]].
        int i = 1;
        while (descriptor.charAt(i) != ')') {
            int dims = 0;
            // Each leading [ is one array dimension, added as [] after the element name.
            while (descriptor.charAt(i) == '[') {
                dims++;
                i++;
            }
            StringBuilder name = new StringBuilder();
            char c = descriptor.charAt(i);
            if (c == 'L') {
                int end = descriptor.indexOf(';', i);
                name.append(descriptor.substring(i + 1, end).replace('/', '.'));
                i = end + 1;
            } else {
                name.append(primitive(c));
                i++;
            }
            for (int d = 0; d < dims; d++) {
                name.append("[]");
            }
            types.add(name.toString());
        }
        return types;
    }

    /**
     * "[Ljava.lang.String;" and "java.lang.String[]" both give "java.lang.String[]".
     */
    static String sourceForm(String typeName) {
        if (typeName == null || !typeName.startsWith("[")) {
            return typeName;
        }
        // Wraps the array name as the only parameter of a descriptor and parses it, so "[I" gives
        // "int[]"; dots become slashes first because a descriptor uses slashes.
        return parameterTypes("(" + typeName.replace('.', '/') + ")V").get(0);
    }

    private static String primitive(char c) {
        switch (c) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            // Any other code, V included, maps to void.
            default: return "void";
        }
    }
}
