/*
 * Rewrites one parsed class. For each hook it finds the matching method and constructor bodies and
 * inserts source snippets that call InterceptorDispatcher with a per-hook id, the target, the
 * arguments, the class name and the method name. onStart may replace the arguments, a normal
 * return passes the boxed result to onFinally, and a Throwable goes to onError and onFinally
 * before being rethrown. The class can also get an Object slot with accessors and TransformAccess,
 * and a method returning chosen field values with AttributeAccess; each is added at most once,
 * checked by method name.
 */
package com.rendarel.apm.core.transform;

import com.rendarel.apm.bootstrap.InterceptorDispatcher;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;

import java.util.List;

/**
 * Weaves interceptor calls into the methods of one class: onStart before the body (after super()
 * in a constructor), onError on a throw before it is rethrown, onFinally after both.
 */
final class ClassWeaver {

    /**
     * The snippets are compiled from source by javassist, so the dispatcher is named by its full
     * class name.
     */
    private static final String DISPATCHER = InterceptorDispatcher.class.getName();

    private final CtClass ctClass;

    /**
     * Internal name with slashes; it is put into every dispatcher call as a string constant and
     * into log messages.
     */
    private final String className;

    ClassWeaver(CtClass ctClass, String className) {
        this.ctClass = ctClass;
        this.className = className;
    }

