/*
 * Runs one pairing session over a WebSocket transport and moves JSON both ways. Incoming messages
 * reach handleMessage through SocketListener, which picks a branch by matching one string field
 * against entries of the strings table; most branches hand off to the experiment manager, the
 * update coordinator or the MessageListener. Outgoing messages either go straight to the transport
 * or, through enqueue, wait in pendingQueue until the running flag is set by an incoming command.
 * Connecting is gated by the shutdown, disabled and active flags, and the methods that change
 * those flags are synchronized on this object.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairingConnection {
    static final String tag;
    /**
     * Every message key, command name and log text in this class is read from this table by
     * position, so reordering the encoded array changes every lookup.
     */
    private static final String[] strings;
	final String appKey;
	final String deviceId;
	final String sdkVersion;
	private final ExperimentManager experimentManager;
    private final UpdateCoordinator updateCoordinator;
    AppContext appContext;
    MessageListener listener;
    final WebSocketClient transport;
    /**
     * Holds outgoing messages from enqueue while the session is not running; it is built with a
     * capacity argument of 10.
     */
    private final JsonQueue<JSONObject> pendingQueue = new JsonQueue<JSONObject>(10);

    /**
     * Set true by one incoming command and false when the socket closes; enqueue reads it to
     * choose between sending and buffering.
     */
    private boolean running = false;
    private boolean active = false;
	private boolean disabled;
    /**
     * Nothing in this class clears shutdown, so once shutdownNow has run, every later connect
     * returns early.
     */
    private boolean shutdown = false;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded at the same index, so decoded[i] always corresponds to encoded[i].
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        strings = decoded;
        tag = PairingConnection.class.getSimpleName();
    }

    // Strings are stored XOR-obfuscated with a five-character key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The do-while below would read chars[0] before checking the length, so empty input has to
        // return here.
        if (chars.length == 0) return "";
        int index = 0;
        do {
            char keyChar;
            // The key value cycles with the position modulo 5, so positions 0, 5 and 10 share one
            // value, and position 7 uses the case 2 value.
            switch (index % 5) {
                case 0:
                    keyChar = 77;
                    break;
                case 1:
                    keyChar = 120;
                    break;
                case 2:
                    keyChar = 114;
                    break;
                case 3:
                    keyChar = 66;
                    break;
                default:
                    keyChar = 4;
                    break;
            }
            // XOR with the same key sequence is its own inverse, so running this loop twice gives
            // back the input.
            chars[index] = (char) (chars[index] ^ keyChar);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public PairingConnection(String appKey, String deviceId, String sdkVersion, final WebSocketClient transport, ExperimentManager experimentManager, UpdateCoordinator updateCoordinator, AppContext appContext, boolean disabled) {
        this.appKey = appKey;
        this.deviceId = deviceId;
        this.sdkVersion = sdkVersion;
        this.transport = transport;
        this.experimentManager = experimentManager;
        this.updateCoordinator = updateCoordinator;
        this.appContext = appContext;
		this.disabled = disabled;
        // The observer is registered at construction, before start, so the manager holds a
        // reference to this object from then on.
        this.experimentManager.addEventObserver(new ForwardingListener(this, null));
    }
    
    /**
     * Bridges transport callbacks: opening sends the variable list, each data frame goes to
     * handleMessage, and closing clears running so later enqueue calls buffer again.
     */
    private class SocketListener implements JsonListener {

        @Override
        public void onClose() {
            setRunning(false);
        }

        @Override
        public void onOpen() {
            sendVariables();
        }

        @Override
        public void onData(JSONObject message) {
            handleMessage(message, appContext);
        }
    }

    /**
     * When a file download finishes and the transport is open, flushes pendingQueue; it checks the
     * transport's open state, not the running flag.
     */
    private class ConfigTask implements CallbackRegistry.FileLoadedCallback {
        @Override
        public void onFileDownloaded(String fileName) {
            if (isConnected()) {
                drainQueue();
            }
        }
    }

    public void register(CallbackRegistry callbackRegistry) {
        callbackRegistry.register(new ConfigTask());
    }
    
    /**
     * Calls connect, which rechecks all three gating flags under the lock, so a run scheduled
     * before shutdown does nothing afterwards.
     */
    private class FlushTask extends TimerTask {

        @Override
        public void run() {
            connect();
        }
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * true drops the connection and false asks for a reconnect, so setActive(false) while disabled
     * still leaves the connection down.
     */
    synchronized void setActive(boolean active) {
        this.active = active;
        if (active) {
            disconnect();
        } else {
            connect();
        }
    }

    public synchronized void start() {
        // The transport is told to connect on its own only when none of shutdown, disabled or
        // active is set.
        boolean autoConnect = (!shutdown && !disabled && !active);
        transport.setListener(new SocketListener(), autoConnect);
    }

	public synchronized void setDisabled(boolean disabled) {
        // Returning early on an unchanged value avoids a needless reset or reconnect.
        if (this.disabled == disabled) {
            return;
        }
		this.disabled = disabled;
        if (disabled) {
            disconnect();
        } else {
            connect();
        }
	}

    public synchronized void shutdownNow() {
        shutdown = true;
        disconnect();
    }

    /**
     * Not synchronized itself, but setActive, setDisabled and shutdownNow all call it while
     * holding the lock.
     */
    private void disconnect() {
        transport.reset();
    }

	/**
	 * Any one of the three flags being set blocks the connection, so the order of the checks makes
	 * no difference.
	 */
	private synchronized void connect() {
        if (shutdown) {
            return;
		}
        if (disabled) {
            return;
		}
        if (active) {
            return;
		}
        transport.connect();
	}

    /**
     * Access goes through synchronized accessors so that socket callbacks and enqueue callers see
     * a consistent value.
     */
    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    private synchronized boolean isRunning() {
        return running;
    }

    /**
     * Branches are tested in order and the first match wins. Branches that need the listener log a
     * warning and drop the message when none is set, and an unmatched command is logged and closes
     * the transport.
     */
    public void handleMessage(JSONObject message, AppContext appContext) {
        String command = message.optString(strings[30]);
        if (command == null) {
            Logger.logError(tag, strings[35]);
            transport.close();
            return;
        }

        // Enrollments are cleared even when no listener is set; only the refresh is skipped.
        if (command.equals(strings[31])) {
            experimentManager.clearEnrollments();
            if (listener == null) {
                return;
            }

            listener.refresh();
        } else if (command.equals(strings[22])) {
            logIncoming(message);
        } else if (command.equals(strings[36])) {
            notSupported(message);
        } else if (command.equals(strings[17])) {
            resetSession();
        } else if (command.equals(strings[41])) {
            return;
        } else if (command.equals(strings[16])) {
            updateCoordinator.renewSession();
        } else if (command.equals(strings[33])) {
            if (listener == null) {
                Logger.logWarning(tag, strings[34]);
                return;
            }
            listener.handleUpdate(message);
        } else if (command.equals(strings[39])) {
            if (listener == null) {
                Logger.logWarning(tag, strings[32]);
                return;
            }
            listener.handleQuery(message);
        } else if (command.equals(strings[26])) {
            if (listener == null) {
                Logger.logWarning(tag, strings[27]);
                return;
            }
            listener.handleEvent(message);
        } else if (command.equals(strings[40])) {
            if (listener == null) {
                Logger.logWarning(tag, strings[43]);
                return;
            }
            listener.handleTrack(message);
        } else if (command.equals(strings[49])) {
            if (listener == null) {
                Logger.logWarning(tag, strings[20]);
                return;
            }
            // Load runs before refresh, so the refresh sees the loaded data.
            listener.handleLoad(message);
            listener.refresh();
        } else if (command.equals(strings[45])) {
            // running is set before draining, so anything enqueued from now on is sent at once
            // rather than left behind in the buffer.
            setRunning(true);
            EventListenerHolder.notifyListeners();
            drainQueue();
        } else if (command.equals(strings[19])) {
            if (listener == null) {
                Logger.logWarning(tag, strings[25]);
                return;
            }
            listener.handleBlocks(message);
        } else if (command.equals(strings[18])) {
            try {
                // The rootset is parsed from a nested object and applied before the ClientConfig
                // getters are called.
                Rootset rootset = Rootset.fromJson(message.getJSONObject(strings[21]), appContext);

                experimentManager.applyRootset(rootset);
                sendExperiments(rootset.getExperiments(), new ClientConfig(
                                experimentManager.getContextProvider(),
                                experimentManager.getOverrides(),
                                experimentManager.getDefaultAttributes(),
                                experimentManager.getSegments(),
                                experimentManager.getSegmentList(),
                                experimentManager.getFilters(),
                                Defaults.STANDARD,
                                -1));
            } catch (EvaluationException ee) {
                // Both failure paths only log, leaving the connection open and nothing sent.
                Logger.logFailure(tag, strings[46], ee);
            } catch (JSONException e) {
		        Logger.logFailure(tag, strings[29], e);
            }
        } else if (command.equals(strings[24])) {
            sendKeys();
        } else if (command.equals(strings[28])) {
            // Only an exact value of 8 in this numeric field shuts the connection down for good;
            // any other value closes the transport, which can be reopened later.
            if (message.optInt(strings[47]) == 8) {
                shutdownNow();
                // The URL suffix is left empty when the transport URL equals table entry 23;
                // otherwise the URL is appended after a prefix.
                String realUri = strings[23].equals(transport.getUrl()) ? "" : strings[48] + transport.getUrl();
                 Logger.logInfo(tag, strings[38] + realUri + strings[42]);
            } else {
                Logger.logDebug(tag, strings[37] + message);
                transport.close();
            }
        } else {
            Logger.logDebug(tag, strings[44] + message);
            transport.close();
        }
    }

    /**
     * Returns true if the transport is open.
     */
    public boolean isConnected() {
        return transport.isOpen();
    }

    /**
     * Wraps the payload under a fixed key in an envelope and sends it immediately, whatever the
     * running flag says; onEvent and sendExperiments use this path and bypass the buffer.
     */
    public void sendMessage(JSONObject message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(strings[61], strings[63]);
            jsonObject.put(strings[64], message);
            transport.send(jsonObject);
        } catch (JSONException exception) {
           Logger.logException(tag, strings[62], exception);
        }
    }

    public void enqueue(JSONObject json) {
        if (isRunning()) {
            sendMessage(json);
        } else {
            pendingQueue.add(json);
        }
    }

    /**
     * Each entry returned by drain goes out through sendMessage, so buffered messages get the same
     * envelope as direct ones.
     */
    private void drainQueue() {
        for (JSONObject entry: pendingQueue.drain()) {
            sendMessage(entry);
        }
    }

    public void logIncoming(JSONObject message) {
        try {
            // getString throws when the key is missing, and that case is logged rather than passed
            // on to the caller.
            Logger.logVerbose(tag, strings[2] + message.getString(strings[1]));
        } catch (JSONException exception) {
            Logger.logException(tag, strings[0], exception);
        }
    }

    private void notSupported(JSONObject message) {
        throw new UnsupportedOperationException(strings[56]);
    }

    /**
     * Unlike the other branch that clears enrollments, this one does not ask the listener to
     * refresh.
     */
    private void resetSession() {
        experimentManager.clearEnrollments();
    }

    public void onEvent(String eventName, EventType eventData, Map<String, Object> namedMetrics) {
        try {
            JSONObject event = new JSONObject();
            event.put(strings[51], strings[52]);
            event.put(strings[50], eventName);
            event.put(strings[54], eventData.getKey());
            // namedMetrics is turned into a nested JSONObject, and the event is sent right away
            // rather than queued.
            event.put(strings[55], new JSONObject(namedMetrics));
            sendMessage(event);
        } catch (JSONException exception) {
            Logger.logError(tag, strings[53]);
        }
    }

    public void sendStatus(String message) {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[57], strings[59]);
            json.put(strings[60], message);
            // enqueue is used here, so a status sent before the session is running waits in
            // pendingQueue.
            enqueue(json);
        } catch (JSONException exception) {
            Logger.logError(tag, strings[58]);
        }
    }

	public void onExperimentAccessed(long experimentId) {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[11], strings[15]);
            json.put(strings[12], experimentId);
            enqueue(json);
            // The debug line is written right after enqueue, whether the message went out or was
            // buffered.
            DebugLog.logMessage(strings[13]);
        } catch (JSONException exception) {
            Logger.logError(tag, strings[14]);
        }
    }

	public void sendExperiments(List<BasicExperimentInfo> list, ClientConfig clientConfig) {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[10], strings[7]);

            JSONArray array = new JSONArray();
            for (BasicExperimentInfo experiment : list) {
                Long experimentId = experiment.getId();
                // Experiments without an id are skipped, so a list of three with one null id gives
                // an array of two entries.
                if (experimentId == null) {
                    continue;
                }
                array.put(new ExperimentEntry(this, experimentId, experiment, clientConfig));
            }
            json.put(strings[9], array);

            sendMessage(json);
        } catch (JSONException exception) {
            Logger.logError(tag, strings[8]);
        }
    }

	public void sendKeys() {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[3], strings[6]);
            JSONArray array = new JSONArray();

            for (String keyName : experimentManager.getAttributesFor(KeyRegistry.current()).keySet()) {
                array.put(keyName);
            }
            json.put(strings[4], array);

            // Sent as a bare object through the transport, without the envelope that sendMessage
            // adds.
            transport.send(json);
        } catch (JSONException exception) {
            Logger.logError(tag, strings[5]);
        }
    }
    
    public void sendVariables() {
        try {
            JSONObject json = new JSONObject();
            json.put(strings[66], strings[68]);
            JSONArray array = new JSONArray();

            // The map's values are lists, and each variable in every list becomes one entry in a
            // single flat array.
            Iterator iterator = ApptimizeVar.getVariables().values().iterator();
            while (iterator.hasNext()) {
                for (ApptimizeVar var : (List<ApptimizeVar>) iterator.next()) {
                    String name = VarAccessor.getName(var);
                    Object value = VarAccessor.getValue(var);
                    array.put(new VariableEntry(this, var, name, value));
                }
            }

            json.put(strings[65], array);
            transport.send(json);
        } catch (JSONException exception) {
            Logger.logError(tag, strings[67]);
        }
    }
}
