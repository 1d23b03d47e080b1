/* Stand-in of the server API (stubs/), written from what MobGuard calls. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Calls the registered @EventHandler methods of an event's class and its superclasses. */
public class PluginManager {
    private record Registration(Class<?> eventType, EventHandler info, Method method, Listener listener) {
    }

    private final List<Registration> registrations = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count and plugin is ignored; Bukkit also registers non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.getParameterCount() != 1) continue;
            Class<?> eventType = method.getParameterTypes()[0];
            if (Event.class.isAssignableFrom(eventType)) {
                registrations.add(new Registration(eventType, info, method, listener));
            }
        }
        registrations.sort(Comparator.comparing(r -> r.info().priority()));
    }

    /** Runs the handlers in priority order, skipping ignoreCancelled ones once it is cancelled. */
    public void callEvent(Event event) {
        for (Registration r : registrations) {
            if (!r.eventType().isInstance(event) || (r.info().ignoreCancelled() && event.isCancelled())) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                // A failing handler throws here; Bukkit logs it and runs the rest.
                Throwable cause = ex instanceof InvocationTargetException ite ? ite.getCause() : ex;
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to " + r.method().getName(), cause);
            }
        }
    }
}
