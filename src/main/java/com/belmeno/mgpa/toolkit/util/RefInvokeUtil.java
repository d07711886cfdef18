package com.belmeno.mgpa.toolkit.util;

import java.lang.reflect.Method;

/**
 * Reflection lookups that give null instead of throwing when a class or method is missing.
 */
public class RefInvokeUtil {

    /**
     * 按名称加载类
     *
     * @param className 全限定类名
     * @return the class, or null when it is not on the class path
     */
    public static Class<?> getClassForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /**
     * 查找方法（含非 public 方法）
     *
     * @param clazz          类，可为 null
     * @param methodName     方法名
     * @param parameterTypes 参数类型
     * @return the accessible method, or null when the class is null or has no such method
     */
    public static Method getClassMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        if (clazz == null) {
            return null;
        }
        try {
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }
}
