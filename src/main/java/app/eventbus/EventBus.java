/*
 * Reflection-driven publish/subscribe bus. register scans a listener's public @Subscribe methods,
 * cached per class, and files one Subscriber per method under the class of its single parameter.
 * post looks up the subscribers of the event's exact runtime class and sends each one a Message
 * carrying a pooled Dispatch. MAIN subscribers go to the handler on the constructor's looper,
 * BACKGROUND ones to a HandlerThread. EventHandler invokes the method on the weakly held target
 * and returns the Dispatch to the pool. Unheard events may become DeadEvents, and failing
 * subscribers cause ExceptionEvent posts.
 */
package app.eventbus;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import exception.events.ExceptionEvent;
import app.util.Logger2;
import app.util.ObjectPool;

import net.midanex.sdk.event.util.DeadEvent;

public final class EventBus {

    public static final Logger2 LOG = Logger2.forCategory(
            Logger2.LogCategory.EVENT_BUS);

    /* STATIC METHOD CACHE */
    public static final Map<Class<?>, Set<Method>> classMethodCache =
            Collections.synchronizedMap(
                    new HashMap<Class<?>, Set<Method>>());

    /**
     * Keyed by the exact parameter class, with no supertype matching. Each value is a
     * LinkedHashSet, so delivery follows registration order, and code synchronizes on the set
     * itself while iterating or changing it.
     */
    public final Map<Class<?>, Set<Subscriber>> subscribers =
            Collections.synchronizedMap(
                    new HashMap<Class<?>, Set<Subscriber>>());

    /**
     * Listeners currently registered, compared by equals and hashCode; register and unregister
     * consult it so that repeats are ignored.
     */
    public final Set<Object> registered =
            Collections.synchronizedSet(
                    new HashSet<>());

    public final Map<Object, Set<Method>> registeredMethods =
            Collections.synchronizedMap(
                    new HashMap<Object, Set<Method>>());

    /**
     * Serves MAIN subscribers on whatever looper was passed in, which need not be the main looper.
     */
    public final EventHandler mainHandler;
    public final EventHandler backgroundHandler;

    public EventBus(Looper looper) {
        super();
        // INIT

        this.mainHandler = new EventHandler(looper);
        EventHandler handler;
        // The switch is on the constant BACKGROUND, so the first branch always runs and background
        // subscribers get their own started HandlerThread.
        switch(Subscribe.ThreadMode.BACKGROUND) {
            case BACKGROUND: {
                final HandlerThread thread = new HandlerThread("event-bus-bg");
                thread.start();
                handler = new EventHandler(thread.getLooper());
            } break;

            case MAIN:
            default: handler = new EventHandler(Looper.getMainLooper());
        }
        this.backgroundHandler = handler;

    }


    /**
     * Synchronized on the class, and cached per runtime class of the listener. getMethods includes
     * inherited public methods, and bridge methods are skipped so a generic override is not
     * registered twice. The first invalid annotated method throws IllegalArgumentException before
     * anything is cached, so the next call scans again.
     */
    public static synchronized Set<Method> findSubscriberMethods(Object listener) throws IllegalArgumentException {
        final Class<?> clazz = listener.getClass();

        Set<Method> result = classMethodCache.get(clazz);
        if (result != null) { return result;}

        Method[] methods = clazz.getMethods();
        result = Collections.synchronizedSet(new HashSet<Method>());

        for (Method method : methods) {
            if (method.isAnnotationPresent(Subscribe.class) && !method.isBridge()) {
                String methodError = method.toString();

                if (method.getParameterTypes().length != 1) { throw new IllegalArgumentException(
                        "@Event methods must have exactly one argument: " + methodError);
                }
                // Interfaces count as abstract here, so an interface parameter type is rejected
                // too.
                if (Modifier.isAbstract(method.getParameterTypes()[0].getModifiers())) { throw new IllegalArgumentException(
                        "@Event methods parameter must be a concrete subclass of Event: " + methodError);
                }
                if (!Modifier.isPublic(method.getModifiers())) { throw new IllegalArgumentException(
                        "@Event methods must be declared as public: " + methodError);
                }
                // Both void and boolean return types are accepted; any returned value is ignored
                // at dispatch.
                if (!void.class.equals(method.getReturnType())
                        && !boolean.class.equals(method.getReturnType())) { throw new IllegalArgumentException(
                        "@Event methods return type must be void: " + methodError);
                }
                result.add(method);
            }
        }
        classMethodCache.put(clazz, result);
        return result;
    }

