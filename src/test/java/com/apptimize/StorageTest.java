/*
 * Tests the persistence layer inside Robolectric's application context: transactional sessions on
 * an event tracker, and the stores built on it for config fields, attributes, metrics, code-block
 * rollouts, settings and cached files. Most stores are written through one instance and then
 * reopened as a new instance over the same tracker, so the assertions check what was persisted
 * rather than in-memory state. Trackers are created with Runnable::run, so tasks handed to them
 * run at once on the calling thread.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppContext app = new AppContext(context);
    private final EventTracker primary = Monitor.create(context, TrackerType.PRIMARY, Runnable::run);

    @Test
    public void sessionsCommitOrRollBackAndRecordsKeepOrder() throws Exception {
        // A second tracker type over the same context, used to show that keys written through
        // primary are not visible through it.
        EventTracker secondary = Monitor.create(context, TrackerType.SECONDARY, Runnable::run);
        WriteTransaction w = primary.getDatabase().beginWrite();
        w.write("k", "1");
        for (int i = 0; i < 3; i++) {
            w.add(new JSONObject().put("n", i));
        }
        w.commit();
        w.close();
        // This session writes and adds but is closed without commit, so none of it may be visible
        // afterwards.
        w = primary.getDatabase().beginWrite();
        w.write("k", "2");
        w.add(new JSONObject().put("n", 9));
        w.close();

        SessionListener r = primary.getDatabase().beginRead();
        // Reads still see k=1 and three records, which shows the uncommitted session rolled back.
        assertEquals("1", r.read("k"));
        assertEquals(3, r.count());
        // readMeta returns the record with n=2, the last of the three added.
        assertEquals(2, r.readMeta().getInt("n"));
        List<JSONObject> all = r.readAll();
        r.commit();
        r.close();
        assertEquals("[{\"n\":0},{\"n\":1},{\"n\":2}]", new JSONArray(all).toString());
        assertNull(secondary.read("k"));

        w = primary.getDatabase().beginWrite();
        // Records are removed by passing the objects read back earlier; n=0 and n=1 go, leaving
        // n=2.
        w.remove(all.subList(0, 2));
        w.delete("k");
        w.commit();
        w.close();
        primary.getOpenHelper().flush();
        r = primary.getDatabase().beginRead();
        assertEquals(1, r.count());
        assertEquals(2, r.readAll().get(0).getInt("n"));
        assertNull(r.read("k"));
        r.close();

        AppContext saved = Apptimize.appContext;
        // Swaps in a fresh AppContext with storage disabled; the finally block restores the global
        // one so later code sees the original.
        Apptimize.appContext = app;
        app.getSettings().setStorageEnabled(false);
        try {
            primary.write("off", "1");
        } finally {
            Apptimize.appContext = saved;
        }
        // With storage off the write was dropped, so the key reads back as null.
        assertNull(primary.read("off"));
    }

    @Test
    public void configStoreFieldsPersistAndReload() throws Exception {
        VariantStore variants = new VariantStore(primary, app);
        ConfigStore store = new ConfigStore(variants, primary, app);
        // Registers the field handlers; SyncHandler's key is seeded with {} so the test can check
        // that flush removes it.
        store.register(ConfigStore.jsonObjectParser, new RecordHandler(variants, app));
        store.register(ConfigStore.longParser, new StoreHandler(variants));
        SyncHandler pending = new SyncHandler(variants, app);
        store.register(ConfigStore.jsonObjectParser, pending);
        primary.write(pending.getKey(), "{}");
        // State version 7 and last version 5 are set directly so the reload below can check that
        // flush wrote both.
        variants.state = new SnapshotState(new HashMap<Long, StateBundle>(), new ArrayList<StateBundle>(), 7);
        variants.lastVersion = 5;
        store.flush();

        VariantStore reloaded = new VariantStore(primary, app);
        assertEquals(7, reloaded.getState().getVersion());
        assertEquals(5, reloaded.getLastVersion());
        assertNull(primary.read(pending.getKey()));

        primary.write(new StoreHandler(variants).getKey(), "five");
        // Text that is not a number under the long-parsed key reloads as -1.
        assertEquals(-1, new VariantStore(primary, app).getLastVersion());
        // After stop, flush no longer writes, so the text five stays in place.
        store.stop();
        store.flush();
        assertEquals("five", primary.read(new StoreHandler(variants).getKey()));
    }

    @Test
    public void resultStoreMergesAttributesPerTypeAndTellsChange() {
        ResultStore store = new ResultStore(primary, app);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("x", 1);
        values.put("y", "s");
        // setAttributes returns true only when it changes stored values: repeating the same map,
        // or passing an empty one, returns false.
        assertTrue(store.setAttributes(AttributeType.USER_ATTRIBUTES, values));
        assertFalse(store.setAttributes(AttributeType.USER_ATTRIBUTES, values));
        assertFalse(store.setAttributes(AttributeType.USER_ATTRIBUTES, Collections.<String, Object>emptyMap()));
        assertTrue(store.setAttributes(AttributeType.USER_SEGMENTS, Collections.<String, Object>singletonMap("z", 2)));

        ResultStore reopened = new ResultStore(primary, app);
        // After reopening, 1.0 counts as equal to the stored 1, so no change is reported.
        assertFalse(reopened.setAttributes(AttributeType.USER_ATTRIBUTES, Collections.<String, Object>singletonMap("x", 1.0)));
        assertEquals("s", reopened.getAttribute(AttributeType.USER_ATTRIBUTES, "y"));
        assertEquals(new HashSet<String>(Arrays.asList("x", "y", "z")), reopened.getAttributesFor(
                new AttributeGroup(AttributeType.USER_ATTRIBUTES, AttributeType.USER_SEGMENTS)).keySet());
        // Only z, the USER_SEGMENTS entry, is expected in getDefaultAttributes.
        assertEquals(Collections.singleton("z"), reopened.getDefaultAttributes().keySet());

        // A null value removes y and counts as a change; after segments are cleared, a third
        // instance sees only x.
        assertTrue(reopened.setAttributes(AttributeType.USER_ATTRIBUTES, Collections.<String, Object>singletonMap("y", null)));
        reopened.clearAttributes(AttributeType.USER_SEGMENTS);
        ResultStore last = new ResultStore(primary, app);
        assertEquals(Collections.singleton("x"), last.getUserAttributes().keySet());
        assertTrue(last.getAttributesOfType(AttributeType.USER_SEGMENTS).isEmpty());
    }

    @Test
    public void metricStoreKeepsEveryRecordAcrossReopen() throws Exception {
        MetricStore store = new MetricStore(primary, app);
        store.send(new JSONObject().put("e", "a"));
        store.send(new JSONObject().put("e", "b"));
        // A fresh instance reads both records back, in send order.
        List<Map<String, Object>> entries = new MetricStore(primary, app).getEntries();
        assertEquals(2, entries.size());
        assertEquals("b", entries.get(1).get("e"));
    }

    @Test
    public void codeBlockStoreTellsRolloutsFromParticipation() {
        CodeBlockStore store = new CodeBlockStore(primary, app);
        Map<String, Long> ids = new HashMap<String, Long>();
        ids.put("x", 1L);
        ids.put("y", 2L);
        // With ids x=1 and y=2 and participant 1, id 1 reads as not a rollout (FALSE), id 2 as a
        // rollout (TRUE), and id 3, absent from the snapshot, as null.
        store.update(snapshot(ids, 1L));
        assertEquals(Boolean.FALSE, store.getRolloutState(1L));
        assertEquals(Boolean.TRUE, store.getRolloutState(2L));
        assertNull(store.getRolloutState(3L));
        assertTrue(store.isRollout(2L, 0));
        Long since = store.getRolloutTimes().get(2L);

        // The time recorded for rollout 2 must survive reopening unchanged.
        CodeBlockStore reopened = new CodeBlockStore(primary, app);
        assertEquals(since, reopened.getRolloutTimes().get(2L));
        ids.remove("x");
        // Once x is gone and 2 becomes the participant, no rollout remains, both on disk and in
        // this instance.
        reopened.update(snapshot(ids, 2L));
        assertTrue(new CodeBlockStore(primary, app).getRolloutTimes().isEmpty());
        assertFalse(reopened.isRollout(2L, 0));
    }

    /**
     * Builds a Snapshot with no variants, the given name-to-id map and a single participant id.
     */
    private static Snapshot snapshot(Map<String, Long> ids, Long participant) {
        ConfigState root = new ConfigState("s", "a", "t", 0L, new BackendMapping(new ArrayList<MappingRule>()),
                new HashSet<Long>(), new HashMap<String, Object>());
        return new Snapshot(root, new HashMap<String, ValueChange>(), new HashMap<String, ValueChange>(), ids,
                Collections.singleton(participant), new HashSet<String>(), new ArrayList<ConfigSnapshot>());
    }

    @Test
    public void settingsStoreLetsPropertiesOverrideConfigRecords() {
        Properties properties = new Properties();
        properties.setProperty("k", "local");
        SettingsStore store = new SettingsStore(app, ApptimizeTestRunner.getSettingsOverrides(properties));
        assertEquals("local", store.now().getLookup().get("k"));
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("k", "server");
        record.put("m", "x");
        // A config record cannot override k, which the properties set, but it does add m.
        store.accept(Collections.singletonList(record));
        assertEquals("local", store.now().getLookup().get("k"));
        assertEquals("x", store.now().getLookup().get("m"));
    }

    @Test
    public void cacheStoreReadsTimestampedEntries() throws Exception {
        File file = CacheStore.getEntryFile(context, "entry");
        FileOutputStream out = new FileOutputStream(file);
        out.write("value".getBytes("UTF-8"));
        out.close();
        // The file's modification time, 1000000 ms, is what the loaders report as the entry's
        // timestamp.
        assertTrue(file.setLastModified(1000000L));

        TimestampedValue kept = CacheStore.loadSecondaryEntry(context, app, "entry");
        assertEquals("value", kept.getValue());
        assertEquals(1000000L, kept.getTimestamp().getTime());
        // loadEntry returns the value once and then null, so it consumes the entry, whereas
        // loadSecondaryEntry above did not.
        assertEquals("value", CacheStore.loadEntry(context, app, "entry").getValue());
        assertNull(CacheStore.loadEntry(context, app, "entry"));
    }
}
