// Stand-in for the host platform's PluginProxy: calls the extensions registered for an extension point.
// The stand-in host has no extension registry, so no extension is ever registered.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(Collections.<T>emptyList());
    }

    /** Results of the call on every registered extension, in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