    /**
     * Adds one tree line for the debug log: is_final picks the closing branch glyph for the last
     * entry, and a collected target prints as "null".
     */
    public static void appendSubscriber(StringBuilder sb, boolean is_final, Subscriber subscriber) {
        Object target = subscriber.target.get();
        String tName = target == null ? "null" : target.getClass().getSimpleName();
        sb.append('\n').append(is_final ? '\u2514' : '\u251c').append('\u2500')
        .append('\u2500').append(tName).append(".").append(subscriber.method.getName()).append("()");
    }

    public static void appendMethod(StringBuilder sb, boolean is_final, Method method, Class<?> type) {
        sb.append('\n').append(is_final ? '\u2514' : '\u251c').append('\u2500')
        .append('\u2500').append(method.getName()).append('(').append(type.getName()).append(')');
    }

    public static void appendNote(StringBuilder sb, String note) {
        sb.append('\n').append('\u2514').append('\u2500').append(note);
    }

    public static StringBuilder buildRegisterLog(Object listener, boolean registering) {
        return new StringBuilder().append('\u250c').append('\u2500')
                .append(registering ? "register(" : "unregister(")
                .append(listener.toString()).append(")");
    }

    /**
     * A DeadEvent also shows the class and identity hash of the event it wraps, so the lost event
     * can be told apart in the log.
     */
    public static StringBuilder buildPostLog(Object event) {
        StringBuilder sb = new StringBuilder().append('\u250c').append('\u2500').append("post(").append(event.getClass().getName());
        if (event instanceof DeadEvent) {
            Object e = ((DeadEvent) event).event;
            sb.append("<").append(e.getClass().getName()).append("@").append(Integer.toHexString(e.hashCode())).append(">");
        }
        return sb.append("@").append(Integer.toHexString(event.hashCode())).append(')');
    }

    /**
     * Never returns null: the first lookup of a type stores an empty set. Even a post to a type
     * nobody listens for therefore leaves an entry.
     */
    public final synchronized Set<Subscriber> getSubscribers(Class<?> type) {
        Set<Subscriber> result = this.subscribers.get(type);
        if (result == null) {
            result = new LinkedHashSet<>();
            this.subscribers.put(type, result);
        }
        return result;
    }


    /**
     * Post an event to all subscribers of its exact class.
     *
     * @param event the event to post
     * @param <T> Generic object
     */
    public synchronized <T> void post(final T event) {
        // A null event throws NullPointerException, and an event whose runtime class is abstract
        // throws IllegalArgumentException.
        if (event == null) { throw new NullPointerException("[event] must not be null");}
        // CHECK
        Class<?> type = event.getClass();
        if (Modifier.isAbstract(type.getModifiers())) { throw new IllegalArgumentException("[event] must be a concrete subclass of Event"); }

        final StringBuilder sb =
                LOG.debugEnabled ? buildPostLog(event) : null;
        // HANDLE
        final Set<Subscriber> subscribers = this.getSubscribers(type);
        // Holding the set's lock keeps register and unregister from changing it during the loop
        // below.
        synchronized (subscribers) {
            // With no subscribers, a DeadEvent, or an ExceptionEvent wrapping one, is only logged.
            // Any other event is wrapped in a DeadEvent, and only if something listens for
            // DeadEvent. Because DeadEvents are never rewrapped, this cannot recurse without end.
            if (subscribers.isEmpty()) {
                // ignore DeadEvent and ExceptionEvent of it
                if (event instanceof DeadEvent) {
                    if (sb != null) {
                        appendNote(sb, "Dead event ignored!");
                        LOG.debug(sb.toString());
                    }
                }
                else if (event instanceof ExceptionEvent
                        && ((ExceptionEvent) event).event instanceof DeadEvent) {
                    if (sb != null) {
                        appendNote(sb, "Dead event Exception thrown!");
                        LOG.debug(sb.toString());
                    }
                }
                else {
                    if (sb != null) {
                        appendNote(sb, "Dead event detected!");
                        LOG.debug(sb.toString());
                    }
                    // post a DeadEvent if there is at least one subscriber of DeadEvent
                    if (!getSubscribers(DeadEvent.class).isEmpty()) {
                        // Re-entering post on the same thread works because its monitor is
                        // re-entrant.
                        post(new DeadEvent<>(event));
                    }
                }
                return;
            }
            int totalSize = subscribers.size();
            // Counts positions so that the last subscriber gets the closing glyph; with three
            // subscribers, positions 1, 2 and 3 are produced and only the third is final.
            int i = 0; // 1 based position
            for (final Subscriber subscriber : subscribers) {
                // DEBUG
                if (sb != null) {
                    appendSubscriber(sb, ++i == totalSize, subscriber);
                }
                // **HANDLER
                final Message msg = Message.obtain();
                // Asynchronous messages, available from API 22, are not held back by the looper's
                // synchronization barriers.
                if (Build.VERSION.SDK_INT >= 22) {
                    msg.setAsynchronous(true);
                }
                switch (subscriber.threadMode) {
                    case BACKGROUND: {
                        msg.setTarget(this.backgroundHandler);
                    } break;

                    case MAIN:
                    default: msg.setTarget(this.mainHandler);
                }
                // reuse a pooled dispatch when available
                long now = SystemClock.elapsedRealtime();
                // Reuses a pooled Dispatch when acquire returns one; otherwise a new one is
                // allocated.
                Dispatch dispatch = (Dispatch) Dispatch.pool.acquire();
                if (dispatch != null) {
                    dispatch.subscriber = subscriber;
                    dispatch.event = event;
                    // The handler's debug log reports the gap between this timestamp and delivery.
                    dispatch.timestamp = now;
                } else {
                    dispatch = new Dispatch(subscriber, event, now);
                }
                msg.obj = dispatch;
                // Only queues the message; subscribers never run on post's own call stack.
                msg.sendToTarget();
            }
        }
        if (sb != null) {
            LOG.debug(sb.toString());
        }
    }

