/*
 * The registration form keeps its values in one in-memory list, one entry per view id. addValue
 * records each field, and saveImage writes a picked photo to a file whose path the caller can
 * store as an IMAGE entry. saveState turns the list into a single JSON string in preferences.
 * getState rebuilds the list from that string, sending every entry back through addValue.
 * resetState clears both the string and the photo folder that saveImage writes into.
 */
package com.zenberel.delivery.ui.authorization;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.zenberel.delivery.DApplication;
import com.zenberel.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saved values of the registration form: one entry per view id, either the text of a field or the
 * path of a picked photo. The entries are kept as JSON in private preferences; photos are written
 * as JPEG files in the app's files folder.
 */
public class RegistrationState {

    private static final String PREFERENCES = "registration_state";
    /**
     * Used twice: as the preferences key and as the key of the entry array inside the stored JSON
     * object.
     */
    private static final String KEY_STATE = "state";
    private static final String IMAGES_FOLDER = "registration";

    private static final String JSON_VIEW_ID = "view_id";
    private static final String JSON_VALUE = "value";
    private static final String JSON_TYPE = "type";

    public enum ViewType {
        TEXT, IMAGE
    }

    public static class ViewState {
        private final int viewId;
        private final String value;
        private final ViewType viewType;

        public ViewState(int viewId, String value, ViewType viewType) {
            this.viewId = viewId;
            this.value = value;
            this.viewType = viewType;
        }

        public int getViewId() {
            return viewId;
        }

        public String getValue() {
            return value;
        }

        public ViewType getViewType() {
            return viewType;
        }
    }

    /**
     * Kept in insertion order. addValue keeps at most one entry per view id.
     */
    private final List<ViewState> values = new ArrayList<>();

    public Iterable<ViewState> getValues() {
        return values;
    }

    /**
     * Stores the value of a view, replacing an earlier value of the same view.
     */
    public void addValue(int viewId, String value, ViewType viewType) {
        // An id can appear at most once, so stopping at the first match is enough.
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).getViewId() == viewId) {
                values.remove(i);
                break;
            }
        }
        // A replaced entry moves to the end. For example, with entries [A, B], adding A again
        // gives [B, A].
        values.add(new ViewState(viewId, value, viewType));
    }

    /**
     * Writes bitmap as a JPEG file named after name and returns its path, or null if it could not
     * be written.
     */
    public String saveImage(Bitmap bitmap, String name) {
        File folder = getImagesFolder(DApplication.getInstance());
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e("RegistrationState", "Cannot create " + folder);
            return null;
        }

        // A second photo saved under the same name overwrites the earlier file.
        File file = new File(folder, name + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG quality 90. When compress reports failure, the method returns null; the finally
            // block still closes the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
            // The finally block still runs after this return. A failed close is only logged, and
            // the path is returned anyway.
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e("Cannot save registration image " + name, e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("Cannot close registration image " + name, e);
                }
            }
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (ViewState viewState : values) {
            JSONObject item = new JSONObject();
            item.put(JSON_VIEW_ID, viewState.getViewId());
            item.put(JSON_VALUE, viewState.getValue());
            // The type is stored by its enum name so fromJson can read it back with valueOf.
            // Renaming a constant makes older saved states fail to load with
            // IllegalArgumentException.
            item.put(JSON_TYPE, viewState.getViewType().name());
            array.put(item);
        }
        JSONObject json = new JSONObject();
        json.put(KEY_STATE, array);
        return json;
    }

    private static RegistrationState fromJson(JSONObject json) throws JSONException {
        RegistrationState state = new RegistrationState();
        JSONArray array = json.getJSONArray(KEY_STATE);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Entries go through addValue, so a repeated view id in the stored array keeps only
            // the last value.
            state.addValue(item.getInt(JSON_VIEW_ID), item.getString(JSON_VALUE),
                    ViewType.valueOf(item.getString(JSON_TYPE)));
        }
        return state;
    }

    /**
     * The saved state; an empty state when none is saved.
     */
    public static RegistrationState getState(Context context) throws JSONException {
        // A null here means nothing has been saved yet, or the state was reset.
        String saved = getPreferences(context).getString(KEY_STATE, null);
        if (saved == null) {
            return new RegistrationState();
        }
        // A saved string that is not valid JSON, or that lacks the expected keys, makes this throw
        // JSONException to the caller.
        return fromJson(new JSONObject(saved));
    }

    public static void saveState(Context context, RegistrationState state) throws JSONException {
        // apply stores the string in memory at once and writes it to disk in the background.
        getPreferences(context).edit().putString(KEY_STATE, state.toJson().toString()).apply();
    }

    /**
     * Forgets the saved values and deletes the saved photos.
     */
    public static void resetState(Context context) {
        getPreferences(context).edit().remove(KEY_STATE).apply();
        // Only files directly in the folder are deleted; the folder itself stays. listFiles
        // returns null when the folder does not exist, which happens when no photo was ever saved.
        File[] images = getImagesFolder(context).listFiles();
        if (images != null) {
            for (File image : images) {
                if (!image.delete()) {
                    Log.e("RegistrationState", "Cannot delete " + image);
                }
            }
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static File getImagesFolder(Context context) {
        // The same folder serves saveImage and resetState, so a reset removes every photo saved
        // there.
        return new File(context.getFilesDir(), IMAGES_FOLDER);
    }
}
