package fyi.novarospace.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The device token and session as one JSON file in the no-backup folder, so the token never
 * leaves in a backup; AtomicFile keeps the last whole copy when a write is cut short.
 */
final class SecureStore {
    private final AtomicFile file;
    SecureStore(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "orbit.json"));
    }
    JSONObject read() throws Exception {
        try {
            return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException nothingStored) {
            return new JSONObject();
        }
    }
    void write(JSONObject value) throws Exception {
        FileOutputStream output = file.startWrite();
        try {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception e) {
            // Drops the cut-short copy so the last whole one stays; the error still goes up.
            file.failWrite(output);
            throw e;
        }
    }
}
