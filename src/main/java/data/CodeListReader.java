package data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads files/kindHeartedList/list, where ListDownloader writes it. The first line names the
 * list's source; each further line is one row of comma-separated fields.
 */
public class CodeListReader {
    /**
     * Stays "" until a read finds a first line; a failed or empty read keeps whatever the previous
     * read set.
     */
    private String source = "";

    public ArrayList read(Context context) {
        ArrayList rows = new ArrayList();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(context.getFilesDir() + "/kindHeartedList/list"), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            if (line != null) source = line.trim();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // -1 keeps empty fields, such as an empty title in column 2.
                if (!line.isEmpty()) rows.add(line.split(",", -1));
            }
        } catch (Exception ex) {
            // A missing or unreadable file is not reported to the caller: it gets the rows read
            // before the failure, which may be none.
            ex.printStackTrace();
        }
        return rows;
    }

    public String getSource() {
        return source;
    }
}
