/*
 * Keeps one process-wide audio configuration for stage sessions and drives Android audio mode,
 * speaker routing and native echo and noise effects around it. Stage and DeviceDiscovery objects
 * register through weak references; the first registration chooses native AEC/NS and a session id
 * for the native layer, and removing the last one restores the mode, releases effects and
 * unregisters platform callbacks. Device, recording and playback callbacks run on the main
 * handler: device changes re-run speaker routing, while route changes are forwarded to registered
 * Stages. Publishing microphones and Bluetooth SCO events move the mode through setMode, which
 * schedules a delayed call telling every Stage whether to play back as voice communication. The
 * configuration setters throw while any registered object is still alive.
 */
package com.amazonaws.ivs.broadcast;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An instance of the {@link StageAudioManager} class is used to control audio configuration and routing, and audio effects.
 * <p>
 * Use {@link StageAudioManager#getInstance(Context)} to obtain the StageAudioManager instance.
 */
public class StageAudioManager {
    static {
        // Loads the native library before any instance exists, because the constructor reaches the
        // native setParametersImpl through setPreset.
        Platform.loadBroadcastLibrary();
    }

    /**
     * Delay before mDelayedRestartStream runs after a mode change; setMode cancels any pending run
     * first, so several changes within this window produce one run 2000 ms after the last change.
     */
    private static final int RESTART_STREAM_DELAY_MS = 2000;

    /**
     * Created lazily by getInstance under gInstanceLock and never cleared, so every caller shares
     * one instance for the life of the process.
     */
    private static StageAudioManager gInstance;
    private static final Object gInstanceLock = new Object();

    // AEC implementations that must not be used as native AEC
    private static final UUID[] DENY_LIST_SW_AEC = {
            UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b"),
            UUID.fromString("62678340-e92c-11e2-91e2-0800200c9a66"),
            UUID.fromString("9f35ed76-0b66-4330-8f79-e39ca266dc7c"),
            UUID.fromString("a4a00091-9087-426b-9d60-af3a70f6a20a")
    };

    // NS implementations that must not be used as native NS
    private static final UUID[] DENY_LIST_SW_NS = {
            UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b"),
            UUID.fromString("be5c4bf4-e77e-4b3e-9810-b7416ee95ad3"),
            UUID.fromString("300abe9f-dfc5-4340-9c4b-79ef1be4e651")
    };

    /**
     * The preset list
     */
    public enum UseCasePreset {
        /**
         * STUDIO is used for recording the audio in studio quality. Using this option also sets the usage to AudioAttributes.USAGE_MEDIA. This is best for
         * scenarios where a device is to subscribe audio only but talk back is needed.
         */
        STUDIO(Source.VOICE_PERFORMANCE, ContentType.MUSIC, Usage.MEDIA),
        /**
         * SUBSCRIBE_ONLY sets the usage to AudioAttributes.USAGE_MEDIA. The volume keys and volume level are set to control media stream. Use this
         * when just subscribing to the stage without microphone access. This is the best option when acting as viewer.
         */
        SUBSCRIBE_ONLY(Source.GENERIC, ContentType.MUSIC, Usage.MEDIA),
        /**
         * VIDEO_CHAT optimizes settings for video chat use case. Using this option also set the usage to AudioAttributes.USAGE_VOICE_COMMUNICATION.
         */
        VIDEO_CHAT(Source.VOICE_COMMUNICATION, ContentType.SPEECH, Usage.VOICE_COMMUNICATION);

        /**
         * Each preset fixes all three parameters at once; setPreset copies them into the manager's
         * fields and pushes them to native code.
         */
        UseCasePreset(Source source, ContentType contentType, Usage usage) {
            this.source = source;
            this.contentType = contentType;
            this.usage = usage;
        }

        final Source source;
        final ContentType contentType;
        final Usage usage;
    }

    /**
     * The source list
     */
    public enum Source {
        /**
         * AUDIOSOURCE_GENERIC.
         */
        GENERIC(0),
        /**
         * VOICE_RECOGNITION.
         */
        VOICE_RECOGNITION(1),
        /**
         * VOICE_COMMUNICATION use echo cancellation if available.
         */
        VOICE_COMMUNICATION(2),
        /**
         * VOICE_PERFORMANCE.
         */
        VOICE_PERFORMANCE(3),
        /**
         * UNPROCESSED use a different mic if needed when microphone is used.
         */
        UNPROCESSED(4);

        /**
         * The integer is what setParameters hands to the native setParametersImpl for the chosen
         * source.
         */
        Source(int val) {
            value = val;
        }

        final int value;
    }

    /**
     * The content type list
     */
    public enum ContentType {
        /**
         * Content type movie.
         */
        MOVIE(0),
        /**
         *  Content type music.
         */
        MUSIC(1),
        /**
         * Content type speech. Speech use additional signal processing and recording.
         */
        SPEECH(2);

        /**
         * The integer is what setParameters hands to the native setParametersImpl for the chosen
         * content type.
         */
        ContentType(int val) {
            value = val;
        }

        final int value;
    }

    /**
     * The stream usage list
     */
    public enum Usage {
        /**
         * Usage for game.
         */
        GAME(0),
        /**
         * Usage for media.
         */
        MEDIA(1),
        /**
         * Usage for voice communication.
         */
        VOICE_COMMUNICATION(2);

        /**
         * The integer is what setParameters hands to the native setParametersImpl for the chosen
         * usage.
         */
        Usage(int val) {
            value = val;
        }

        final int value;
    }

    /**
     * Sets the audio mode management enabled state.
     * <p>
     * If enabled, the SDK will set the audio mode to {@code MODE_IN_COMMUNICATION} when joining
     * a session and checking for audio route changes. When leaving a session, the SDK will set the
     * audio mode back to {@code MODE_NORMAL}.
     * <p>
     * If disabled, the SDK will have no effect on the audio mode.
     * <p>
     * Note that manually setting the audio mode when audio mode management is enabled will likely
     * not work correctly; you should only set the audio mode when this is disabled.
     * <p>
     * This setting defaults to enabled.
     * <p>
     * Throws IllegalStateException if there are any currently active instances of {@link Stage} or {@link DeviceDiscovery}
     * on any Stage or DeviceDiscovery instances requested before the call
     *
     * @param enabled The audio mode management enabled state.
     * @throws IllegalStateException Thrown when there are currently active instances of {@link Stage} or {@link DeviceDiscovery}
     * @return void
     */
    public void setAudioModeManagementEnabled(boolean enabled) {
        // The check runs first, so an exception leaves the flag untouched; the flag is read at
        // each mode or speaker decision, not applied to the device here.
        throwIfRegisteredStageObjects("Cannot change audio mode management enabled state while there are unreleased instances of Stage or DeviceDiscovery");
        Logging.d(String.format(Locale.US, "StageAudioManager: setAudioModeManagementEnabled(%b)", enabled));
        // Only the field changes, unlike setPreset and setConfiguration, which also push values to
        // native code.
        mIsAudioModeManagementEnabled = enabled;
    }

    /**
     * Sets a useCasePreset.
     * <p>
     * This sets sources, content type, and usage for this preset in a single call. Throws IllegalStateException
     * if there are any currently active instances of {@link Stage} or {@link DeviceDiscovery} on any Stage or DeviceDiscovery instances
     * requested before the call.
     *
     * @param preset UseCasePreset preset preset to set
     * @throws IllegalStateException Thrown when there are currently active instances of {@link Stage} or {@link DeviceDiscovery}
     * @return void
     */
    public void setPreset(@NonNull UseCasePreset preset) throws IllegalStateException {
        // Pruning of cleared weak references happens inside this check, so objects that were
        // garbage collected without deregistering do not block the change.
        throwIfRegisteredStageObjects("Cannot change preset while there are unreleased instances of Stage or DeviceDiscovery");
        Logging.d(String.format(Locale.US, "StageAudioManager: setPreset(%s)", preset));
        mSource = preset.source;
        mContentType = preset.contentType;
        mUsage = preset.usage;
        // All three fields are set before this call so native code always receives a consistent
        // triple.
        setParameters();
    }

    /**
     * Sets the source, content type, and usage parameters.
     * <p>
     * Throws IllegalStateException if there are any currently active instances of {@link Stage} or {@link DeviceDiscovery}
     * on any Stage or DeviceDiscovery instances requested before the call
     *
     * @param source sources to set
     * @param contentType content type to set
     * @param usage usage to set
     * @throws IllegalStateException Thrown when there are currently active instances of {@link Stage} or {@link DeviceDiscovery}
     * @return void
     */
    public void setConfiguration(@NonNull Source source, @NonNull ContentType contentType, @NonNull Usage usage) throws IllegalStateException {
        // Same guard as setPreset: values are only replaced while no live Stage or DeviceDiscovery
        // is registered.
        throwIfRegisteredStageObjects("Cannot change configuration while there are unreleased instances of Stage or DeviceDiscovery");
        Logging.d(String.format(Locale.US, "StageAudioManager: setConfiguration(source=%s, contentType=%s, usage=%s)", source, contentType, usage));
        mSource = source;
        mContentType = contentType;
        mUsage = usage;
        // Pushes the new triple to native code as plain integers taken from each enum's value
        // field.
        setParameters();
    }

    /**
     * Gets the current audio source
     *
     * @return current audio source
     */
    public Source getSource() {
        return mSource;
    }

    /**
     * Gets the current audio contentType
     *
     * @return current audio contentType
     */
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * Gets the current audio usage
     *
     * @return current audio usage
     */
    public Usage getUsage() {
        return mUsage;
    }

    /**
     * Application context when built through getInstance; also supplies the main executor for the
     * API 31+ listeners.
     */
    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Null below API 23; registerCallbacks and deregisterCallbacks stop at this check, so none of
     * the later callbacks are registered either.
     */
    private final AudioDeviceCallback mDeviceCallback;
    /**
     * Null below API 24; reports input routes to registered Stages.
     */
    private final AudioManager.AudioRecordingCallback mRecordingCallback;
    /**
     * Null below API 26; reports output routes to registered Stages.
     */
    private final AudioManager.AudioPlaybackCallback mPlaybackCallback;
    /**
     * Null below API 31; both this and the next listener only log.
     */
    private final AudioManager.OnModeChangedListener mModeListener;
    private final AudioManager.OnCommunicationDeviceChangedListener mCommunicationDeviceListener;
    /**
     * Posted on mMainHandler by setMode; it reads mCurrentRequestedAudioMode when it runs, not
     * when it was posted.
     */
    private final Runnable mDelayedRestartStream;
    /**
     * Registered with Bluetooth in registerPublishAudioDevice and removed when publishing stops or
     * callbacks are deregistered.
     */
    private final Bluetooth.BluetoothScoConnectedCallback mBluetoothScoCallback;
    private final Handler mMainHandler;
    /**
     * Weak references so registration never keeps a Stage or DeviceDiscovery alive; cleared
     * entries are pruned whenever the list is walked under mRegisterLock.
     */
    private final List<WeakReference<Object>> mRegisteredStageObjects;
    /**
     * Microphone descriptors being published, keyed by urn; putIfAbsent keeps the first descriptor
     * stored for a urn.
     */
    private final Map<String, Device.Descriptor> mRegisteredPublishAudioStreams;
    /**
     * Guards mRegisteredStageObjects; every walk over that list takes this lock.
     */
    private final Object mRegisterLock;
    /**
     * Guards the native effect fields: session id, enable flags and the two AudioEffect objects.
     */
    private final Object mEffectsLock = new Object();
    /**
     * Becomes true once initAudioSessionImpl has run, even when no effect was created; cleared
     * when the first object registers and after the last leaves, so each session starts fresh.
     */
    private final AtomicBoolean mInitSessionDone;
    /**
     * Becomes true once callbacks are registered and speaker routing applied on the main thread;
     * cleared when the last object deregisters.
     */
    private final AtomicBoolean mInitAudioDone;

    private Source mSource;
    private ContentType mContentType;
    private Usage mUsage;
    /**
     * Bluetooth microphones added minus those removed, counted only while usage is not
     * VOICE_COMMUNICATION; a default microphone counts as Bluetooth when this is at least 1.
     */
    private int mBluetoothMicrophoneCount = 0;
    /**
     * Last mode requested by this class, not read back from the system; setMode compares against
     * it to skip repeats.
     */
    private int mCurrentRequestedAudioMode = AudioManager.MODE_NORMAL;
    /**
     * API 23 to 30 only: true while this class has turned the speakerphone on, so it only turns
     * off a speakerphone it enabled.
     */
    private boolean mSetSpeakerDevice;
    private boolean mCallbacksRegistered;
    private boolean mIsAudioModeManagementEnabled = true;
    /**
     * API 31+ only: id of the built-in speaker this class set as communication device; 0 means
     * none set here.
     */
    private int mCurrentSpeakerDeviceId;

    /**
     * Id from generateAudioSessionId when any native effect is enabled, otherwise 0;
     * initAudioSessionImpl creates nothing while it is 0.
     */
    private int mEffectsSessionId;
    private boolean mEnableNativeAEC;
    private boolean mEnableNativeNS;
    private AudioEffect mEffectNativeAEC;
    private AudioEffect mEffectNativeNS;
    /**
     * Result of AudioEffect.queryEffects, reused once non-null.
     */
    private AudioEffect.Descriptor[] mCachedAudioEffects;

    /**
     * Device id to device type snapshot, rebuilt by applyAutoSpeakerphone; the add and remove
     * callbacks compare against it to decide whether routing must be recomputed.
     */
    private final SparseIntArray knownDevices = new SparseIntArray();
    /**
     * Last input route list sent to Stages; a new list is sent only when it differs from this one.
     */
    private ArrayList<AudioRouteInfo> lastSentInputAudioRouteInfo = new ArrayList<>();
    /**
     * Last output route list sent to Stages, used the same way as the input list.
     */
    private ArrayList<AudioRouteInfo> lastSentOutputAudioRouteInfo = new ArrayList<>();

    private StageAudioManager(Context context) {

        mContext = context;
        // Resolved once; every mode, routing and callback call below goes through this
        // AudioManager.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Analytics.setup(context);

        // Calling super first and then the Impl methods keeps the platform default behaviour and
        // adds this class's handling; registerCallbacks binds the callback to mMainHandler.
        mDeviceCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? null : new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);
                onAudioDevicesAddedImpl(addedDevices);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);
                onAudioDevicesRemovedImpl(removedDevices);
            }
        };

        // Builds one INPUT route entry per recording configuration that has a device;
        // configurations without a device are only logged.
        mRecordingCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? null : new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                super.onRecordingConfigChanged(configs);
                ArrayList<AudioRouteInfo> audioRouteInfoArrayList = new ArrayList<>();
                for(AudioRecordingConfiguration config : configs) {
                    String deviceString;
                    AudioDeviceInfo device = config.getAudioDevice();
                    if (device != null) {
                        deviceString = ", device =" + device.getProductName() + " with type=" + device.getType();
                        audioRouteInfoArrayList.add(new AudioRouteInfo().withDirection(AudioRouteInfo.Direction.INPUT).withDeviceId(device.getId()).withPosition(device.getType()).withSource(config.getClientAudioSource()));
                    } else {
                        deviceString = ", device null";
                    }
                    Logging.i("StageAudioManager: onRecordingConfigChanged " + deviceString);
                }
                // An empty list is never sent, so lastSentInputAudioRouteInfo keeps the last
                // non-empty list; sending happens only when List.equals reports a difference
                // element by element.
                if(!audioRouteInfoArrayList.isEmpty() && !lastSentInputAudioRouteInfo.equals(audioRouteInfoArrayList)) {
                    notifyStageObjsAudioRouteChanged(audioRouteInfoArrayList.toArray(new AudioRouteInfo[0]));
                    lastSentInputAudioRouteInfo = audioRouteInfoArrayList;
                }
            }
        };

        // Every playback configuration yields an OUTPUT entry with content type and usage; device
        // id and type are added only from API 31, where getAudioDeviceInfo exists.
        mPlaybackCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? null : new AudioManager.AudioPlaybackCallback() {
            @Override
            public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                super.onPlaybackConfigChanged(configs);
                ArrayList<AudioRouteInfo> audioRouteInfoArrayList = new ArrayList<>();
                for (AudioPlaybackConfiguration playbackConfig : configs) {
                    AudioRouteInfo audioRouteInfo = new AudioRouteInfo().withDirection(AudioRouteInfo.Direction.OUTPUT);
                    AudioAttributes audioAttributes = playbackConfig.getAudioAttributes();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String message;
                        AudioDeviceInfo audioDeviceInfo = playbackConfig.getAudioDeviceInfo();
                        if (audioDeviceInfo != null) {
                            audioRouteInfo.withDeviceId(audioDeviceInfo.getId()).withPosition(audioDeviceInfo.getType());
                            message = ", device= " + audioDeviceInfo.getProductName() + ", type=" + audioDeviceInfo.getType();
                        } else {
                            message = ", device null";
                        }
                        Logging.i("StageAudioManager: onPlaybackConfigChanged " + audioAttributes.toString() + message);
                    } else {
                        Logging.i("StageAudioManager: onPlaybackConfigChanged " + audioAttributes.toString());
                    }
                    audioRouteInfo.withContentType(audioAttributes.getContentType()).withUsage(audioAttributes.getUsage());

                    audioRouteInfoArrayList.add(audioRouteInfo);
                }

                // Same suppression as for input: an empty list is ignored and an unchanged list is
                // not resent.
                if (!audioRouteInfoArrayList.isEmpty() && !lastSentOutputAudioRouteInfo.equals(audioRouteInfoArrayList)) {
                    notifyStageObjsAudioRouteChanged(audioRouteInfoArrayList.toArray(new AudioRouteInfo[0]));
                    lastSentOutputAudioRouteInfo = audioRouteInfoArrayList;
                }
            }
        };

        // Both API 31+ listeners exist for logging only and change no state.
        mModeListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? null : new AudioManager.OnModeChangedListener() {
            @Override
            public void onModeChanged(int mode) {
                Logging.i("StageAudioManager: audio mode changed to " + mode);
            }
        };

        mCommunicationDeviceListener = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? null : new AudioManager.OnCommunicationDeviceChangedListener() {
            @Override
            public void onCommunicationDeviceChanged(@Nullable AudioDeviceInfo device) {
                Logging.i("StageAudioManager: communication device changed to " + (device == null ? " device null " : " device " + device.getProductName() + "with type=" + device.getType()));
            }
        };


        // After a mode change settles, tells each registered Stage to use voice communication
        // playback exactly when the last requested mode is MODE_IN_COMMUNICATION.
        mDelayedRestartStream = new Runnable() {
            @Override
            public void run() {
                Logging.i("StageAudioManager: restart stream after 2 seconds");
                shouldUseVoiceCommunicationForAudioPlayback(mCurrentRequestedAudioMode == AudioManager.MODE_IN_COMMUNICATION);
            }
        };
        // Follows SCO state: connected moves to MODE_IN_COMMUNICATION, disconnected back to
        // MODE_NORMAL, each skipped when management is disabled or the mode is already requested.
        mBluetoothScoCallback = new Bluetooth.BluetoothScoConnectedCallback() {
            @Override
            public void onBluetoothScoConnected() {
                if (!mIsAudioModeManagementEnabled) {
                    Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
                    return;
                }

                if (mCurrentRequestedAudioMode == AudioManager.MODE_IN_COMMUNICATION) {
                    Logging.i("StageAudioManager: MODE_IN_COMMUNICATION already when bluetooth SCO connected");
                    return;
                }

                Logging.i("StageAudioManager: Setting MODE_IN_COMMUNICATION since bluetooth SCO connected");
                setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Below API 31 the Stages are updated at once here, and again by the delayed run
                // that setMode schedules.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    shouldUseVoiceCommunicationForAudioPlayback(true);
                }
            }

            @Override
            public void onBluetoothScoDisconnected() {
                if (!mIsAudioModeManagementEnabled) {
                    Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
                    return;
                }

                if (mCurrentRequestedAudioMode == AudioManager.MODE_NORMAL) {
                    Logging.i("StageAudioManager: MODE_NORMAL already when bluetooth SCO disconnected");
                    return;
                }

                Logging.i("StageAudioManager: Setting MODE_NORMAL since bluetooth SCO disconnected");
                setMode(AudioManager.MODE_NORMAL);
                // Mirrors the connected case: below API 31 Stages switch back right away as well
                // as after the delay.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    shouldUseVoiceCommunicationForAudioPlayback(false);
                }
            }
        };

        // Main looper handler: platform callbacks are delivered on it and initStageAudio posts
        // setup work to it.
        mMainHandler = new Handler(Looper.getMainLooper());
        mRegisteredStageObjects = new ArrayList<>();
        mRegisteredPublishAudioStreams = new HashMap<>();
        mRegisterLock = new Object();
        mSetSpeakerDevice = false;
        mInitSessionDone = new AtomicBoolean(false);
        mInitAudioDone = new AtomicBoolean(false);

        // A missing MODIFY_AUDIO_SETTINGS permission is only logged; construction continues.
        if (context.checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_DENIED) {
            Logging.e("Permission MODIFY_AUDIO_SETTINGS is not granted");
        }

        // No objects are registered yet, so the guard in setPreset cannot throw here; this pushes
        // VIDEO_CHAT values to native code as the default.
        setPreset(UseCasePreset.VIDEO_CHAT);
    }

    /**
     * Gets the instance of the StageAudioManager
     *
     * @param context Application context
     * @return Instance of the StageAudioManager
     */
    public static StageAudioManager getInstance(@NonNull Context context) {
        // Only the first caller's context is used, and only its application context is kept.
        synchronized (gInstanceLock) {
            if (gInstance == null) {
                gInstance = new StageAudioManager(context.getApplicationContext());
            }
            return gInstance;
        }
    }

    /**
     * Example: requesting MODE_IN_COMMUNICATION at t=0 and MODE_NORMAL at t=1 s cancels the first
     * pending run; the one run at t=3 s reads MODE_NORMAL and tells Stages false.
     */
    private void setMode(int mode) {
        if (mode == mCurrentRequestedAudioMode) {
            Logging.i("StageAudioManager: already requested mode=" + mode);
            return;
        }
        Logging.i("StageAudioManager: calling setMode=" + mode);
        mAudioManager.setMode(mode);
        mCurrentRequestedAudioMode = mode;
        mMainHandler.removeCallbacks(mDelayedRestartStream);
        mMainHandler.postDelayed(mDelayedRestartStream, RESTART_STREAM_DELAY_MS);
    }

    private void onAudioDevicesAddedImpl(AudioDeviceInfo[] addedDevices) {
        Logging.d("StageAudioManager: onAudioDevicesAddedImpl");
        // Events before registerCallbacks or after deregisterCallbacks are ignored, since they can
        // still arrive on the handler.
        if (!mCallbacksRegistered) {
            return;
        }
        // Under VOICE_COMMUNICATION usage the Bluetooth microphone count is left unchanged.
        if (mUsage != Usage.VOICE_COMMUNICATION) {
            for (AudioDeviceInfo device : addedDevices) {
                if (isBluetoothMicrophone(device.getType())) {
                    mBluetoothMicrophoneCount++;
                }
            }
        }
        boolean shouldApply = false;

        // Example: a wired headset with id 7 absent from knownDevices gives -1, which differs from
        // its type, so routing is recomputed; a device already known with the same type does not
        // trigger it.
        for (AudioDeviceInfo device : addedDevices) {
            int id = device.getId();
            int type = device.getType();
            int knownType = knownDevices.get(id, -1);
            if (knownType != type && isInterestingDeviceType(type)) {
                shouldApply = true;
            }
        }

        if (shouldApply) {
            applyAutoSpeakerphone();
        }
    }

    private void onAudioDevicesRemovedImpl(AudioDeviceInfo[] removedDevices) {
        Logging.d("StageAudioManager: onAudioDevicesRemovedImpl");
        if (!mCallbacksRegistered) {
            return;
        }
        if (mUsage != Usage.VOICE_COMMUNICATION) {
            for (AudioDeviceInfo device : removedDevices) {
                if (isBluetoothMicrophone(device.getType())) {
                    mBluetoothMicrophoneCount--;
                }
            }
        }
        boolean shouldApply = false;

        // Only devices present in the last snapshot and of an interesting type trigger a
        // recompute; unknown ids return -1 and are skipped.
        for (AudioDeviceInfo device : removedDevices) {
            int id = device.getId();
            int type = device.getType();
            int knownType = knownDevices.get(id, -1);
            if (knownType != -1 && isInterestingDeviceType(type)) {
                shouldApply = true;
            }
        }

        if (shouldApply) {
            applyAutoSpeakerphone();
        }
    }

    /**
     * Decides whether publishing a device needs MODE_IN_COMMUNICATION. Video devices are ignored;
     * any other device registers the SCO callback; only a Bluetooth or default microphone is
     * recorded; a default microphone switches the mode only when at least one Bluetooth microphone
     * is known.
     */
    void registerPublishAudioDevice(Device.Descriptor descriptor) {
        if (!mIsAudioModeManagementEnabled) {
            Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
            return;
        }

        if (mUsage == Usage.VOICE_COMMUNICATION) {
            Logging.i("StageAudioManager: Not changing mode because usage is VOICE_COMMUNICATION");
            return;
        }

        if (descriptor.type == Device.Descriptor.DeviceType.CAMERA ||
                descriptor.type == Device.Descriptor.DeviceType.USER_IMAGE ||
                descriptor.type == Device.Descriptor.DeviceType.SCREEN
        ) {
            Logging.i("StageAudioManager: Not changing mode for video device: " + descriptor.urn);
            return;
        }

        // Registered before the microphone checks, so non-microphone audio devices still get
        // SCO-driven mode changes.
        Bluetooth.registerBluetoothScoConnectedCallback(mBluetoothScoCallback);

        if (descriptor.type != Device.Descriptor.DeviceType.MICROPHONE) {
            Logging.i("StageAudioManager: Not changing mode because not attaching mic");
            return;
        }

        if (descriptor.position != Device.Descriptor.Position.BLUETOOTH && !descriptor.isDefault) {
            Logging.i("StageAudioManager: Not changing mode because no bluetooth or default mic");
            return;
        }

        // Stored before the Bluetooth count check, so deregisterPublishAudioStream still sees a
        // default microphone that did not change the mode.
        mRegisteredPublishAudioStreams.putIfAbsent(descriptor.urn, descriptor);
        if (descriptor.isDefault && mBluetoothMicrophoneCount < 1) {
            Logging.i("StageAudioManager: Not changing mode because default but no bluetooth mics");
            return;
        }

        Logging.i("StageAudioManager: Setting MODE_IN_COMMUNICATION");

        setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Drops the stream by urn; with none left the mode returns to MODE_NORMAL and the SCO callback
     * is removed, otherwise the mode stays in communication while any remaining stream needs
     * Bluetooth.
     */
    void deregisterPublishAudioStream(Device.Descriptor descriptor) {
        if (!mIsAudioModeManagementEnabled) {
            Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
            return;
        }

        if (mUsage == Usage.VOICE_COMMUNICATION) {
            Logging.i("StageAudioManager: Not changing mode because usage is VOICE_COMMUNICATION");
            return;
        }

        mRegisteredPublishAudioStreams.remove(descriptor.urn);
        if (mRegisteredPublishAudioStreams.isEmpty()) {
            Logging.i("StageAudioManager: Setting MODE_NORMAL because not publishing audio");
            setMode(AudioManager.MODE_NORMAL);
            Bluetooth.deregisterBluetoothScoConnectedCallback();
            return;
        }

        // Example: the remaining streams are one default microphone and mBluetoothMicrophoneCount
        // is 1, so the flag turns false and the mode is kept.
        boolean noBluetoothCases = true;
        for (Device.Descriptor activeDescriptor : mRegisteredPublishAudioStreams.values()) {
            if (activeDescriptor.position == Device.Descriptor.Position.BLUETOOTH) {
                noBluetoothCases = false;
            }

            if (activeDescriptor.isDefault && mBluetoothMicrophoneCount > 0) {
                noBluetoothCases = false;
            }
        }

        if (noBluetoothCases) {
            Logging.i("StageAudioManager: Setting MODE_NORMAL");
            setMode(AudioManager.MODE_NORMAL);
        } else {
            Logging.i("StageAudioManager: Shouldn't move to MODE_NORMAL");
        }
    }

    void registerStageObject(Stage stage) {
        registerStageObjectImpl(stage);
    }

    void registerStageObject(DeviceDiscovery discovery) {
        registerStageObjectImpl(discovery);
    }

    void deregisterStageObject(Stage stage) {
        deregisterStageObjectImpl(stage);
    }

    void deregisterStageObject(DeviceDiscovery discovery) {
        deregisterStageObjectImpl(discovery);
    }

    /**
     * Only under VOICE_COMMUNICATION usage; it calls AudioManager directly, so no repeat check
     * runs and no delayed Stage update is scheduled.
     */
    void onJoinStarted(Stage stage) {
        if (!mIsAudioModeManagementEnabled) {
            Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
            return;
        }

        if (mUsage == Usage.VOICE_COMMUNICATION) {
            Logging.d("StageAudioManager: Setting MODE_IN_COMMUNICATION");
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mCurrentRequestedAudioMode = AudioManager.MODE_IN_COMMUNICATION;
        }
    }

    /**
     * Blocks the caller until the main thread has registered callbacks and applied routing; if
     * interrupted it returns without further waiting.
     */
    void initStageAudio(Stage stage) {
        if (mInitAudioDone.get()) {
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);
        mMainHandler.post(() -> {
            initAudioImpl();
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Checked again on the main thread because several callers can post before the first post
     * runs.
     */
    private void initAudioImpl() {
        if (mInitAudioDone.get()) {
            return;
        }

        registerCallbacks();
        applyAutoSpeakerphone();
        mInitAudioDone.set(true);
    }

    /**
     * Each step requires a higher API level, so an early return also skips every later
     * registration; the flag is set before registering so a second call is a no-op.
     */
    private void registerCallbacks() {
        if (mDeviceCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (mCallbacksRegistered) {
            return;
        }

        mCallbacksRegistered = true;
        mAudioManager.registerAudioDeviceCallback(mDeviceCallback, mMainHandler);

        if (mRecordingCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        mAudioManager.registerAudioRecordingCallback(mRecordingCallback, mMainHandler);

        if (mPlaybackCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        mAudioManager.registerAudioPlaybackCallback(mPlaybackCallback, mMainHandler);

        if (mModeListener == null || mCommunicationDeviceListener == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        mAudioManager.addOnModeChangedListener(mContext.getMainExecutor(), mModeListener);
        mAudioManager.addOnCommunicationDeviceChangedListener(mContext.getMainExecutor(), mCommunicationDeviceListener);
    }

    /**
     * Mirrors registerCallbacks level by level; IllegalArgumentException from an already removed
     * callback is only logged.
     */
    private void deregisterCallbacks() {
        if (mDeviceCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (!mCallbacksRegistered) {
            return;
        }

        mCallbacksRegistered = false;

        try {
            mAudioManager.unregisterAudioDeviceCallback(mDeviceCallback);
        } catch (IllegalArgumentException e) {
            Logging.w("StageAudioManager: Already unregistered audio device callback");
        }

        if (mRecordingCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        try {
            mAudioManager.unregisterAudioRecordingCallback(mRecordingCallback);
        } catch (IllegalArgumentException e) {
            Logging.w("StageAudioManager: Already unregistered audio recording callback");
        }

        if (mPlaybackCallback == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            mAudioManager.unregisterAudioPlaybackCallback(mPlaybackCallback);
        } catch (IllegalArgumentException e) {
            Logging.w("StageAudioManager: Already unregistered audio playback callback");
        }

        if (mModeListener == null || mCommunicationDeviceListener == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        try {
            mAudioManager.removeOnModeChangedListener(mModeListener);
        } catch (IllegalArgumentException e) {
            Logging.w("StageAudioManager: Already removed mode changed listener");
        }
        try {
            mAudioManager.removeOnCommunicationDeviceChangedListener(mCommunicationDeviceListener);
        } catch (IllegalArgumentException e) {
            Logging.w("StageAudioManager: Already removed communication device listener");
        }
        // Reached only when every earlier check passes, which requires API 31 or newer.
        Bluetooth.deregisterBluetoothScoConnectedCallback();
    }

    /**
     * API 31+: refreshes knownDevices from the available communication devices, then uses the
     * built-in speaker as communication device unless a Bluetooth, wired or USB output exists, in
     * which case a speaker it set is cleared.
     */
    private void applyAutoSpeakerphone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> devices = mAudioManager.getAvailableCommunicationDevices();

            // The snapshot is refreshed even when management is disabled, so the device callbacks
            // keep comparing against current devices.
            knownDevices.clear();
            for (AudioDeviceInfo device : devices) {
                knownDevices.put(device.getId(), device.getType());
            }

            if (!mIsAudioModeManagementEnabled) {
                Logging.i("StageAudioManager: Audio mode management is disabled, not applying speaker device");
                return;
            }

            AudioDeviceInfo builtInSpeaker = null;
            boolean hasExternalOutput = false;

            for (AudioDeviceInfo device : devices) {
                if (!device.isSink()) {
                    continue;
                }

                if (isBluetoothOutput(device.getType()) || isHeadphoneOutput(device.getType())) {
                    hasExternalOutput = true;
                } else if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    builtInSpeaker = device;
                }
            }

            if (hasExternalOutput) {
                // Cleared only if this class set the speaker and the current communication device
                // is still the built-in speaker, leaving devices chosen elsewhere alone.
                if (mCurrentSpeakerDeviceId != 0) {
                    AudioDeviceInfo communicationDevice = mAudioManager.getCommunicationDevice();
                    if (communicationDevice != null && communicationDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        Logging.i("StageAudioManager: Clearing speaker communication device");
                        mAudioManager.clearCommunicationDevice();
                        mCurrentSpeakerDeviceId = 0;
                    }
                }
            } else if (builtInSpeaker != null) {
                Logging.i("StageAudioManager: Setting speaker as communication device");

                // Skips the call when this speaker is already set; on failure the id stays
                // unchanged so the next recompute tries again.
                if (mCurrentSpeakerDeviceId != builtInSpeaker.getId()) {
                    if (mAudioManager.setCommunicationDevice(builtInSpeaker)) {
                        mCurrentSpeakerDeviceId = builtInSpeaker.getId();
                    } else {
                        Logging.e("StageAudioManager: Unable to enable set communication device to speaker");
                    }
                }

            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 to 30: uses output devices and toggles speakerphone instead of choosing a
            // communication device.
            @SuppressLint("WrongConstant")
            AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            knownDevices.clear();
            for (AudioDeviceInfo device : devices) {
                knownDevices.put(device.getId(), device.getType());
            }

            if (!mIsAudioModeManagementEnabled) {
                Logging.i("StageAudioManager: Audio mode management is disabled, not applying speaker device");
                return;
            }

            boolean hasExternalOutput = false;

            for (AudioDeviceInfo device : devices) {
                if (!device.isSink()) {
                    continue;
                }

                if (isBluetoothOutput(device.getType()) || isHeadphoneOutput(device.getType())) {
                    hasExternalOutput = true;
                }
            }

            if (hasExternalOutput) {
                if (mSetSpeakerDevice) {
                    Logging.i("StageAudioManager: Setting speakerphone off");
                    mAudioManager.setSpeakerphoneOn(false);
                    mSetSpeakerDevice = false;
                }
            } else {
                // With no external output, speakerphone is switched on at each recompute, even
                // when already on.
                Logging.i("StageAudioManager: Setting speakerphone on");
                mSetSpeakerDevice = true;
                mAudioManager.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * Prunes cleared references and ignores an object already present by identity. Only when the
     * list grows to one entry does it choose native effects and a session id and pass them to
     * native code.
     */
    private void registerStageObjectImpl(Object object) {
        Logging.i("StageAudioManager: registering: " + object);
        synchronized (mRegisterLock) {
            Iterator<WeakReference<Object>> iter = mRegisteredStageObjects.iterator();
            boolean exists = false;
            while (iter.hasNext()) {
                WeakReference<Object> next = iter.next();
                Object obj = next.get();
                if (obj == null) {
                    // Reference has been cleared, delete from list
                    iter.remove();
                } else if (obj == object) {
                    exists = true;
                }
            }
            if (exists) {
                return;
            }
            mRegisteredStageObjects.add(new WeakReference<>(object));
            if (mRegisteredStageObjects.size() == 1) {
                mInitSessionDone.set(false);
                synchronized (mEffectsLock) {
                    // native effects are only used with the VOICE_COMMUNICATION source
                    if (mSource == Source.VOICE_COMMUNICATION) {
                        // Example: source VOICE_COMMUNICATION on API 29 with a usable AEC gives
                        // mEnableNativeAEC true, so a fresh session id is generated below; any
                        // other source turns both effects off.
                        mEnableNativeAEC = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isNativeAECSupported();
                        mEnableNativeNS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isNativeNSSupported();
                    } else {
                        mEnableNativeAEC = false;
                        mEnableNativeNS = false;
                    }
                    if (mEnableNativeAEC || mEnableNativeNS) {
                        mEffectsSessionId = mAudioManager.generateAudioSessionId();
                    } else {
                        mEffectsSessionId = 0;
                    }
                    Logging.i(String.format(Locale.US, "Using Native Android AEC: %s, Native Android NS: %s, session id = %d",
                            mEnableNativeAEC, mEnableNativeNS, mEffectsSessionId));
                    // Called while holding both locks, so the session id and flags sent to native
                    // code match the fields initAudioSessionImpl reads.
                    setSessionIdImpl(mEffectsSessionId, mEnableNativeAEC, mEnableNativeNS);
                }
            }
        }
    }

    /**
     * Removes this object and any cleared references. When none remain, restores MODE_NORMAL if
     * usage is VOICE_COMMUNICATION and management is enabled, releases both effects, resets the
     * session and init flags, and unregisters platform callbacks.
     */
    private void deregisterStageObjectImpl(Object object) {
        Logging.i("StageAudioManager: deregistering: " + object);
        synchronized (mRegisterLock) {
            Iterator<WeakReference<Object>> iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                WeakReference<Object> next = iter.next();
                Object obj = next.get();
                if (obj == null || obj == object) {
                    // Either reference has been cleared or this object has requested to be deregistered,
                    // so in any case the reference should be removed from this list
                    iter.remove();
                }
            }
            if (mRegisteredStageObjects.isEmpty()) {
                if (!mIsAudioModeManagementEnabled) {
                    Logging.i("StageAudioManager: Audio mode management is disabled, not restoring audio mode to MODE_NORMAL");
                } else if (mUsage == Usage.VOICE_COMMUNICATION) {
                    Logging.i("StageAudioManager: Setting audio mode: MODE_NORMAL");
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    mCurrentRequestedAudioMode = AudioManager.MODE_NORMAL;
                }

                // release native effects and reset the session
                synchronized (mEffectsLock) {
                    if (mEffectNativeAEC != null) {
                        mEffectNativeAEC.release();
                        mEffectNativeAEC = null;
                    }
                    if (mEffectNativeNS != null) {
                        mEffectNativeNS.release();
                        mEffectNativeNS = null;
                    }
                    mEffectsSessionId = 0;
                    mEnableNativeAEC = false;
                    mEnableNativeNS = false;

                    // reset init flags, so we start fresh when next objects register
                    mInitSessionDone.set(false);
                    mInitAudioDone.set(false);
                }
                deregisterCallbacks();
            }
        }
    }

    /**
     * Applied only to live Stage objects under mRegisterLock; DeviceDiscovery entries and cleared
     * references are skipped.
     */
    private void shouldUseVoiceCommunicationForAudioPlayback(boolean isVoiceCommunication) {
        synchronized (mRegisterLock) {
            for (WeakReference<Object> objRef : mRegisteredStageObjects) {
                Object obj = objRef.get();
                if (obj instanceof Stage) {
                    Logging.i("Stage: setVoiceCommunication=" + isVoiceCommunication);
                    Stage stage = (Stage) obj;
                    stage.setVoiceCommunication(isVoiceCommunication);
                }
            }
        }
    }

    /**
     * Prunes cleared references and throws when any live object remains, listing them, for example
     * "StageAudioManager: Cannot change preset ...: [a, b]".
     */
    private void throwIfRegisteredStageObjects(String message) throws IllegalStateException {
        synchronized (mRegisterLock) {
            ArrayList<Object> actualObjects = new ArrayList<>();
            Iterator<WeakReference<Object>> iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                WeakReference<Object> next = iter.next();
                Object obj = next.get();
                if (obj == null) {
                    // Reference has been cleared, delete from list
                    iter.remove();
                } else {
                    actualObjects.add(obj);
                }
            }

            if (!actualObjects.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder()
                        .append("StageAudioManager: ")
                        .append(message)
                        .append(": [");
                for (int i = 0; i < actualObjects.size(); ++i) {
                    if (i != 0) {
                        stringBuilder.append(", ");
                    }
                    stringBuilder.append(actualObjects.get(i));
                }
                stringBuilder.append("]");
                throw new IllegalStateException(stringBuilder.toString());
            }
        }
    }

    /**
     * Forwards the route array to each live Stage; DeviceDiscovery objects receive nothing.
     */
    private void notifyStageObjsAudioRouteChanged(AudioRouteInfo[] newAudioRouteInfo) {
        synchronized (mRegisterLock) {
            for (WeakReference<Object> objRef : mRegisteredStageObjects) {
                Object obj = objRef.get();
                if (obj instanceof Stage) {
                    ((Stage) obj).audioRouteChanged(newAudioRouteInfo);
                }
            }
        }
    }

    /**
     * True only when isEffectTypeAvailable finds a usable AEC implementation outside
     * DENY_LIST_SW_AEC.
     */
    private boolean isNativeAECSupported() {
        return isEffectTypeAvailable(AudioEffect.EFFECT_TYPE_AEC, DENY_LIST_SW_AEC);
    }

    /**
     * True only when isEffectTypeAvailable finds a usable NS implementation outside
     * DENY_LIST_SW_NS.
     */
    private boolean isNativeNSSupported() {
        return isEffectTypeAvailable(AudioEffect.EFFECT_TYPE_NS, DENY_LIST_SW_NS);
    }

    /**
     * Only the first descriptor whose type matches is examined: a deny-listed uuid gives false,
     * otherwise the implementor string decides. No matching type, or no effect list, gives false.
     */
    private boolean isEffectTypeAvailable(UUID effectType, UUID[] denyList) {
        AudioEffect.Descriptor[] effects = getAvailableEffects();
        if (effects == null) {
            return false; // Effects not supported at all
        }
        // Check if there is an implementation of the specified effect that is not in the denylist
        for (AudioEffect.Descriptor d : effects) {
            if (d.type.equals(effectType)) {
                for (UUID uuid : denyList) {
                    if (d.uuid.equals(uuid)) {
                        return false; // Found effect in the denylist, don't use it
                    }
                }
                // Gives true only when the implementor string differs from this literal.
                return !d.implementor.equals("The Android Open Source Project");
            }
        }
        return false; // No implementation for this effect
    }

    /**
     * A null result from queryEffects is not cached, so the query runs again on the next call.
     */
    private AudioEffect.Descriptor[] getAvailableEffects() {
        if (mCachedAudioEffects != null) {
            return mCachedAudioEffects;
        }
        mCachedAudioEffects = AudioEffect.queryEffects();
        return mCachedAudioEffects;
    }

    /**
     * Static entry that takes only a Context and reaches the shared instance through getInstance
     * before creating effects.
     */
    private static void initAudioSessionFromNative(Context context) {
        StageAudioManager.getInstance(context).initAudioSession();
    }

    /**
     * Initializes native Android audio effects if they've been enabled.
     */
    private void initAudioSession() {
        // Cheap early exit before initAudioSessionImpl, which repeats the check.
        if (mInitSessionDone.get()) {
            return;
        }
        initAudioSessionImpl();
    }

    /**
     * With session id 0 it only marks the session done. Otherwise it creates and enables AEC and
     * NS on that session under mEffectsLock, keeping any effect already made; failures are logged,
     * and the done flag is still set, so no retry happens until the flags are reset.
     */
    private void initAudioSessionImpl() {
        if (mEffectsSessionId <= 0 || mInitSessionDone.get()) {
            mInitSessionDone.set(true);
            return;
        }
        Logging.i("Initializing Native Android effects for session = " + mEffectsSessionId);
        synchronized (mEffectsLock) {
            if (mEnableNativeAEC && mEffectNativeAEC == null) {
                try {
                    AudioEffect e = AcousticEchoCanceler.create(mEffectsSessionId);
                    if (e == null) {
                        Logging.w("Native Android AEC failed to create");
                    } else {
                        AudioEffect.Descriptor d = e.getDescriptor();
                        Logging.i(String.format(Locale.US, "Native Android AEC effect: %s %s %s", d.name, d.uuid, d.implementor));
                        // An effect that is already enabled is kept as is; a failed enable is
                        // logged but the effect is still stored, so deregistration releases it.
                        if (e.getEnabled()) {
                            Logging.i("Native Android AEC is already enabled");
                        } else if (e.setEnabled(true) == AudioEffect.SUCCESS) {
                            Logging.i("Native Android AEC is successfully enabled");
                        } else {
                            Logging.w("Native Android AEC could not be enabled");
                        }

                        mEffectNativeAEC = e;
                    }
                } catch (Exception e) {
                    Logging.w("Cannot initialize Native Android AEC", e);
                }
            }

            if (mEnableNativeNS && mEffectNativeNS == null) {
                try {
                    AudioEffect e = NoiseSuppressor.create(mEffectsSessionId);
                    if (e == null) {
                        Logging.w("Native Android NS failed to create");
                    } else {
                        AudioEffect.Descriptor d = e.getDescriptor();
                        Logging.i(String.format(Locale.US, "Native Android NS effect: %s %s %s", d.name, d.uuid, d.implementor));
                        // Same handling as AEC: the effect is stored whether or not enabling
                        // succeeded.
                        if (e.getEnabled()) {
                            Logging.i("Native Android NS is already enabled");
                        } else if (e.setEnabled(true) == AudioEffect.SUCCESS) {
                            Logging.i("Native Android NS is successfully enabled");
                        } else {
                            Logging.w("Native Android NS could not be enabled");
                        }

                        mEffectNativeNS = e;
                    }
                } catch (Exception e) {
                    Logging.e("Cannot initialize native NS", e);
                }
            }
        }
        mInitSessionDone.set(true);
    }

    /**
     * Converts each current enum to its integer value in source, content type, usage order for
     * native code.
     */
    private void setParameters() {
        setParametersImpl(mSource.value, mContentType.value, mUsage.value);
    }

    private native void setParametersImpl(int source, int contentType, int usage);

    /**
     * TYPE_BLE_HEADSET counts both as a Bluetooth microphone here and as a Bluetooth output in
     * isBluetoothOutput.
     */
    private boolean isBluetoothMicrophone(int deviceType) {
        return deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }

    private boolean isBluetoothOutput(int deviceType) {
        return deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                deviceType == AudioDeviceInfo.TYPE_BLE_SPEAKER ||
                deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
    }

    /**
     * Wired and USB devices that applyAutoSpeakerphone treats as external outputs, alongside the
     * Bluetooth ones.
     */
    private boolean isHeadphoneOutput(int deviceType) {
        return deviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                deviceType == AudioDeviceInfo.TYPE_USB_DEVICE ||
                deviceType == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    /**
     * Any type accepted here makes an added or removed device trigger applyAutoSpeakerphone; USB
     * accessories count although they are not treated as external outputs.
     */
    private boolean isInterestingDeviceType(int deviceType) {
        return isHeadphoneOutput(deviceType) || isBluetoothOutput(deviceType) || isBluetoothMicrophone(deviceType) ||
                deviceType == AudioDeviceInfo.TYPE_USB_ACCESSORY;
    }

    /**
     * Receives the session id from registerStageObjectImpl, or 0 when neither native effect is
     * enabled.
     */
    private native void setSessionIdImpl(int sessionId, boolean enableNativeAEC, boolean enableNativeNS);
}
