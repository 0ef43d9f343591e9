/*
 * Joins Java and the native library. invokeCppFun hands a call id and its arguments to native
 * code. Native code calls back through invokeJavaFun, whose opcode's upper 16 bits name the
 * registered invoker that handles it (3 is HTTP: 196609 to 196611).
 */
package com.bytedance.mobsec.matrix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MSJavaCppBridge {
    private static final Map<Integer, AbsJavaInvoker> sInvokers = new ConcurrentHashMap<>();

    private MSJavaCppBridge() {}

    public static Object invokeCppFun(int id, Object extra) {
        return invokeCppFun(id, 0, 0, null, extra);
    }

    public static Object invokeCppFun(int id, int type, long delay, String data, Object extra) {
        return nativeInvoke(id, type, delay, data, extra);
    }

    private static native Object nativeInvoke(int id, int type, long delay, String data, Object extra);

    public static void registerJavaInvoker(int group, AbsJavaInvoker invoker) {
        sInvokers.put(group, invoker);
    }

    /**
     * Called by native code. An opcode whose group has no invoker gives null.
     */
    public static Object invokeJavaFun(int opcode, int type, long delay, String data, Object extra) throws Throwable {
        AbsJavaInvoker invoker = sInvokers.get(opcode >> 16);
        return invoker == null ? null : invoker.invoke(opcode, type, delay, data, extra);
    }

    public abstract static class AbsJavaInvoker {
        /**
         * The base handling, for opcodes that a subclass does not handle: nothing, null.
         */
        public Object invoke(int opcode, int type, long delay, String data, Object extra) throws Throwable {
            return null;
        }
    }
}
