/*
 * Records listener callbacks as arrays holding the method name followed by the arguments, kept in
 * arrival order in one list that its own monitor guards. Proxies from listener() append to the
 * list and call notifyAll. find and await wait on the same monitor until a matching entry exists,
 * while count, all and names take snapshots. Lookups always return the first match from the start
 * of the log, so a test expecting a later call of the same method calls clear() first.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test support: records every callback a listener interface receives, by method name, and lets
 * a test wait for one.
 */
public final class EventLog {
    private final List<Object[]> events = new ArrayList<Object[]>();

    /** A listener of the given interface whose every call is recorded. */
    public <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Object methods are answered locally and not recorded: equals and hashCode by
            // identity, and toString, the remaining case, as EventLog.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "EventLog";
            }
            synchronized (events) {
                Object[] event = new Object[(args == null ? 0 : args.length) + 1];
                event[0] = method.getName();
                if (args != null) System.arraycopy(args, 0, event, 1, args.length);
                events.add(event);
                events.notifyAll();
            }
            // Every recorded call returns null, which fits listener methods that return void or an
            // object.
            return null;
        }));
    }

    public BBDeviceController.BBDeviceControllerListener listener() {
        return listener(BBDeviceController.BBDeviceControllerListener.class);
    }

    /** Waits for the first recorded call of the named method and returns its arguments. */
    public Object[] await(String name) throws InterruptedException {
        Object[] args = find(name, 5000);
        assertNotNull("no " + name + " among " + names(), args);
        return args;
    }

    /** The arguments of the first recorded call of the named method, waiting at most timeoutMs; null if none. */
    public Object[] find(String name, long timeoutMs) throws InterruptedException {
        // The deadline is fixed once, so spurious wakeups and notifications for other names do not
        // stretch the total wait.
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        synchronized (events) {
            while (true) {
                for (Object[] event : events) {
                    if (event[0].equals(name)) {
                        Object[] args = new Object[event.length - 1];
                        System.arraycopy(event, 1, args, 0, args.length);
                        return args;
                    }
                }
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                // This check matters because wait(0) would block with no limit; with under 1 ms
                // left, toMillis gives 0 and find returns null instead.
                if (left <= 0) return null;
                events.wait(left);
            }
        }
    }

    /** How often the named method was called so far. */
    public int count(String name) {
        return all(name).size();
    }

    /** The first argument of every call of the named method so far, in order. */
    public List<Object> all(String name) {
        List<Object> firsts = new ArrayList<Object>();
        synchronized (events) {
            for (Object[] event : events) if (event[0].equals(name)) firsts.add(event.length > 1 ? event[1] : null);
        }
        return firsts;
    }

    public List<String> names() {
        List<String> names = new ArrayList<String>();
        synchronized (events) {
            for (Object[] event : events) names.add((String) event[0]);
        }
        return names;
    }

    public void clear() {
        synchronized (events) {
            events.clear();
        }
    }
}
