/*
 * Answers a WebView file-input request with a chooser for image or video content, plus a camera
 * option when a camera app exists. showMediaChooserIfSupported keeps only accepted types starting
 * with "image/" or "video/" and stores the WebView callback. Below Android 11 it first requests
 * storage write permission when that is missing, then launches the chooser. The activity result,
 * or a permission denial, sends the chosen URI or null to the stored callback and clears the
 * pending state. Both launchers are registered in the constructor, so the helper must be created
 * before the fragment is started.
 */
package fi.selbenix.maggio.library.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import fi.selbenix.maggio.library.standalone.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class WebViewMediaUploadHelper {
    public static final int $stable = 8;
    /**
     * Launches the chooser; its result arrives in handleActivityResult.
     */
    private final ActivityResultLauncher activityResultLauncher;
    /**
     * Pending WebView request. Each stored callback is answered once, with URIs or null, and then
     * cleared.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    /**
     * Accepted types that passed the prefix filter; non-null only while a request is pending.
     */
    private List<String> filteredAcceptTypes;
    private final Fragment fragment;
    /**
     * Media store entry made for the camera to write into; deleted when the user does not end up
     * choosing it.
     */
    private Uri photoUploadUri;
    private final String[] webViewUploadSupportedMimeTypes = {"image/", "video/"};
    private final ActivityResultLauncher writePermissionLauncher;

    public WebViewMediaUploadHelper(Fragment fragment) {
        this.fragment = fragment;
        ActivityResultCallback<ActivityResult> callback = result -> handleActivityResult(result);
        Object registerForActivityResult = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), callback);
        this.activityResultLauncher = (ActivityResultLauncher) registerForActivityResult;
        // On denial the pending request is answered with null, so the page's file input gets a
        // reply even though no chooser opens.
        ActivityResultCallback<Boolean> permissionCallback = granted -> {
            Context context = this.fragment.getContext();
            if (context != null) {
                if (granted.booleanValue()) {
                    showMediaChooser(context);
                } else {
                    // 1 is Toast.LENGTH_LONG.
                    Toast.makeText(context, ((Resources) getResources().invoke()).getString(R.string.ui_web_view_media_upload_permission_not_granted), 1).show();
                    ValueCallback<Uri[]> pendingCallback = this.fileUploadCallback;
                    if (pendingCallback != null) {
                        pendingCallback.onReceiveValue((Uri[]) null);
                    }
                    this.fileUploadCallback = null;
                    this.filteredAcceptTypes = null;
                }
            }
        };
        Object permissionLauncher = fragment.registerForActivityResult(new ActivityResultContracts.RequestPermission(), permissionCallback);
        this.writePermissionLauncher = (ActivityResultLauncher) permissionLauncher;
    }

    private final void handleActivityResult(ActivityResult result) {
        Uri[] results = null;
        // -1 is Activity.RESULT_OK; a cancelled chooser leaves results null.
        if (result.getResultCode() == -1) {
            Intent data = result.getData();
            // Without returned data the photo was taken with the camera
            if ((data != null ? data.getDataString() : null) == null) {
                Uri uri = this.photoUploadUri;
                if (uri != null) {
                    results = new Uri[]{uri};
                }
            } else {
                // Otherwise the picked content URI comes from the returned intent's data string.
                Intent resultData = result.getData();
                String dataString = resultData != null ? resultData.getDataString() : null;
                if (dataString != null) {
                    Uri parse = Uri.parse(dataString);
                    results = new Uri[]{parse};
                }
            }
        }
        Uri photoUri = this.photoUploadUri;
        this.photoUploadUri = null;
        Context context = this.fragment.getContext();
        // The camera entry is deleted when the user cancelled or picked something else. For
        // example, choosing a gallery photo removes the unused empty camera image.
        if (photoUri != null && context != null && (results == null || !photoUri.equals(results[0]))) {
            context.getContentResolver().delete(photoUri, null, null);
        }
        ValueCallback<Uri[]> valueCallback = this.fileUploadCallback;
        if (valueCallback != null) {
            // Answered after the cleanup; null tells the WebView that nothing was selected.
            valueCallback.onReceiveValue(results);
        }
        this.fileUploadCallback = null;
        this.filteredAcceptTypes = null;
    }

    /**
     * Resources are read only when the supplier is invoked, as the permission-denied toast does.
     */
    private final Function0<Resources> getResources() {
        return () -> this.fragment.getResources();
    }

    private final boolean requestWritePermissionIfNeededAndContinue(Context context) {
        // 30 is Android 11 and 0 is PERMISSION_GRANTED. Returns true only when a permission
        // request was launched; the chooser then opens from the permission callback. False means
        // the caller should open it now.
        if (Build.VERSION.SDK_INT >= 30 || ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            return false;
        }
        this.writePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
        return true;
    }

    private final void showMediaChooser(Context context) {
        List<String> filteredAcceptTypes = this.filteredAcceptTypes;
        // Without a pending request there is nothing to choose for, so nothing is launched.
        if (filteredAcceptTypes != null) {
            this.activityResultLauncher.launch(chooserIntent(cameraIntent(context), contentSelectionIntent(filteredAcceptTypes)));
        }
    }

    private final Intent contentSelectionIntent(List<String> acceptTypes) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        // The first type becomes the main type and the rest go into the extra list. For
        // ["image/png", "video/mp4"] the type is "image/png" and the extra is ["video/mp4"]. The
        // caller ensures the list is non-empty.
        intent.setType(acceptTypes.get(0));
        if (acceptTypes.size() > 1) {
            intent.putExtra("android.intent.extra.MIME_TYPES", acceptTypes.subList(1, acceptTypes.size()).toArray(new String[0]));
        }
        return intent;
    }

    private final Intent chooserIntent(Intent cameraIntent, Intent contentSelectionIntent) {
        Intent intent = new Intent("android.intent.action.CHOOSER");
        intent.putExtra("android.intent.extra.INTENT", contentSelectionIntent);
        intent.putExtra("android.intent.extra.TITLE", this.fragment.getResources().getString(R.string.ui_web_view_media_upload));
        // The camera appears as an extra chooser entry; with no camera app the array is empty.
        intent.putExtra("android.intent.extra.INITIAL_INTENTS", cameraIntent != null ? (Parcelable[]) new Intent[]{cameraIntent} : new Parcelable[0]);
        return intent;
    }

    private final Intent cameraIntent(Context context) {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // With no camera app, no camera option is offered and no media store entry is created.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        // Inserts an empty image row into the shared media store. The "output" extra makes the
        // camera write the photo into that row.
        Uri insert = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        this.photoUploadUri = insert;
        intent.putExtra("output", insert);
        return intent;
    }

    /**
     * Returns true when the request was taken over and its callback will be answered later.
     * Returns false when the params are null or no accepted type is image or video; the new
     * callback is then not stored.
     */
    public final boolean showMediaChooserIfSupported(Context context, ValueCallback<Uri[]> fileUploadCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        String[] acceptTypes;
        // An earlier unanswered request is answered with null first, so only one stays pending.
        ValueCallback<Uri[]> valueCallback = this.fileUploadCallback;
        if (valueCallback != null) {
            valueCallback.onReceiveValue((Uri[]) null);
        }
        this.fileUploadCallback = null;
        if (!(fileChooserParams == null || (acceptTypes = fileChooserParams.getAcceptTypes()) == null)) {
            List<String> supportedTypes = new ArrayList<>();
            int length = acceptTypes.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                String mimeType = acceptTypes[i];
                String[] supportedPrefixes = this.webViewUploadSupportedMimeTypes;
                int j = 0;
                int prefixCount = supportedPrefixes.length;
                while (true) {
                    if (j >= prefixCount) {
                        break;
                    } else if (StringsKt.startsWith(mimeType, supportedPrefixes[j], false)) {
                        supportedTypes.add(mimeType);
                        break;
                    } else {
                        j++;
                    }
                }
                i++;
            }
            // No supported type leaves the stored callback cleared and returns false.
            List<String> nonEmptyTypes = supportedTypes.isEmpty() ? null : supportedTypes;
            if (nonEmptyTypes != null) {
                // Stored before the permission check so the permission callback can find them.
                this.filteredAcceptTypes = nonEmptyTypes;
                this.fileUploadCallback = fileUploadCallback;
                if (!requestWritePermissionIfNeededAndContinue(context)) {
                    showMediaChooser(context);
                }
                return true;
            }
        }
        return false;
    }
}