    /**
     * @return the number of methods woven
     */
    int weave(Hook hook, ClassLoader interceptorLoader) {
        // The id is registered lazily, once per hook and class, so a hook that matches nothing
        // here registers no interceptor.
        int woven = 0;
        int id = -1;
        for (CtBehavior behavior : ctClass.getDeclaredBehaviors()) {
            // Static initializers are never hooked.
            if (behavior instanceof CtConstructor && ((CtConstructor) behavior).isClassInitializer()) {
                continue;
            }
            int modifiers = behavior.getModifiers();
            // Abstract and native methods have no body to weave, and bridge methods only forward
            // to another method, which is woven on its own.
            if (Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)
                    || (behavior.getMethodInfo().getAccessFlags() & AccessFlag.BRIDGE) != 0) {
                continue;
            }
            boolean constructor = behavior instanceof CtConstructor;
            List<String> parameters = Descriptors.parameterTypes(behavior.getSignature());
            if (!hook.matches(constructor, behavior.getName(), parameters)) {
                continue;
            }
            if (id < 0) {
                id = InterceptorDispatcher.register(interceptorLoader, hook.interceptor);
            }
            try {
                // A method that fails is logged and not counted; the remaining methods are still
                // tried.
                weave(behavior, constructor, parameters, id);
                woven++;
            } catch (Exception e) {
                LogFactory.getLogger().log(Level.SEVERE, "weave failed: " + className + "." + behavior.getName(), e);
            }
        }
        return woven;
    }

    private void weave(CtBehavior behavior, boolean constructor, List<String> parameters, int id)
            throws NotFoundException, CannotCompileException {
        String methodName = constructor ? "<init>" : behavior.getName();
        boolean isStatic = Modifier.isStatic(behavior.getModifiers());
        // In javassist source $0 is this; a static method passes null instead.
        String target = isStatic ? "null" : "$0";
        // For class a/B and method run this gives , "a/B", "run"); which closes every dispatcher
        // call.
        String tail = ", \"" + className + "\", \"" + methodName + "\");";
        StringBuilder before = new StringBuilder("{ Object[] apmArgs = ").append(DISPATCHER).append(".onStart(")
                .append(id).append(", ").append(target).append(", $args").append(tail);
        if (!parameters.isEmpty()) {
            // A non-empty result replaces the arguments in order; a value of the wrong type is skipped.
            before.append(" if (apmArgs != null && apmArgs.length > 0) { try {");
            for (int i = 0; i < parameters.size(); i++) {
                before.append(" if (apmArgs.length > ").append(i).append(") $").append(i + 1).append(" = ")
                        .append(unbox(parameters.get(i), "apmArgs[" + i + "]")).append(";");
            }
            before.append(" } catch (java.lang.RuntimeException apmE) { } }");
        }
        before.append(" }");
        // Constructors and void methods pass null as the result; otherwise $_ is boxed with ($w).
        boolean isVoid = constructor || CtClass.voidType.equals(((CtMethod) behavior).getReturnType());
        String after = "{ " + DISPATCHER + ".onFinally(" + id + ", " + target + ", $args, "
                + (isVoid ? "null" : "($w)$_") + tail + " }";
        // The handler of a constructor may cover super(), where this is not yet usable.
        String handlerTarget = constructor ? "null" : target;
        // onFinally is called here too, because code added by insertAfter runs only on a normal
        // return; the Throwable is then rethrown unchanged.
        String handler = "{ " + DISPATCHER + ".onError(" + id + ", " + handlerTarget + ", $args, $e" + tail
                + " " + DISPATCHER + ".onFinally(" + id + ", " + handlerTarget + ", $args, null" + tail
                + " throw $e; }";
        if (constructor) {
            ((CtConstructor) behavior).insertBeforeBody(before.toString());
        } else {
            behavior.insertBefore(before.toString());
        }
        behavior.insertAfter(after);
        // Catches every Throwable, errors included.
        behavior.addCatch(handler, ctClass.getClassPool().get("java.lang.Throwable"));
    }

    /**
     * Turns an Object expression into a parameter's type: a primitive is cast to its wrapper and
     * unboxed, so int gives ((java.lang.Integer) v).intValue(); any other type gets a plain cast
     * to its source-form name.
     */
    private static String unbox(String type, String value) {
        switch (type) {
            case "boolean": return "((java.lang.Boolean) " + value + ").booleanValue()";
            case "byte": return "((java.lang.Byte) " + value + ").byteValue()";
            case "char": return "((java.lang.Character) " + value + ").charValue()";
            case "short": return "((java.lang.Short) " + value + ").shortValue()";
            case "int": return "((java.lang.Integer) " + value + ").intValue()";
            case "long": return "((java.lang.Long) " + value + ").longValue()";
            case "float": return "((java.lang.Float) " + value + ").floatValue()";
            case "double": return "((java.lang.Double) " + value + ").doubleValue()";
            default: return "(" + type + ") " + value;
        }
    }

    /**
     * Adds one Object slot and TransformAccess.
     */
    void addAttribute() throws NotFoundException, CannotCompileException {
        // A class that already declares getLopsAttribute keeps what it has, so weaving twice adds
        // no second field.
        if (hasMethod("getLopsAttribute")) {
            return;
        }
        // Volatile, so a value set on one thread is seen on others.
        ctClass.addField(CtField.make("private volatile Object apmLopsAttribute;", ctClass));
        ctClass.addMethod(CtNewMethod.make("public Object getLopsAttribute() { return apmLopsAttribute; }", ctClass));
        ctClass.addMethod(CtNewMethod.make(
                "public void setLopsAttribute(Object value) { apmLopsAttribute = value; }", ctClass));
        ctClass.addInterface(ctClass.getClassPool().get("com.rendarel.apm.bootstrap.TransformAccess"));
    }

    /**
     * Adds AttributeAccess: the fields' current values in list order, null for an absent field.
     */
    void addFields(List<String> fields) throws NotFoundException, CannotCompileException {
        if (hasMethod("getLopsFileds")) {
            return;
        }
        // Fields [a, b] give an array of length 2; a slot stays null when its field is not found.
        StringBuilder body = new StringBuilder("public Object[] getLopsFileds() { Object[] values = new Object[")
                .append(fields.size()).append("];");
        for (int i = 0; i < fields.size(); i++) {
            String value = fieldValue(fields.get(i));
            if (value != null) {
                body.append(" values[").append(i).append("] = ").append(value).append(";");
            }
        }
        body.append(" return values; }");
        ctClass.addMethod(CtNewMethod.make(body.toString(), ctClass));
        ctClass.addInterface(ctClass.getClassPool().get("com.rendarel.apm.bootstrap.AttributeAccess"));
    }

    /**
     * Searches this class and then each superclass for the field, returning an expression that
     * reads it boxed. It returns null when no class in the chain declares the field or a
     * superclass cannot be found in the pool.
     */
    private String fieldValue(String name) {
        CtClass owner = ctClass;
        while (owner != null) {
            try {
                CtField field = owner.getDeclaredField(name);
                boolean isStatic = Modifier.isStatic(field.getModifiers());
                // Fields of this class and inherited non-private ones are read directly ("this."
                // for instance fields); a private field of a superclass cannot be reached from
                // this class's code, so it is read by name through
                // InterceptorDispatcher.readField.
                if (owner == ctClass || !Modifier.isPrivate(field.getModifiers())) {
                    return "($w) " + (isStatic ? "" : "this.") + name;
                }
                return DISPATCHER + ".readField(this, \"" + name + "\")";
            } catch (NotFoundException e) {
                try {
                    owner = owner.getSuperclass();
                } catch (NotFoundException notFound) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Looks only at methods this class declares, not inherited ones.
     */
    private boolean hasMethod(String name) {
        for (CtMethod method : ctClass.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
