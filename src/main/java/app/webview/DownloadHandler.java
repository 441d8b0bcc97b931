/*
 * Receives each download the WebView starts and derives a file name for it. It queues the file
 * with the system DownloadManager into the public Downloads folder, then tells the user with a
 * long toast.
 */
package app.webview;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.ralrizo.ralrizo.MainActivity;

/**
 * Hands the page's downloads to the system DownloadManager, saved under public Downloads.
 */
public final class DownloadHandler implements DownloadListener {
    private final MainActivity activity;

    public DownloadHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The name comes from Content-Disposition when present, else from the URL and mime type;
        // attachment; filename="report.pdf" gives report.pdf even for a URL ending in a query.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        // The same derived name is used for the saved file and for the toast text, so the two
        // always match.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        Toast.makeText(activity, "Downloading " + fileName, Toast.LENGTH_LONG).show();
    }
}
