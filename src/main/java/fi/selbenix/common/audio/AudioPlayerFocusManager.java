/*
 * Requests and tracks media audio focus for speech playback and reports gains and losses to a
 * Listener. requestAudioFocus builds an AUDIOFOCUS_GAIN request whose change listener updates
 * hasFocus and relays gain, permanent loss and transient loss. Below API 31, a granted request
 * also registers a call-state listener that reports ringing and off-hook as losses and idle as a
 * gain. abandonAudioFocus undoes both registrations. hasFocus is set only by these callbacks and
 * cleared by abandonAudioFocus.
 */
package fi.selbenix.common.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import fi.selbenix.common.Log;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Responsible for managing audio focus.
 * <p/>
 * Note: below API 31, phone call state is additionally tracked with a {@link PhoneStateListener}.
 * <p/>
 * Note: the focus request is built with {@link AudioFocusRequest.Builder#setWillPauseWhenDucked} set to true.
 */
public final class AudioPlayerFocusManager {

    public interface Listener {

        /**
         * Audio focus has been granted for us to start playback.
         */
        void onDidGetFocus();

        /**
         * We've gained back focus, either from the audio focus system (true)
         * or after a phone call has ended (false).
         */
        void onDidGainFocus(boolean hasMetadata);

        /**
         * We've just lost playback focus.
         */
        void onDidLoseFocus(LossReason lossReason);
    }

    /**
     * Both system services are fetched once here; telephonyManager is only used below API 31.
     */
    public AudioPlayerFocusManager(Context context, Listener listener) {
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void abandonAudioFocus() {
        // Unregistering with LISTEN_NONE undoes the registration made on a grant in
        // requestAudioFocus.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Null until requestAudioFocus has built a request at least once; the most recently built
        // request is the one abandoned.
        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
        hasFocus = false;
    }

    public boolean requestAudioFocus() {
        // While hasFocus is true, no new request is built, sent or reported.
        if (hasFocus) {
            return true;
        }

        AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
        builder.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build());
        // With this set, the system sends duck events to the change listener instead of lowering
        // the volume itself, and they are handled as transient losses below.
        builder.setWillPauseWhenDucked(true);
        builder.setOnAudioFocusChangeListener(audioFocusChangeListener);
        audioFocusRequest = builder.build();

        boolean focusGranted = audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (focusGranted) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
            // onDidGetFocus fires only for a granted request; a refused request returns false with
            // no listener callback.
            listener.onDidGetFocus();
        }
        return focusGranted;
    }

    // ---------------------------------------------------------------------------------------------
    // Private: Audio focus

    private final Listener listener;
    private final AudioManager audioManager;
    private final TelephonyManager telephonyManager;
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange -> {
        Log.debug(() -> AudioPlayerFocusManagerKt.audioFocusToString(focusChange));

        // Any other focus code is ignored and leaves hasFocus unchanged.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN -> {
                hasFocus = true;
                AudioPlayerFocusManager.this.listener.onDidGainFocus(true);
            }
            case AudioManager.AUDIOFOCUS_LOSS -> {
                hasFocus = false;
                AudioPlayerFocusManager.this.listener.onDidLoseFocus(LossReason.FOCUS);
            }
            // Ducking is treated as a full transient loss, which fits the request built with
            // setWillPauseWhenDucked(true).
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                hasFocus = false;
                AudioPlayerFocusManager.this.listener.onDidLoseFocus(LossReason.FOCUS_TRANSIENT);
            }
        }
    };

    public enum LossReason {
        PHONE_RING,
        PHONE_OFFHOOK,
        FOCUS,
        FOCUS_TRANSIENT;

        /**
         * Cached list of all values in declaration order, exposed through getEntries.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    private AudioFocusRequest audioFocusRequest;
    private boolean hasFocus;

    // ---------------------------------------------------------------------------------------------
    // Private: Phone state

    @Deprecated // only registered below API 31
    @SuppressWarnings("deprecation")
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Call state overrides focus state: ringing and off-hook clear hasFocus, and returning to
        // idle sets it and reports a gain with false.
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    hasFocus = false;
                    listener.onDidLoseFocus(LossReason.PHONE_RING);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    hasFocus = false;
                    listener.onDidLoseFocus(LossReason.PHONE_OFFHOOK);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    hasFocus = true;
                    listener.onDidGainFocus(false);
                    break;
            }
        }
    };
}
