/*
 * Parses the feedback/types.json asset into option objects: load reads the whole asset, decodes it
 * as UTF-8 and appends one option per element of the root's types and fallbackTypes arrays to the
 * two given lists. Each option holds its flags and scenes, and each scene its subtypes, all read
 * with opt calls, so a missing string is empty, a missing flag is false and a missing array gives
 * no entries.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A feedback type of the start page (or a reason of the tips page), with its scenes and their
 * subtypes, read from assets feedback/types.json.
 */
final class FeedbackOption {
    private final String id;
    private final String key;
    private final String name;
    private final boolean detailed;
    private final boolean typeFlag;
    private final boolean dialog;
    private final boolean direct;
    private final List<Scene> scenes = new ArrayList<>();

    private FeedbackOption(JSONObject json) {
        id = json.optString("id");
        // The key falls back to the id, so {"id":"bug"} gives key "bug".
        key = json.optString("key", id);
        name = json.optString("name");
        detailed = json.optBoolean("detailed");
        typeFlag = json.optBoolean("typeFlag");
        dialog = json.optBoolean("dialog");
        direct = json.optBoolean("direct");
        JSONArray array = json.optJSONArray("scenes");
        for (int i = 0; array != null && i < array.length(); i++) {
            scenes.add(new Scene(array.optJSONObject(i)));
        }
    }

    /** Fills the type and fallback (tips page) lists from the asset. */
    static void load(Context ctx, List<FeedbackOption> types, List<FeedbackOption> fallbackTypes) {
        // try-with-resources closes the asset stream on success and on error.
        try (InputStream in = ctx.getAssets().open("feedback/types.json")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the asset, which ends the loop; each chunk of up to
            // 4096 bytes is appended in order.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            JSONObject root = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            readList(root.optJSONArray("types"), types);
            readList(root.optJSONArray("fallbackTypes"), fallbackTypes);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends without clearing, so loading twice into the same lists would repeat entries;
     * FeedbackHelper loads only while the type list is empty.
     */
    private static void readList(JSONArray array, List<FeedbackOption> out) {
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(new FeedbackOption(array.optJSONObject(i)));
        }
    }

    String getId() {
        return id;
    }

    String getKey() {
        return key;
    }

    String getName() {
        return name;
    }

    boolean isDetailed() {
        return detailed;
    }

    boolean getTypeFlag() {
        return typeFlag;
    }

    boolean hasDialog() {
        return dialog;
    }

    boolean isDirect() {
        return direct;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    List<Scene> getScenes() {
        return scenes;
    }

    /**
     * One scene of an option, read from its scenes array, with its own subtypes array parsed the
     * same way.
     */
    static final class Scene {
        private final String id;
        private final String title;
        private final boolean detailed;
        private final boolean requiresDetails;
        private final List<Subtype> subtypes = new ArrayList<>();

        Scene(JSONObject json) {
            id = json.optString("id");
            title = json.optString("title");
            detailed = json.optBoolean("detailed");
            requiresDetails = json.optBoolean("requiresDetails");
            JSONArray array = json.optJSONArray("subtypes");
            for (int i = 0; array != null && i < array.length(); i++) {
                subtypes.add(new Subtype(array.optJSONObject(i)));
            }
        }

        String getId() {
            return id;
        }

        String getTitle() {
            return title;
        }

        boolean isDetailed() {
            return detailed;
        }

        boolean requiresDetails() {
            return requiresDetails;
        }

        List<Subtype> getSubtypes() {
            return subtypes;
        }
    }

    /**
     * A leaf entry of a scene: only id, title and detailed are read.
     */
    static final class Subtype {
        private final String id;
        private final String title;
        private final boolean detailed;

        Subtype(JSONObject json) {
            id = json.optString("id");
            title = json.optString("title");
            detailed = json.optBoolean("detailed");
        }

        String getId() {
            return id;
        }

        String getTitle() {
            return title;
        }

        boolean isDetailed() {
            return detailed;
        }
    }
}
