package barcode;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies the list to files/kindHeartedList/list. It then calls notify() on itself so a caller
 * waiting on this thread's monitor wakes up.
 */
public class ListDownloader extends Thread {
    private final Context context;
    private final String url;
    /** True once the list has arrived whole and replaced the one before. */
    public boolean saved;

    public ListDownloader(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    private void downloadList() {
        // The list is written to list.part and renamed to list once whole, so a failed download
        // leaves neither an empty nor a cut list behind, and keeps the list from before.
        File partFile = new File(context.getFilesDir() + "/kindHeartedList/list.part");
        InputStream input = null;
        OutputStream output = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            // Two-second connect and read limits cap how long a waiting caller can block.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.connect();
            input = new BufferedInputStream(connection.getInputStream());
            File listDirectory = new File(context.getFilesDir() + "/kindHeartedList");
            if (!listDirectory.exists())
                listDirectory.mkdirs();
            output = new FileOutputStream(partFile);
            byte[] buffer = new byte[4096];
            int i;
            while ((i = input.read(buffer)) != -1) {
                output.write(buffer, 0, i);
            }
            output.flush();
            output.close();
            input.close();
            saved = partFile.renameTo(new File(listDirectory + "/list"));
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            partFile.delete();
        }
    }

    @Override
    public void run() {
        synchronized (this) {
            try {
                downloadList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // notify() requires holding this monitor, which is also the one ListChecker waits on.
            notify();
        }
    }
}
