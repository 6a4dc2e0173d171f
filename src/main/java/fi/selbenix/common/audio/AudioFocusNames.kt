/*
 * Turns an audio focus change code into the name of the matching AudioManager constant, for logs;
 * any other code gives AUDIOFOCUS_UNKNOWN with the number. The JvmName lets Java callers reach it
 * as AudioPlayerFocusManagerKt.audioFocusToString.
 */
@file:JvmName("AudioPlayerFocusManagerKt")

package fi.selbenix.common.audio

import android.media.AudioManager

/** The AudioManager constant's name for an audio focus change, for logs. */
fun audioFocusToString(focusChange: Int): String = when (focusChange) {
    AudioManager.AUDIOFOCUS_GAIN -> "AUDIOFOCUS_GAIN"
    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> "AUDIOFOCUS_GAIN_TRANSIENT"
    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE"
    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK"
    AudioManager.AUDIOFOCUS_LOSS -> "AUDIOFOCUS_LOSS"
    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "AUDIOFOCUS_LOSS_TRANSIENT"
    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
    else -> "AUDIOFOCUS_UNKNOWN($focusChange)"
}
