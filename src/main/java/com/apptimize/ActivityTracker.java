/*
 * Tracks activities, fragments and popup windows, and keeps a weak map from root views to Page
 * objects that apply the current style configuration. The constructor registers this tracker with
 * the hook registry, experiment manager, image loader, dispatcher and lifecycle registry, so
 * lifecycle, fragment and snapshot events all arrive here. styleVersion and styles are shared
 * state: createPage copies them into every new PageContext, and applyStyles replaces them before
 * it rebinds live pages. updateRoot is the single place where a page is created, bound or
 * destroyed.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTracker implements LifecycleObserver, ExperimentListener {
    private static final String TAG = ActivityTracker.class.getSimpleName();
    /**
     * Looked up by index: 0 is the skipped-activity debug prefix, 1 is the request message key, 2
     * is the request warning.
     */
    private static final String[] strings = {"", "", ""};

    final Dispatcher dispatcher;
    final boolean explicitEnablingRequired;
    /**
     * Weak keys, so an entry goes away once its activity or fragment is collected; activities get
     * their flag in activityCreated, fragments in onActivity.
     */
    final Map<Object, Boolean> explicitlyEnabled = new WeakHashMap<>();
    /**
     * Fragments that have started; onResume refreshes only for these, and removeFragment drops
     * them.
     */
    final Registry<Object> fragments = new Registry<>();
    /**
     * Pages whose owner is not an Activity; applyStyles keeps such a page only while it is still
     * tracked here.
     */
    final Registry<Page> popups = new Registry<>();
    /**
     * Root or bound view to page, weakly keyed so discarded views drop out; handleViewBound can
     * map several views to the same page.
     */
    private final Map<View, Page> pages = new WeakHashMap<>();
    private final LifecycleObserverRegistry hooks;
    private final PairingConnection connection;
    private final ExperimentManager experiments;
    final ComponentFactory factory;
    private final ViewEventForwarder forwarder = new ViewEventForwarder(this);
    private final ActivityWatcher watcher = new ActivityWatcher(this);
    /**
     * Null until the first snapshot is applied; each new PageContext gets the value current at its
     * creation.
     */
    private Integer styleVersion;
    private List<ConfigSnapshot> styles = new ArrayList<>();
    /**
     * Set in activityStarted and changed through setForeground; onResume uses it to gate
     * refreshes.
     */
    private boolean foreground;

    /**
     * Registration comes before refresh(), so a snapshot that already exists is applied at once
     * through onUpdate and later updates arrive through the listeners.
     */
    public ActivityTracker(ClassLoader classLoader, LifecycleObserverRegistry hooks, PairingConnection connection,
                           AppContext appContext, ExperimentManager experiments, Dispatcher dispatcher,
                           ImageCacheLoader images, boolean explicitEnablingRequired) {
        // With no registry given, one is built from the class loader, and this tracker is then
        // added to it as an observer.
        this.hooks = hooks != null ? hooks : new LifecycleObserverRegistry(classLoader);
        this.connection = connection;
        this.experiments = experiments;
        this.dispatcher = dispatcher;
        this.explicitEnablingRequired = explicitEnablingRequired;
        this.factory = new ComponentFactory(dispatcher);
        images.setListener(this);
        dispatcher.setBackgroundCallback(new BackgroundCallback(this, null));
        this.hooks.addObserver(this);
        experiments.addExperimentListener(this);
        // Lifecycle callbacks come through an ActivityLifecycleForwarder, which calls back into
        // this tracker.
        new LifecycleRegistry(appContext.getContext()).register(new ActivityLifecycleForwarder(this, null));
        // Schedules the first ActivityForwarder, to run when an activity starts.
        watcher.watch();
        refresh();
    }

    /**
     * Stores the explicit-enable result for the activity so that onActivity can pass it on to the
     * fragments hosted by that activity.
     */
    final void activityCreated(Activity activity) {
        explicitlyEnabled.put(activity, DeviceUtils.isExplicitlyEnabled(activity));
    }

    /**
     * Sets the foreground flag first so that fragment resumes during the start can refresh, then
     * notifies the dispatcher and queues the start task.
     */
    final void activityStarted(Activity activity) {
        foreground = true;
        dispatcher.activityStarted(activity);
        dispatcher.dispatch(new ActivityStartTask(this, activity));
    }

    /**
     * Destroys the page on the activity's decor view before the dispatcher hears of the stop.
     */
    final void activityStopped(Activity activity) {
        updateRoot(null, activity.getWindow().getDecorView());
        dispatcher.activityStopped(activity);
    }

    /**
     * Re-arms the watcher, then destroys pages owned by any other activity that is finishing;
     * pages owned by the current activity or by non-activities are kept. The entries are copied
     * because updateRoot removes from pages during the loop.
     */
    final void checkStack(Activity activity) {
        watcher.watch();
        for (Map.Entry<View, Page> entry : new ArrayList<>(pages.entrySet())) {
            Object owner = entry.getValue().context.owner;
            if (owner != activity && owner instanceof Activity && ((Activity) owner).isFinishing()) {
                updateRoot(null, entry.getKey());
            }
        }
    }

    /**
     * When explicit enabling is required and the activity lacks it, only a debug line is logged
     * and no page is bound.
     */
    private void attach(Activity activity) {
        if (explicitEnablingRequired && !DeviceUtils.isExplicitlyEnabled(activity)) {
            Logger.debug(TAG, strings[0] + activity.getClass().getName());
            return;
        }
        View root = activity.getWindow().getDecorView();
        // Activity pages get a null position.
        updateRoot(createPage(activity, root, null), root);
    }

    /**
     * Takes a snapshot of the current style version and list for a new context; the root argument
     * is not read.
     */
    final PageContext createPage(Object owner, View root, Integer position) {
        return new PageContext(owner, position, styleVersion, styles);
    }

    /**
     * A null context means tear down: any page is removed and destroyed, and with no page the call
     * does nothing. Otherwise the page is created if missing and then bound. A new page is not put
     * into pages here, since only handleViewBound adds entries. A new page with a non-Activity
     * owner is tracked as a popup, and a dismiss listener is queued for the next activity start.
     */
    final void updateRoot(PageContext context, View root) {
        Page page = pages.get(root);
        if (context == null) {
            if (page != null) {
                pages.remove(root);
                page.destroy();
            }
            return;
        }
        if (page == null) {
            page = new Page(root, factory, forwarder);
            if (!(context.owner instanceof Activity)) {
                popups.track(page);
                dispatcher.runOnActivityStart(new PopupDismissListener(this, page));
            }
        }
        page.bind(context);
    }

    /**
     * Only the fragment is used; once dismissed it no longer triggers refreshes in onResume.
     */
    final void removeFragment(Object fragment, Integer position) {
        fragments.dismiss(fragment);
    }

    final void handleViewBound(Page page, View view) {
        pages.put(view, page);
    }

    final void handleExperimentChanged(Page page) {
        page.apply();
    }

    /**
     * Does nothing when the experiment manager has no snapshot yet.
     */
    final void refresh() {
        Snapshot snapshot = experiments.getSnapshot();
        if (snapshot != null) {
            onUpdate(snapshot);
        }
    }

    /**
     * Calls run() directly, so styles are applied synchronously on the thread that delivered the
     * snapshot.
     */
    @Override
    public void onUpdate(Snapshot snapshot) {
        new StylesRunnable(this, snapshot.getRoot().getConfig().getVersion(), snapshot.getEvents()).run();
    }

    /**
     * Stores the new version and styles first, so any page created later also gets them. Then each
     * page is either destroyed or rebound. Example: one page owned by an Activity and one owned by
     * something no longer in popups; the first gets update(version, styles) and is rebound, while
     * the second is torn down.
     */
    final void applyStyles(Integer version, List<ConfigSnapshot> styles) {
        this.styleVersion = version;
        this.styles = styles;
        // The entries are copied because updateRoot can remove from pages during the loop.
        for (Map.Entry<View, Page> entry : new ArrayList<>(pages.entrySet())) {
            Page page = entry.getValue();
            if (!(page.context.owner instanceof Activity) && !popups.contains(page)) {
                updateRoot(null, entry.getKey());
            } else {
                page.context.update(version, styles);
                page.bind(page.context);
            }
        }
    }

    /**
     * Moving to the foreground only sets the flag. Moving to the background destroys every page
     * and queues refresh() for the next activity start, which rebuilds the pages from the latest
     * snapshot.
     */
    private void setForeground(boolean foreground) {
        this.foreground = foreground;
        if (!foreground) {
            for (View root : new ArrayList<>(pages.keySet())) {
                updateRoot(null, root);
            }
            dispatcher.runOnActivityStart(this::refresh);
        }
    }

    /**
     * Without a pairing connection this does nothing; a JSON error is logged, not thrown.
     */
    public void requestImage(URI uri) {
        if (connection == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put(strings[1], uri.toString());
            connection.sendMessage(message);
        } catch (JSONException e) {
            Logger.warn(TAG, strings[2], e);
        }
    }

    /**
     * A fragment counts as enabled when its class carries the annotation or its activity was
     * recorded as enabled; Boolean.TRUE.equals treats a missing activity entry as false.
     */
    @Override
    public void onActivity(Object fragment, Activity activity) {
        explicitlyEnabled.put(fragment, fragment.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class)
                || Boolean.TRUE.equals(explicitlyEnabled.get(activity)));
    }

    @Override
    public void onCreate(Object fragment) {
        hooks.registerFragmentHooks(fragment);
    }

    @Override
    public void onStart(Object fragment) {
        fragments.track(fragment);
    }

    @Override
    public void onResume(Object fragment) {
        // Both a foreground app and a started fragment are needed, so resumes of untracked
        // fragments cause no refresh.
        if (foreground && fragments.contains(fragment)) {
            refresh();
        }
    }

    @Override
    public void onViewCreated(Object fragment, View view) {
        // A null view is ignored; otherwise the fragment's page is set up by a dispatched task
        // with a null position.
        if (view != null) {
            dispatcher.dispatch(new FragmentRunnable(this, fragment, view, null));
        }
    }

    /**
     * Static bridges that let package-level helpers reach the private attach and setForeground.
     */
    static void attach(ActivityTracker tracker, Activity activity) {
        tracker.attach(activity);
    }

    static void setForeground(ActivityTracker tracker, boolean foreground) {
        tracker.setForeground(foreground);
    }

    /**
     * Thread-safe weak set: every operation synchronizes on the registry instance, duplicates
     * collapse, and items leave once garbage-collected.
     */
    static final class Registry<T> {
        private final Set<T> items = Collections.newSetFromMap(new WeakHashMap<T, Boolean>());

        synchronized void track(T item) {
            items.add(item);
        }

        synchronized void dismiss(T item) {
            items.remove(item);
        }

        synchronized boolean contains(T item) {
            return items.contains(item);
        }
    }
}