    /**
     * Registering the same listener again is ignored with a verbose log. Otherwise every annotated
     * method is added as a Subscriber under its parameter type, all under the bus lock.
     */
    public <T> void register(final T listener) {
        synchronized (this) {
            if (listener == null) { throw new NullPointerException("[listener] must not be null");}

            // DEBUG
            final StringBuilder sb = buildRegisterLog(
                    listener, true);
            // DO REGISTER
            if (this.registered.contains(listener)) {
                if (LOG.verboseEnabled) {
                    LOG.verbose(sb.append('\n')
                            .append('\u2514').append('\u2500').append('\u2500')
                            .append("already registered").toString());
                }
                return;
            }

            // Validation runs before the listener is recorded, so a rejected listener leaves no
            // state behind.
            final Set<Method> methods = findSubscriberMethods(listener);
            this.registered.add(listener);
            this.registeredMethods.put(listener, methods);

            int totalSize = methods.size();
            int i = 0; // 1 based position
            // populate the methods to the subscribers set

            for (final Method method : methods) {
                final Class<?> type = method.getParameterTypes()[0];

                // debug
                if (LOG.debugEnabled) {
                    appendMethod(sb, ++i == totalSize, method, type);
                }
                // populate the method
                final Set<Subscriber> subscribers = this.getSubscribers(type);
                synchronized (subscribers) {
                    subscribers.add(
                            new Subscriber(listener, method));
                }
            }
            if (LOG.debugEnabled) {
                if (methods.isEmpty()) {
                    sb.append('\n').append('\u2514')
                            .append('\u2500').append('\u2500')
                            .append("No @Event annotated method found");
                }
                LOG.debug(sb.toString());
            }
        }
    }

    /**
     * A listener that was never registered is ignored. Removal works by building fresh
     * Subscribers, which equal the stored ones because equality compares target, method and thread
     * mode.
     */
    public <T> void unregister(T listener) {
        synchronized (this) {
            // DEBUG
            final StringBuilder sb = buildRegisterLog(
                    listener, false);
            // DO UNREGISTER
            if (!this.registered.contains(listener)) {
                if (LOG.verboseEnabled) {
                    LOG.verbose(sb.append('\n')
                            .append('\u2514').append('\u2500').append('\u2500')
                            .append("not registered yet").toString());
                }
                return;
            }

            final Set<Method> methods = findSubscriberMethods(listener);
            this.registered.remove(listener);
            this.registeredMethods.remove(listener);

            int totalSize = methods.size();
            int i = 0; // 1 based position
            // remove the methods from the subscribers set

            for (final Method method : methods) {
                final Class<?> type = method.getParameterTypes()[0];

                // debug
                if (LOG.debugEnabled) {
                    appendMethod(sb, ++i == totalSize, method, type);
                }
                // remove the method
                final Set<Subscriber> subscribers = this.getSubscribers(type);
                synchronized (subscribers) {
                    subscribers.remove(
                            new Subscriber(listener, method));
                }
            }
            if (LOG.debugEnabled) {
                if (methods.isEmpty()) {
                    sb.append('\n').append('\u2514')
                            .append('\u2500').append('\u2500')
                            .append("No @Event annotated method found");
                }
                LOG.debug(sb.toString());
            }
        }
    }



    /**
     * Pairs a weakly held target with its method and the thread mode read from the method's
     * annotation. The hash is computed once from the target's hashCode, so it stays stable after
     * the target is collected. equals returns false once this target is gone.
     */
    public static final class Subscriber {

        public final WeakReference<Object> target;

