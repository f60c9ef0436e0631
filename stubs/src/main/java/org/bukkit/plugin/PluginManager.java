// Stand-in for the Paper server's API (see README): the loaded plugins and their event handlers.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(EventHandler how, Listener listener, Method method) {}

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getDescription().getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    /** Registers the listener's public {@code @EventHandler} methods. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count and the plugin is ignored; Bukkit also takes non-public
        // handlers and drops them when the plugin is disabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler how = method.getAnnotation(EventHandler.class);
            if (how != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(how, listener, method));
            }
        }
    }

    /** Runs the handlers that take the event, LOWEST first, skipping ignoreCancelled ones once it is cancelled. */
    public void callEvent(Event event) {
        List<Handler> ordered = new ArrayList<>(handlers);
        ordered.sort(Comparator.comparing(handler -> handler.how().priority()));
        for (Handler handler : ordered) {
            boolean skip = handler.how().ignoreCancelled() && event.isCancelled();
            if (!skip && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    // Here a failing handler ends the call; Bukkit logs it and goes on.
                    throw new IllegalStateException("Could not pass " + event + " to " + handler.listener(), e);
                }
            }
        }
    }
}
