/*
 * Converts a parsed live-audio link result into LiveAudioMetadata by copying each of its fields
 * across.
 */
package fi.selbenix.maggio.library.liveaudio;

import fi.selbenix.booklibraryui.liveaudio.LiveAudioMetadata;
import fi.selbenix.maggio.library.util.UniversalLinkParserResult;

import org.jetbrains.annotations.NotNull;

public final class LiveAudioUtilsKt {
    @NotNull
    public static final LiveAudioMetadata toMetadata(@NotNull UniversalLinkParserResult.LiveAudio liveAudio) {
        // The arguments follow the constructor order: url, live flag, title, subtitle, miniplayer
        // title and cover art URL.
        return new LiveAudioMetadata(liveAudio.getUrl(), liveAudio.isLive(), liveAudio.getTitle(), liveAudio.getSubtitle(), liveAudio.getMiniplayerTitle(), liveAudio.getCoverArtUrl());
    }
}