        public final Method method;

        public final Subscribe.ThreadMode threadMode;

        public final int hash;

        public Subscriber(Object target, Method method) {
            super();
            // INITIALIZE

            this.target = new WeakReference<>(target);
            this.method = method;
            // save the thread mode
            this.threadMode = method.getAnnotation(Subscribe.class).thread();
            int result = target.hashCode();
            result = 31 * result + method.hashCode();
            result = 31 * result + threadMode.hashCode();
            this.hash = result;
        }

        @Override public boolean equals(Object o) {
            if (this == o) { return true;}
            if (o == null || Subscriber.class != o.getClass()) { return false;}
            Subscriber that = (Subscriber) o;
            Object this_target = this.target.get();
            // Targets are compared with equals, not identity, matching how registered looks
            // listeners up.
            return this_target != null && this_target.equals(that.target.get())
                    && this.method.equals(that.method)
                    && this.threadMode == that.threadMode;

        }

        @Override public int hashCode() {
            return this.hash;
        }
    }//--- END OF CLASS ---


    /**
     * Mutable message payload recycled through pool, so each post does not need to allocate one
     * per subscriber.
     */
    public static final class Dispatch {

        public static final ObjectPool pool = new ObjectPool(20);

        public Subscriber subscriber;

        public Object event;

        public long timestamp;

        public Dispatch(Subscriber subscriber, Object event, long timestamp) {this.subscriber = subscriber; this.event = event; this.timestamp = timestamp;}
    }//--- END OF CLASS ---


    /**
     * An inner class, so a failing subscriber can post an ExceptionEvent back onto the same bus.
     */
    public final class EventHandler extends Handler {

        public EventHandler(Looper duLieu) {super(duLieu);}

        /**
         * The Dispatch's fields are cleared before it goes back to the pool: events are posted from
         * other threads, which may take it from the pool at once.
         */
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final Object obj = msg.obj;
            // Messages that do not carry a Dispatch are ignored.
            if (!(obj instanceof Dispatch)) { return;}

            final Dispatch dispatch = (Dispatch) obj;
            final Object event = dispatch.event;
            final Subscriber subscriber = dispatch.subscriber;
            // An emptied Dispatch is simply returned to the pool without any call.
            if (event == null || subscriber == null) {
                // release
                dispatch.subscriber = null;
                dispatch.event = null;
                dispatch.timestamp = 0;
                Dispatch.pool.release(dispatch);
                return;
            }
            // @DEBUG
            if (LOG.debugEnabled) {
                Object target = subscriber.target.get();
                String tName = target == null ? "null" : target.getClass().getSimpleName();
                // The delay is the current elapsed time minus the post timestamp; for example,
                // posted at 1000 ms and handled at 1012 ms, it logs 12ms.
                LOG.debug(String.format(Locale.getDefault(), "\u2709\u2192 %s.%s(%s@%s) [%s] [%dms]",
                                            tName,
                                            subscriber.method.getName(),
                                            event.getClass().getSimpleName(),
                                            Integer.toHexString(event.hashCode()),
                                            subscriber.threadMode,
                                            SystemClock.elapsedRealtime() - dispatch.timestamp));
            }

            try {
                Object target = subscriber.target.get();
                // A collected target is only warned about; the event is not redelivered.
                if (target == null) {
                    // the event receiver seems no longer alive...
                    LOG.warn("Unable to invoke [%s], the target was GC'ed...",
                              subscriber.method.toGenericString());
                } else {
                    // Method.invoke wraps an exception thrown by the subscriber in
                    // InvocationTargetException, which is why the handler below logs getCause().
                    subscriber.method.invoke(target, event);
                }

            } // END [try] of [invoke]ing the receiver method
            catch (Exception e) {
                Throwable ex = e.getCause();
                if (LOG.errorEnabled) {
                    Log.e(LOG.tag, "Exception detected while invoking the Event receiver method!", ex);
                }
                // Not wrapping a failing ExceptionEvent again stops a throwing ExceptionEvent
                // handler from causing an endless chain of posts.
                if (event instanceof ExceptionEvent) {
                    if (LOG.infoEnabled) {
                        Log.i(LOG.tag, "ExceptionEvent throws an Error, do not re-create an ExceptionEvent...");
                    }
                } else {
                    // post a ExceptionEvent
                    EventBus.this.post(new ExceptionEvent<>(
                            e, event, subscriber.method, subscriber.target.get()));
                }
            }

            // [release] for storing in the pool for the future usage
            dispatch.subscriber = null;
            dispatch.event = null;
            dispatch.timestamp = 0;
            Dispatch.pool.release(dispatch);
        }
    }//--- END OF CLASS ---

}
