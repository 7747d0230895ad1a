package barcode;

import android.content.Context;

import java.io.File;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class ListChecker {

    /**
     * Returns true once a download has saved the list. Returns false if the file already exists,
     * the download fails or the wait fails.
     */
    public boolean ensureListDownloaded(Context context) {
        try {
            File fileList = new File(context.getFilesDir() + "/kindHeartedList/list");
            if (fileList.exists()) {
                return false;
            } else {
                String url = context.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("listUrlString", "https://invoice-lists.example/eInvoice/list.txt");
                try {
                    ListDownloader listDownloader = new ListDownloader(context, url);
                    // Hold the downloader's monitor so its notify() can wake this wait
                    synchronized (listDownloader) {
                        // Starting inside the lock means run() cannot reach notify() until wait()
                        // releases the monitor.
                        listDownloader.start();
                        listDownloader.wait();
                    }
                    return listDownloader.saved;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
