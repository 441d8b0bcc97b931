/*
 * Receives the WebView's file chooser, geolocation and media permission prompts. It parks their
 * callbacks or requests in MainActivity fields, then starts an activity or a permission request.
 * Answers come back under the request codes used here: 1 for the chooser, 100 for location, 1001
 * for camera and 1002 for microphone.
 */
package app.webview;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralrizo.ralrizo.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import permissions.PermissionCompat;

/**
 * Starts the page's file chooser and permission requests; MainActivity's onActivityResult and
 * onRequestPermissionsResult answer them.
 */
public final class MainChromeClient extends WebChromeClient {
    private final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only one chooser callback is held at a time, so an earlier unanswered one is answered
        // with null, as a cancel, before being replaced.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        Intent chooser = Intent.createChooser(pick, null);
        // The photo file is created up front and its file: path kept, so the result handler can
        // answer with that path when the camera returns no data intent; if creating the file
        // fails, the chooser still starts.
        try {
            File photo = MainActivity.createImageFile(activity);
            activity.cameraPhotoPath = "file:" + photo.getAbsolutePath();
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        } catch (IOException e) {
            // Without a file to save to, only the content pick is offered.
        }
        // Returning true tells the WebView the callback will be answered here.
        activity.startActivityForResult(chooser, 1);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        activity.geoOrigin = origin;
        activity.geoCallback = callback;
        PermissionCompat.requestPermission(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        activity.pendingPermissionRequest = request;
        // Any request that includes video asks for CAMERA first under 1001, even when audio is
        // requested too; every other request is treated as audio under 1002.
        if (Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            PermissionCompat.requestPermission(activity, new String[]{Manifest.permission.CAMERA}, 1001);
        } else {
            PermissionCompat.requestPermission(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 1002);
        }
    }
}
