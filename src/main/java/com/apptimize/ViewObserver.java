/*
 * Wraps one Android view, held weakly, as a node in a tree of experiment hosts. It creates a child
 * observer for each observable child of a ViewGroup and works out the view's state from the
 * parent's config, using a selector built from the view class and index. It then applies that
 * state's substitutions and triggers. It also turns the view's geometry, bound properties (with
 * overrides) and child subtree into nested JSON. Most changes go through stop(), which recomputes
 * and reapplies state. The overrides map links bindings to forced values: revertOverrides writes
 * them to the view, and bindMethod queues them again when a bound setter fires.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewObserver implements ExperimentHost
{
    static final String tag = ViewObserver.class.getSimpleName();

    /**
     * Held weakly so the observer does not keep the view alive; every method that reads it returns
     * early or returns an empty result once it has been collected.
     */
    private final WeakReference<View> viewRef;
    private Experiment parent;
    private boolean destroyed;
    /**
     * Set from each applied state's version in applyState and not read anywhere else in this
     * class.
     */
    private Integer version;
    /**
     * Position of the view among all of its parent's children; buildSelector uses it.
     */
    private Integer index;
    ViewState state;
    private List<Trigger> triggers;
    /**
     * Values forced onto the view, one per binding; applyOverrides reports them, revertOverrides
     * writes them, and scheduleOverride acts only on bindings present here.
     */
    Map<BindingFactory<?, ?, ?>, Object> overrides;
    private List<ExperimentHost> children;
    /**
     * True while revertOverrides writes values, so that bindMethod ignores setter callbacks caused
     * by those writes instead of scheduling them again.
     */
    boolean applying;
    /**
     * Bindings currently being handled in bindMethod, so a reentrant call for the same binding
     * returns at once.
     */
    private Set<BindingFactory<?, ?, ?>> pending;

    private final ComponentFactory factory;
    final BindingRegistry registry;
    private final Dispatcher dispatcher;
    private final ActionRunner runner;

    public ViewObserver(View view, Experiment parent, Integer index, ComponentFactory factory)
    {
        this.destroyed = false;
        this.version = null;
        this.triggers = new ArrayList<>();
        this.applying = false;
        this.pending = new HashSet<>();

        this.viewRef = new WeakReference<>(view);

        this.parent = parent;
        this.index = index;
        this.overrides = new HashMap<>();

        this.factory = factory;
        this.registry = factory.getRegistry();
        this.dispatcher = factory.getDispatcher();
        this.runner = factory.getRunner();

        this.children = new ArrayList<>();
        this.state = ViewState.empty();
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        return this.buildJson();
    }

    @Override
    public void setEnabled(boolean active, Set<Experiment> retained)
    {
        // Runs unless the observer is destroyed and active is false. An observer missing from the
        // retained set writes its overrides back. Children are always passed false, so the whole
        // subtree is visited.
        if (!this.destroyed || active) {
            if (!retained.contains(this)) {
                this.revertAll();
            }
            for (Experiment child : this.children) {
                child.setEnabled(false, retained);
            }
        }
    }

    @Override
    public void start()
    {
        // State is applied before children are rebuilt, so the child.stop() calls inside
        // applyState reach the previous child list.
        this.stop();
        this.children = this.collectChildren();
    }

    @Override
    public void stop()
    {
        this.applyState(this.computeState());
    }

    private ViewState computeState()
    {
        final View view = this.viewRef.get();
        // A collected view yields an empty state, which still replaces a non-empty state and
        // clears its triggers in applyState.
        if (view == null) {
            return ViewState.empty();
        }
        // The parent's config chooses this view's state by its selector; the context gives access
        // to the registry, the view and the current overrides.
        return this.parent.getConfig().childState(this.buildSelector(view), new PropertyContext(this.registry, view, this.overrides));
    }

    @Override
    public void reset()
    {
        // The old children are kept so that, once the new tree's descendants are gathered, each
        // old child can be disabled; any child not in that set reverts its overrides.
        final List<ExperimentHost> previous = this.children;
        this.children = this.collectChildren();

        final Set<Experiment> descendants = new HashSet<>();
        this.applyTo(descendants);

        for (ExperimentHost child : previous) {
            child.setEnabled(false, descendants);
        }
    }

    @Override
    public void applyTo(Set<Experiment> out)
    {
        // Depth-first: each child is added and then its own descendants; being a Set, out ignores
        // repeats.
        for (ExperimentHost child : children) {
            out.add(child);
            child.applyTo(out);
        }

    }

    @Override
    public void addChild(Experiment parent, Integer index)
    {
        // Reparents only while not destroyed, but stop() always runs, so the state is recomputed
        // under whichever parent is current.
        if (!this.destroyed) {
            this.parent = parent;
            this.index = index;
        }
        this.stop();
    }

    @Override
    public void pause()
    {
        // Triggers come from the last applied state; only those whose event equals one fixed name
        // from the table run, and each runs through runSafely.
        for (Trigger trigger : triggers) {
            if (trigger.getEvent().equals(lookupTable[14])) {
                this.runner.runSafely(trigger.getAction());
            }
        }
    }

    @Override
    public void resume()
    {
        for (Trigger trigger : triggers) {
            if (trigger.getEvent().equals(lookupTable[20])) {
                this.runner.runSafely(trigger.getAction());
            }
        }
    }

    @Override
    public void destroy()
    {
        // Only setEnabled and addChild look at this flag; other calls keep working after
        // destruction.
        destroyed = true;
    }

    private JSONObject buildJson() throws JSONException
    {
        // Pending dispatcher work runs first, before the view is read.
        dispatcher.runPending();

        View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        JSONObject json = describeView(view);

        JSONArray properties = registry.describeProperties(view);
        applyOverrides(view, properties);
        // An empty property list is only logged along with the view class; the JSON is still
        // built.
        if (properties.length() == 0) {
            Logger.debug(tag, lookupTable[17] + view.getClass().getName());
        }

        JSONArray childJson = new JSONArray();
        // Each child builds its own subtree, so the result nests the whole observer tree under
        // this view.
        for (Experiment child : children) {
            childJson.put(child.toJson());
        }

        json.put(lookupTable[16], childJson);
        json.put(lookupTable[15], properties);

        return json;
    }

    // Replaces each extracted property value by the overridden one, if any.
    private void applyOverrides(View view, JSONArray properties) throws JSONException
    {
        for (int i = 0; i < properties.length(); i++) {
            JSONObject property = properties.getJSONObject(i);
            // The binding is found by the property's name field. With an override of 7 and an
            // extracted value of 5, the output field gets 7; without an override it gets 5.
            BindingFactory binding = registry.findBinding(view, property.getString(lookupTable[13]));
            Object value;
            if (this.overrides.containsKey(binding)) {
                value = this.overrides.get(binding);
            } else {
                value = property.get(lookupTable[12]);
            }
            property.put(lookupTable[11], value);
        }
    }

    protected List<ExperimentHost> collectChildren()
    {
        final List<ExperimentHost> result = new ArrayList<>();
        final View view = this.viewRef.get();
        if (view == null) {
            return result;
        }

        // Only ViewGroups have children. The index passed is the position among all children,
        // skipped ones included: if child 0 cannot be observed, child 1 still gets index 1.
        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view;

            int childrenCount = container.getChildCount();
            for (int i = 0; i < childrenCount; i++) {
                if (factory.canObserve(container.getChildAt(i))) {
                    ExperimentHost observer = this.factory.createObserver(container.getChildAt(i), this, i);
                    result.add(observer);
                }
            }
        }

        return result;
    }

    private void applyState(ViewState next)
    {
        // When both states are empty, nothing changes: version, triggers and listener stay as they
        // were.
        if (this.state.isEmpty() && next.isEmpty()) {
            return;
        }

        // Logs the old state's substitution count before the old state is replaced.
        DebugLog.logKeyValueWithStack((lookupTable[24] + index + lookupTable[23] + this.state.getSubstitutions().size()), this.viewRef.get());

        // The state must be assigned before children are stopped, since a child that reads this
        // observer's getConfig would otherwise see the old state.
        this.state = next;

        for (ExperimentHost child : children) {
            child.stop();
        }

        for (Substitution sub : this.state.getSubstitutions()) {
            DebugLog.logKeyValue(lookupTable[25], sub);
            this.runner.runSafely(sub.applyAllAction());
        }

        // Triggers are replaced as a whole, and then the attach-state listener is registered with
        // the view again.
        this.triggers = this.state.getTriggers();
        this.attachListener();

        this.version = next.getVersion();
    }

    @Override
    public ViewState getConfig()
    {
        return this.state;
    }

    @Override
    public List<AttributeMap> getRules()
    {
        View view = this.viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }
        // The parent's rule list plus this view's selector gives the selector path from the root
        // down to this view.
        List results = this.parent.getRules();
        results.add(this.buildSelector(view));
        return results;
    }

    protected AttributeMap buildSelector(View view)
    {
        return SelectorFactory.selectorFor(view.getClass(), lookupTable[19], index);
    }

    private void revertAll()
    {
        // An empty exclusion set means every override is written back to the view.
        this.revertOverrides(Collections.<BindingFactory>emptySet());
    }

    private static final String[] lookupTable;

    // The strings are stored XOR-encoded and decoded once when the class loads.
    static
    {
        final String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "",
        };
        final String[] decoded = new String[encoded.length];
        for (int t = 0; t < encoded.length; t++) {
            decoded[t] = decode(encoded[t]);
        }
        lookupTable = decoded;
    }

    /**
     * The key repeats every five characters, so character 5 uses the same key as character 0; the
     * result is interned, so equal decoded strings share one instance.
     */
    private static String decode(String encoded)
    {
        final char[] c = encoded.toCharArray();
        for (int y = 0; y < c.length; y++)
        {
            int key;
            switch (y % 5)
            {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 38;
                    break;
            }
            c[y] = (char) (c[y] ^ key);
        }
        return new String(c).intern();
    }

    private JSONObject describeView(View view) throws JSONException
    {
        final Point offset = ViewGeometry.getWindowOffset(view);
        final JSONObject json = new JSONObject();
        // Left and top are given in window coordinates: left 10 with a window offset x of 100 is
        // reported as 110.
        json.put(lookupTable[9], view.getLeft() + offset.x);
        json.put(lookupTable[8], view.getClass().getName());
        json.put(lookupTable[7], AttributeMap.toJsonArray(this.getRules()));
        json.put(lookupTable[5], this.listClickEvents(view));
        json.put(lookupTable[3], this.describeScroll(view));
        json.put(lookupTable[2], view.getWidth());
        json.put(lookupTable[10], view.getTop() + offset.y);
        json.put(lookupTable[4], view.getHeight());
        json.put(lookupTable[1], ViewGeometry.isVisible(view));
        // Drawing order is added only for ViewGroups on API level JELLY_BEAN_MR2 or later.
        if ((view instanceof  ViewGroup) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)){
            json.put(lookupTable[6], ChildrenSerializer.drawingOrder((ViewGroup)view));

        }
        return json;
    }

    protected JSONArray listClickEvents(View view)
    {
        final JSONArray events = new JSONArray();
        // Only a clickable view lists an event, a single fixed name; any other view gets an empty
        // array.
        if (view.isClickable()) {
            events.put(lookupTable[0]);
        }
        return events;
    }

    private JSONObject describeScroll(View view) throws JSONException
    {
        return new ScrollOffsetJson(this, view);
    }

    /**
     * SneakyThrows lets checked exceptions from setValue leave this method without being declared.
     */
    @SneakyThrows
    private void revertOverrides(final Collection<BindingFactory> excluded)
    {
        // Checked before the view is touched, since binding writes change the live view.
        dispatcher.checkMainThread();

        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }

        // The previous flag is saved and restored in finally, so nested calls leave it as they
        // found it even if setValue throws.
        final boolean wasApplying = this.applying;
        this.applying = true;
        try {
            if (!overrides.isEmpty()) {
                for (Map.Entry<BindingFactory<?, ?, ?>, Object> entry : overrides.entrySet()) {
                    final BindingFactory binding = entry.getKey();
                    if (!excluded.contains(binding)) {
                        boolean apply = true;
                        try {
                            // The write is skipped when the current value is JSON-equal to the
                            // override; if reading it fails with either caught exception, this is
                            // logged, apply stays true and the value is written anyway.
                            if (JsonUtils.jsonEquals(binding.getValue(view), entry.getValue())) {
                                apply = false;
                            }
                        } catch (CheckedFault e) {
                            Logger.warn(ViewObserver.tag, lookupTable[21] + binding.getName(), e);
                        } catch (JSONException e) {
                            Logger.warn(ViewObserver.tag, lookupTable[22] + binding.getName(), e);
                        }

                        if (apply) {
                            binding.setValue(view, entry.getValue());
                        }
                    }
                }
            }
        }
        finally {
            this.applying = wasApplying;
        }
    }

    private void scheduleOverride(final BindingFactory binding)
    {
        // Overrides may only be scheduled from the main thread; any other thread gets an
        // IllegalStateException.
        if (!DeviceUtils.isMainThread()) {
            throw new IllegalStateException(lookupTable[18]);
        }

        // Bindings with no override are ignored.
        if (!this.overrides.containsKey(binding)) {
            return;
        }

        final View view = this.viewRef.get();
        if (view == null) {
            return;
        }

        // The override is queued on the dispatcher rather than applied inline.
        dispatcher.dispatch(new OverrideTask(this, binding, view));

    }

    private void attachListener()
    {
        final View view = this.viewRef.get();
        if (view != null) {
            dispatcher.setAttachStateListener(view, new ViewListener(this, view));
        }
    }

    @Override
    public void bindMethod(BindingFactory bindingFactory, Method method)
    {
        // The finally block removes the binding from pending even if scheduleOverride throws, so
        // later calls for it are not blocked.
        if (this.applying || this.pending.contains(bindingFactory)) {
            return;
        }

        try {
            this.pending.add(bindingFactory);
            // The recursion check runs only while the config's disabled flag is set.
            if (ApptimizeConfig.disabled) {
                RecursionDetector.checkRecursion(bindingFactory, method);
            }
            this.scheduleOverride(bindingFactory);
            // The state is reapplied after the override task is queued.
            this.stop();
        }
        finally {
            this.pending.remove(bindingFactory);
        }
    }

    /**
     * Returns the reference itself, so callers must handle get() returning null.
     */
    protected WeakReference<View> getViewRef()
    {
        return viewRef;
    }
}
