package com.sunmi.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @exclude 单例模式
 */
public final class SingletonManager {

    /**
     * 用于存放实例对象
     */
    private final Map<Class<?>, Object> INSTANCE_MAP = new ConcurrentHashMap<>();

    private SingletonManager () {}

    public static <T> T getObjectInstance(Class<T> clazz) {
        return SingletonHolder.INSTANCE.getObjectInstanceInner(clazz, null);
    }

    public static <T> T getObjectInstance(Class<T> clazz, Class<?>[] parameterTypes, Object... initargs) {
        return SingletonHolder.INSTANCE.getObjectInstanceInner(clazz, parameterTypes, initargs);
    }

    public static void removeObjectInstance(Class<?> clazz) {
        SingletonHolder.INSTANCE.removeObjectInstanceInner(clazz);
    }

    /**
     * Double-checked creation: the first containsKey runs unlocked on a concurrent map, and the
     * second check under the lock keeps two threads from both constructing. Any reflection failure
     * is only printed, nothing is stored, and null is returned; the next call tries again.
     */
    private <T> T getObjectInstanceInner(Class<T> clazz, Class<?>[] parameterTypes, Object... initargs) {
        if (!INSTANCE_MAP.containsKey(clazz)) {
            synchronized(INSTANCE_MAP) {
                if (!INSTANCE_MAP.containsKey(clazz)) {
                    try {
                        // A null parameterTypes selects the no-argument constructor. setAccessible
                        // lets classes with private constructors be created here.
                        Constructor<T> con = clazz.getDeclaredConstructor(parameterTypes);
                        con.setAccessible(true);
                        INSTANCE_MAP.put(clazz, con.newInstance(initargs));
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return (T) INSTANCE_MAP.get(clazz);
    }

    /**
     * 移除实例对象
     * @param clazz 要移除实例的类
     */
    private void removeObjectInstanceInner(Class<?> clazz) {
        // After removal, the next getObjectInstance call builds a new instance.
        synchronized(INSTANCE_MAP) {
            INSTANCE_MAP.remove(clazz);
        }
    }

    /**
     * The holder class defers creating the manager until first use, and class initialisation makes
     * that creation happen once.
     */
    private static class SingletonHolder {
        private static final SingletonManager INSTANCE = new SingletonManager();
    }
}
