/*
 * Stand-in for com.squareup.duktape.Duktape (duktape-android), whose native engine cannot run off Android.
 * It keeps the members the app calls (create, evaluate, set, close) and hands the scripts on to the
 * Rhino JavaScript engine (org.mozilla:rhino), so they really run. Results come back as String,
 * Double, Boolean or null; script errors are thrown as RuntimeExceptions.
 */
package com.squareup.duktape;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Duktape implements Closeable {
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected void onContextCreated(Context cx) {
            super.onContextCreated(cx);
            // Rhino takes ES6 here, but Duktape implements ES5.1 with only parts of later
            // editions, so a script may run here and fail there.
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Interpreted mode: no classes are generated for the scripts.
            cx.setOptimizationLevel(-1);
        }
    };

    private ScriptableObject mScope;

    private Duktape() {
        mScope = (ScriptableObject) FACTORY.call(cx -> cx.initStandardObjects());
    }

    public static Duktape create() {
        return new Duktape();
    }

    /** Evaluates a script and returns the value of its last expression. */
    public synchronized Object evaluate(String script) {
        return evaluate(script, "?");
    }

    public synchronized Object evaluate(String script, String fileName) {
        final ScriptableObject scope = requireScope();
        return FACTORY.call(cx -> toJava(cx.evaluateString(scope, script, fileName, 1, null)));
    }

    /**
     * Binds a Java object to a global name; JavaScript can call the methods of the given interface on it.
     */
    public synchronized <T> void set(String name, Class<T> type, T object) {
        if (!type.isInterface()) {
            throw new UnsupportedOperationException("Only interfaces can be bound. Received: " + type);
        }
        final ScriptableObject scope = requireScope();
        FACTORY.call(cx -> {
            NativeObject binding = new NativeObject();
            binding.setParentScope(scope);
            binding.setPrototype(ScriptableObject.getObjectPrototype(scope));
            for (Method method : type.getMethods()) {
                binding.put(method.getName(), binding, new MethodFunction(object, method));
            }
            ScriptableObject.putProperty(scope, name, binding);
            return null;
        });
    }

    @Override
    public synchronized void close() {
        // Only the scope is dropped; the real class frees its native Duktape heap.
        mScope = null;
    }

    private ScriptableObject requireScope() {
        if (mScope == null) {
            throw new IllegalStateException("Duktape instance is closed");
        }
        return mScope;
    }

    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return value;
        }
        return Context.toString(value);
    }

    /** A JavaScript function that calls one interface method of a bound Java object. */
    private static final class MethodFunction extends BaseFunction {
        private final Object mTarget;
        private final Method mMethod;

        MethodFunction(Object target, Method method) {
            mTarget = target;
            mMethod = method;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Class<?>[] types = mMethod.getParameterTypes();
            Object[] javaArgs = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object arg = i < args.length ? args[i] : Undefined.instance;
                if (types[i] == boolean.class) {
                    javaArgs[i] = Context.toBoolean(arg);
                } else if (types[i].isPrimitive()) {
                    javaArgs[i] = Context.jsToJava(Context.toNumber(arg), types[i]);
                } else {
                    javaArgs[i] = arg == null || arg instanceof Undefined ? null : Context.jsToJava(arg, types[i]);
                }
            }
            try {
                Object result = mMethod.invoke(mTarget, javaArgs);
                return mMethod.getReturnType() == void.class ? Undefined.instance : Context.javaToJS(result, scope);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw Context.throwAsScriptRuntimeEx(e.getCause());
            }
        }
    }
}
