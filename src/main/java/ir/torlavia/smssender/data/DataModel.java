package ir.torlavia.smssender.data;

import android.content.Context;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import ir.torlavia.smssender.R;
import ir.torlavia.smssender.exception.DataLoadFailed;
import ir.torlavia.smssender.services.SMSSender;

/**
 * The loaded contacts file and the choices made for it. It lives outside the activities;
 * MainActivity clears it in onDestroy.
 */
public final class DataModel {
    public static final long MAX_FILE_SIZE = 52428800L;
    public static final int MAX_ROWS = 2000;

    private static String path;
    private static String signature;
    private static String[] titles;
    private static int rowCount;
    private static String numberColumn;
    private static String template;
    private static int subId = SMSSender.getDefaultSubID();

    private DataModel() {
    }

    /**
     * Reads a UTF-8 CSV whose first row holds the column titles. On success the number column,
     * template and SIM start afresh; on failure the previous file stays loaded.
     */
    public static synchronized void load(String path) throws DataLoadFailed {
        try {
            File file = new File(path);
            if (file.length() > MAX_FILE_SIZE) throw new DataLoadFailed(R.string.file_too_large);
            byte[] bytes = Files.readAllBytes(file.toPath());
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            List<CSVRecord> records = CSVFormat.DEFAULT.parse(new StringReader(text)).getRecords();
            if (records.size() - 1 > MAX_ROWS) throw new DataLoadFailed(R.string.file_too_much_row);
            if (records.size() < 2) throw new DataLoadFailed(R.string.no_data);

            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            clear();
            DataModel.path = path;
            signature = hex.toString();
            titles = records.get(0).toList().toArray(new String[0]);
            rowCount = records.size() - 1;
        } catch (DataLoadFailed e) {
            throw e;
        } catch (Exception e) {
            throw new DataLoadFailed(R.string.unknown_error, e);
        }
    }

    public static synchronized void clear() {
        path = null;
        signature = null;
        titles = null;
        rowCount = 0;
        numberColumn = null;
        template = null;
        subId = SMSSender.getDefaultSubID();
    }

    public static String getPath() {
        return path;
    }

    /** SHA-256 of the file's bytes, in hex. */
    public static String getSignature() {
        return signature;
    }

    public static String[] getTitles() {
        return titles;
    }

    /** Rows below the title row. */
    public static int getRowCount() {
        return rowCount;
    }

    public static String getNumberColumn() {
        return numberColumn;
    }

    public static void setNumberColumn(String column) {
        numberColumn = column;
    }

    public static String getTemplate() {
        return template;
    }

    public static void setTemplate(String text) {
        template = text;
    }

    public static void setSubId(int id) {
        subId = id;
    }

    /** Remembers column, template and SIM for this path and content. */
    public static void saveAsHistory(Context context) {
        HistoryManager.addHistory(context, path, template, subId, numberColumn, signature);
    }
}
