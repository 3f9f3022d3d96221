// Stand-in for Forge's event bus: instance or static @SubscribeEvent listeners, called by event type in priority order; cancelled events skip listeners that did not ask for them; as Forge's, it refuses an instance with static listeners, a class with instance ones, and a target with none.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class IEventBus {
    private record Listener(Object target, Method method, SubscribeEvent subscription) {}

    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Registering the same target twice adds its listeners again here, while Forge skips a target
     * it already holds.
     */
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        int before = listeners.size();
        for (Method method : type.getMethods()) {
            SubscribeEvent subscription = method.getAnnotation(SubscribeEvent.class);
            if (subscription == null) continue;
            // Unlike Forge, this stub does not check that a listener takes exactly one event
            // parameter, so a wrong signature can only fail later, in post.
            if (Modifier.isStatic(method.getModifiers()) != statics) {
                throw new IllegalArgumentException("Expected @SubscribeEvent method " + method + (statics ? " to be static" : " to NOT be static")
                        + " because register() was called with " + (statics ? "a class type." : "an instance."));
            }
            listeners.add(new Listener(statics ? null : target, method, subscription));
        }
        if (listeners.size() == before) {
            throw new IllegalArgumentException(type + " has no @SubscribeEvent methods, but register was called anyway.");
        }
        listeners.sort(Comparator.comparing(listener -> listener.subscription().priority()));
    }

    public boolean post(Event event) {
        for (Listener listener : List.copyOf(listeners)) {
            if (!listener.method().getParameterTypes()[0].isInstance(event)
                    || event.isCanceled() && !listener.subscription().receiveCanceled()) {
                continue;
            }
            try {
                listener.method().invoke(listener.target(), event);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException cause ? cause : new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }

    public void unregisterAll() { listeners.clear(); }
}
