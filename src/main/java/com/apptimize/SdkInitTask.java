/*
 * Performs the SDK's setup while holding Apptimize.initLock. It builds the network, storage,
 * experiment and pairing objects and publishes the shared ones through static fields on Apptimize.
 * Settings are resolved with a fixed precedence: configurable properties first, then
 * ApptimizeConfig, then built-in values or constructor input. Developer mode decides whether a
 * pairing connection is created and started. Order matters: the connectivity gate and connection
 * manager exist before anything that takes them, pending attributes are handed to the experiment
 * manager and then cleared, and the event queue's latch is released only after listeners, pairing
 * and importers are wired. An SdkException anywhere stops the remaining steps and is logged.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

final class SdkInitTask implements Runnable {

    final ApptimizeOptions options;
    final String inputAppKey;
    final Properties configurableProperties;
    final Context context;
    /**
     * This pairing data is passed only to DeviceUtils.checkAppKey during the developer mode test.
     */
    final AppConfig pairingInfo;
    /**
     * A message table decoded in the static block and read by fixed index in run.
     */
    private static final String[] strings;

	SdkInitTask(String inputAppKey, Context context, Properties configurableProperties, ApptimizeOptions options, AppConfig pairingInfo) {
		this.inputAppKey = inputAppKey;
		this.context = context;
		this.configurableProperties = configurableProperties;
		this.options = options;
		this.pairingInfo = pairingInfo;
	}

	@Override
	public void run() {
        // a non-zero control flag switches several steps below to their alternate paths
        int flag = Apptimize.controlFlag;
        try {
            // The whole sequence runs under the shared init lock, so concurrent runs of this task
            // execute one after another and each sees the static assignments made by the previous
            // one.
            synchronized(Apptimize.initLock) {
                String inputAppKey = this.inputAppKey;
                Logger.info(Apptimize.TAG, strings[11] + inputAppKey + strings[7]);
                TimingSection timing = StartupTiming.start();
                String deviceId = DeviceUtils.getDeviceId(this.context, Apptimize.appContext);
                // The pairing URL starts from a built-in value, is replaced by
                // ApptimizeConfig.pairingServerUrl when that is set, and is finally replaced by a
                // properties override, so the properties win.
                String pairingServerUrl = strings[6];
                if(ApptimizeConfig.pairingServerUrl != null) {
                    pairingServerUrl = ApptimizeConfig.pairingServerUrl;
                }

                String urlOverride = ApptimizeTestRunner.getServerUrl(this.configurableProperties);
                if(urlOverride != null) {
                    pairingServerUrl = urlOverride;
                }

                Boolean useCustomTransport = ApptimizeTestRunner.getOptionalBoolean(this.configurableProperties);
                if(useCustomTransport == null) {
                    useCustomTransport = ApptimizeConfig.customTransportEnabled;
                }

                HttpTransport transport;
                if(useCustomTransport.booleanValue()) {
                    if(ApptimizeConfig.customTransport == null) {
                        // The shared custom transport is initialized on first need and then reused
                        // by later runs.
                        ApptimizeConfig.initCustomTransport();
                    }

                    transport = new HttpTransport(ApptimizeConfig.customTransport);
                    // With a non-zero flag, the custom transport is still initialized, but a
                    // default HttpTransport replaces it.
                    if(flag != 0) {
                        transport = new HttpTransport();
                    }
                } else {
                    transport = new HttpTransport();
                }

                String appKeyOverride = ApptimizeTestRunner.getAppKey(this.configurableProperties);
                String appKey;
                if(appKeyOverride == null) {
                    appKey = inputAppKey;
                } else {
                    appKey = appKeyOverride;
                }

                EventTracker primaryTracker = Monitor.create(this.context, TrackerType.PRIMARY, ThreadPools.background);
                EventTracker secondaryTracker = Monitor.create(this.context, TrackerType.SECONDARY, ThreadPools.background);
                // Assigned before the ConnectionManager and ImageCacheLoader are built, because
                // both receive Apptimize.connectivityGate. The constructor also overwrites the
                // stored offline flag with Apptimize.offlineModeDefault when that value is
                // non-null.
                Apptimize.connectivityGate = new ConnectivityGate(this.context, Apptimize.offlineModeDefault, Apptimize.appContext);
                ClientInfo clientInfo = new ClientInfo(DeviceUtils.getPlatform(), DeviceUtils.getPlatformVersion());
                ConnectionManager connectionManager = new ConnectionManager(transport, new SecureRandom(), clientInfo, appKey, Apptimize.appContext, Apptimize.connectivityGate);
                boolean developerMode;
                developerModeCheck: {
                    // Developer mode needs both disable switches off plus one of three checks,
                    // evaluated left to right, so the signature and app key checks run only when
                    // earlier ones fail. For example, a debug-enabled property skips
                    // DeviceUtils.checkAppKey entirely.
                    if(!ApptimizeConfig.developerModeDisabled && !this.options.isDeveloperModeDisabled() && (ApptimizeTestRunner.isDebugEnabled(this.configurableProperties) || DeviceUtils.isSignatureValid(this.context, Apptimize.appContext) || DeviceUtils.checkAppKey(this.context, appKey, this.pairingInfo, connectionManager, Apptimize.appContext))) {
                        developerMode = true;
                        break developerModeCheck;
                    }

                    developerMode = false;
                }

                multiprocessCheck: {
                    // With a remote activity and multiprocess mode on, only the info message is
                    // logged. With a remote activity and multiprocess mode off, a warning is
                    // logged and MULTIPROCESS_MODE_DISABLED is reported. Without a remote
                    // activity, the notice is logged when multiprocess mode is on. A non-zero flag
                    // skips the breaks, so the first case also logs the warning, reports the error
                    // and logs the notice.
                    if(DeviceUtils.hasRemoteActivity(this.context)) {
                        if(this.options.isMultiprocessModeEnabled()) {
                            Logger.info(Apptimize.TAG, strings[9]);
                            if(flag == 0) {
                                break multiprocessCheck;
                            }
                        }
                        Logger.warn(Apptimize.TAG, strings[5]);
                        Apptimize.appContext.getErrorReporter().report(ErrorCode.MULTIPROCESS_MODE_DISABLED);
                        if(flag == 0) {
                            break multiprocessCheck;
                        }
                    }
                    if(this.options.isMultiprocessModeEnabled()) {
                        Logger.notice(Apptimize.TAG, strings[4]);
                    }
                }

                // Every store uses the primary tracker; the secondary tracker goes only to the
                // experiment manager and the test runner.
                VariantStore variantStore = new VariantStore(primaryTracker, Apptimize.appContext);
                ResultStore resultStore = new ResultStore(primaryTracker, Apptimize.appContext);
                MetricStore metricStore = new MetricStore(primaryTracker, Apptimize.appContext);
                EventQueue eventQueue = new EventQueue(primaryTracker, resultStore, metricStore, Apptimize.eventQueueRegistrar, Apptimize.appContext, EventUploaders.create(primaryTracker, Apptimize.appContext, ThreadPools.storage), new SerialExecutor(ThreadPools.events));
                // The queue starts right away, but its latch is released only near the end of run,
                // after every consumer is wired.
                eventQueue.start();
                CodeBlockStore codeBlockStore = new CodeBlockStore(primaryTracker, Apptimize.appContext);
                FlagStore flagStore = new FlagStore(primaryTracker, Apptimize.appContext, false);
                VariableStore variableStore = new VariableStore(primaryTracker, Apptimize.appContext);
                Dispatcher activityDispatcher = new Dispatcher();
                ImageCacheLoader imageCacheLoader = new ImageCacheLoader(this.context, activityDispatcher, ThreadPools.background, Apptimize.connectivityGate, Apptimize.appContext);
                MetadataFetcher metadataFetcher = new MetadataFetcher(primaryTracker, Apptimize.appContext, connectionManager, activityDispatcher, ThreadPools.background);
                TaskExecutor taskExecutor;
                // Under tests, a DirectExecutor replaces the image cache loader as the experiment
                // manager's task executor; a non-zero flag puts the loader back.
                if(Apptimize.isRunningTests()) {
                    taskExecutor = new DirectExecutor();
                    if(flag != 0) {
                        taskExecutor = imageCacheLoader;
                    }
                } else {
                    taskExecutor = imageCacheLoader;
                }

                SettingsStore settingsStore = new SettingsStore(Apptimize.appContext, ApptimizeTestRunner.getSettingsOverrides(this.configurableProperties));
                ClientSession clientSession = new ClientSession(appKey, deviceId, connectionManager, settingsStore, this.configurableProperties, Apptimize.appContext);
                ExperimentManager experimentManager = new ExperimentManager(flagStore, eventQueue, metricStore, variantStore, resultStore, variableStore, metadataFetcher, codeBlockStore, Apptimize.experimentRunListener, Apptimize.processedListeners, AppMetadata.collect(this.context, Apptimize.appContext), appKey, deviceId, Apptimize.pendingAttributes, Apptimize.pendingEvents, primaryTracker, secondaryTracker, taskExecutor, clientSession, this.context.getApplicationContext(), Apptimize.appContext, settingsStore, this.options.isExplicitEnablingRequired(), this.options.isThirdPartyEventExportingEnabled());
                // pendingAttributes was just passed to the ExperimentManager constructor; clearing
                // the static field afterwards means later writers no longer reach that object.
                Apptimize.pendingAttributes = null;
                Apptimize.appContext.getErrorReporter().setExperimentManager(experimentManager);
                // developerMode goes to the update coordinator here as well as deciding whether
                // pairing is set up below.
                Apptimize.updateCoordinator = UpdateCoordinators.create(connectionManager, experimentManager, this.configurableProperties, Apptimize.metadataListeners, Apptimize.eventHub, Apptimize.foregroundTracker, settingsStore, Apptimize.appContext, developerMode);
                PairingConnection pairingConnection = null;
                // Only developer mode builds a pairing connection, using a WebSocket client
                // pointed at the resolved pairing URL and passing the connectivity gate's current
                // offline switch.
                if(developerMode) {
                    String deviceName = DeviceUtils.getDeviceName(this.options, deviceId);
                    Logger.info(Apptimize.TAG, String.format(strings[10], deviceName));
                    Logger.debug(Apptimize.TAG, strings[8] + pairingServerUrl);
                    DebugLog.init(Apptimize.appContext, this.context);
                    PairingCallback pairingCallback = new PairingCallback(this);
                    WebSocketClient webSocketClient = new WebSocketClient(pairingServerUrl, pairingCallback, Apptimize.appContext);
                    PairingConnection connection = new PairingConnection(appKey, deviceId, deviceName, webSocketClient, experimentManager, Apptimize.updateCoordinator, Apptimize.appContext, Apptimize.connectivityGate.isEnabled());
                    pairingConnection = connection;
                    // When the app has a remote activity but multiprocess mode is off, a status
                    // message is sent on the new connection before it is started.
                    if(DeviceUtils.hasRemoteActivity(this.context) && !this.options.isMultiprocessModeEnabled()) {
                        connection.sendStatus(strings[3]);
                    }
                    // A non-zero flag logs the non-pairing message and drops the connection, so no
                    // listener is set on it and it is never started.
                    if(flag != 0) {
                        Logger.info(Apptimize.TAG, strings[0]);
                        pairingConnection = null;
                    }
                } else {
                    Logger.info(Apptimize.TAG, strings[0]);
                }

                // pairingConnection is null here, and in the ActivityTracker constructor below,
                // whenever developer mode is off or the flag dropped it.
                Apptimize.testRunner = new ApptimizeTestRunner(experimentManager, pairingConnection, Apptimize.appContext, this.context, appKey, primaryTracker, secondaryTracker, this.options, this.configurableProperties);
                // The state listener, if present, observes both pairing and experiments, and it is
                // attached before the pairing connection starts.
                if(Apptimize.stateListener != null) {
                    if(pairingConnection != null) {
                        pairingConnection.setListener(Apptimize.stateListener);
                    }

                    experimentManager.addExperimentListener(Apptimize.stateListener);
                }

                Apptimize.activityTracker = new ActivityTracker(this.context.getClassLoader(), Apptimize.classHooks, pairingConnection, Apptimize.appContext, experimentManager, activityDispatcher, imageCacheLoader, this.options.isExplicitEnablingRequired());
                if(pairingConnection != null) {
                    // Pairing is started last among the pairing steps, after the listener and
                    // Apptimize.activityTracker are assigned.
                    pairingConnection.start();
                }

                // The timed section runs from just after the start log through pairing start;
                // event flushing, the importers and the watchdog fall outside it.
                timing.stop();
                if(Apptimize.eventHub.hasPendingEvents()) {
                    Apptimize.flushPendingEvents();
                }

                // The importer is always created and stored, but it is attached to the event hub
                // only when the options enable importing.
                Apptimize.thirdPartyImporter = ThirdPartyImporters.create(this.context, Apptimize.testRunner);
                if(this.options.isThirdPartyEventImportingEnabled()) {
                    Apptimize.thirdPartyImporter.attach(Apptimize.eventHub);
                }

                // Released only after importers, listeners and pairing are in place, completing
                // the ordering begun where the queue was started.
                eventQueue.releaseLatch();
                // The app key is recorded as an internal attribute after the latch is released.
                experimentManager.setAttribute(AttributeType.INTERNAL, strings[1], appKey);
                Apptimize.anrWatchdog = new AnrWatchdog(Apptimize.appContext, Apptimize.foregroundTracker);
            }
        } catch (SdkException e) {
            Log.e(Apptimize.TAG, strings[2], e);
        }
	}

	static {
        // Each character is XOR-ed with the key for its position modulo 5 (for example, position 5
        // wraps back to key 91), and the interned results fill strings by index.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // every character is XOR-ed with a five-value key; the first one is always decoded
            int position = 0;
            if (chars.length > 0) do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 27;
                        break;
                    case 2:
                        key = 12;
                        break;
                    case 3:
                        key = 18;
                        break;
                    default:
                        key = 92;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
