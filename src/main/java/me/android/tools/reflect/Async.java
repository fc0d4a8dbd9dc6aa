/*
 * Builds dynamic proxies that move a service's observer-taking calls onto a background executor
 * and report their outcome on a foreground executor. When a call's last declared parameter type is
 * an Observer interface, the proxy queues a task from pack and returns null at once. Other calls
 * run directly on the real instance. ObserverWrapper reposts results and errors to the foreground
 * executor.
 */
package me.android.tools.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Async {

    /**
     * One unbounded cached pool, shared by every instance built with the one-argument constructor.
     */
    static final Executor defaultBackground = Executors.newCachedThreadPool();

    final Executor foreground, background;

    public Async(Executor foreground) {
        this(foreground, defaultBackground);
    }

    public Async(Executor foreground, Executor background) {
        this.foreground = foreground;
        this.background = background;
    }

    /* Can be applied per instance to selectively chain asynchronous calls to background
       thread pool operations */

    public <S> S wrap(Class< S > service, final S instance) {
        return proxy(service, new InvocationHandler() {
            @Override public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                Object ret = null;
                int nargs = args == null ? 0 : args.length;

                if (nargs > 0) {
                    // This tests the declared parameter type, not the argument, so a null observer
                    // still takes the async path, and the wrapper then drops the outcome.
                    Class< ? >type = m.getParameterTypes()[nargs - 1];
                    if (isValidObserver(type)) {
                        Observer< Object >obs = (Observer< Object >)args[nargs - 1];
                        background.execute(pack(m, instance, args, obs));
                        // The caller gets null right away; the real return value arrives only
                        // through the observer.
                        return ret;
                    }
                }
                try {
                    ret = m.invoke(instance, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so callers see the target method's own
                    // exception.
                    throw e.getCause();
                }
                return ret;
            }
        });
    }

    boolean isValidObserver(Class< ? >c) {
        // Only interfaces qualify, either Observer itself or ones extending it; a class
        // implementing Observer does not.
        return c.isInterface() && Observer.class.isAssignableFrom(c);
    }

    Runnable pack(final Method m, final Object x, final Object[] args, Observer< Object >obs) {
        final Observer< Object >wobs = new ObserverWrapper< Object >(obs, foreground);
        return new Runnable() {
            @Override public void run() {
                try {
                    /* Set the vacant observer parameter off ... */

                    args[args.length - 1] = null;
                    // The real method receives null in the observer slot, so it never sees the
                    // caller's observer. This overwrites the args array the proxy was given.
                    wobs.onResult(m.invoke(x, args));
                } catch (Throwable e) {
                    // invoke wraps the target's exceptions in InvocationTargetException, so
                    // getCause yields the method's own throwable.
                    wobs.onError(e.getCause());
                }
            }
        };
    }

    public interface Observer< ReturnType > {
        void onResult(ReturnType value);

        void onError(Throwable cause);
    }

    static class ObserverWrapper< T > implements Observer< T > {
        final Observer< T >base;
        final Executor exec;

        public ObserverWrapper(Observer< T > base, Executor exec) {
            this.base = base;
            this.exec = exec;
        }

        @Override public void onResult(final T result) {
            if (base != null) {
                exec.execute(new Runnable() {
                    @Override
                    public void run() {
                        base.onResult(result);
                    }
                });
            }
        }

        @Override public void onError(final Throwable error) {
            if (base != null) {
                exec.execute(new Runnable() {
                    @Override
                    public void run() {
                        base.onError(error);
                    }
                });
            }
        }
    }

    <T> T proxy(Class< T > type, InvocationHandler handler) {
        // Proxy.newProxyInstance accepts only interfaces, so the service type passed to wrap must
        // be an interface loaded by its own class loader.
        return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class< ? >[] { type }, handler);
    }
}
