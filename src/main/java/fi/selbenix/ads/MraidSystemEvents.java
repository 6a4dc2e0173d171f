package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fi.selbenix.common.CommonIntentLauncher;

/**
 * Carries out the MRAID requests that leave the app: opening a link and playing a video.
 */
final class MraidSystemEvents {

    private MraidSystemEvents() {
    }

    /**
     * The target "browser" opens the external browser; any other target opens the in-app browser.
     */
    static void openUrl(String url, String target, Context context) {
        if ("browser".equals(target)) {
            CommonIntentLauncher.openUrlInExternalBrowser(url, context);
        } else {
            CommonIntentLauncher.openUrl(url, context);
        }
    }

    /**
     * Hands the video to the system's video player.
     */
    static void playVideo(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CommonIntentLauncher.launchIntent(intent, context);
    }
}
