/*
 * Collects one feedback submission. App and device details are fixed at construction. The feedback
 * type, description, contact, extra parameters and image attachments are set while the user works
 * through the page. buildBody turns all of this into an OkHttp multipart form. getAttachments
 * returns the live list, and callers add to and remove from it directly.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

final class FeedbackRequest {

    /**
     * Skips null values, so optional fields are left out of the form instead of being sent.
     */
    private static void addFormField(MultipartBody.Builder builder, String key, String value) {
        if (value == null) {
            return;
        }
        builder.addFormDataPart(key, value);
    }

    /**
     * An image to upload: the name becomes the part's file name and the file supplies its bytes.
     */
    static final class Attachment {
        @NonNull
        final String name;
        @NonNull
        final File file;

        public Attachment(@NonNull String name, @NonNull File file) {
            this.name = Objects.requireNonNull(name);
            this.file = Objects.requireNonNull(file);
        }
    }

    private final String deviceModel;
    private final String country;
    private final String language;
    private final String packageId;
    private String feedbackTypeId;
    private String description;

    private final String appId;
    private final String appVersion;
    private final String type;

    private Map<String, Object> extraParams;

    private String contact;
    private boolean includeAttachments;

    private final List<Attachment> attachments = new ArrayList<>();

    /**
     * On API 24 and later the first entry of the configuration's locale list is used. An empty
     * list, or an older platform, falls back to the configuration's single locale field. Country
     * and language both come from whichever locale is chosen.
     */
    FeedbackRequest(@NonNull Context ctx, @NonNull String app, @NonNull String version, @Nullable String type) {
        appId = Objects.requireNonNull(app);
        appVersion = Objects.requireNonNull(version);
        deviceModel = Build.MODEL;
        this.type = type;

        Configuration config = ctx.getResources().getConfiguration();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = config.getLocales();
            locale = localeList.isEmpty() ? null : localeList.get(0);
        } else {
            locale = null;
        }
        if (locale == null) {
            locale = config.locale;
        }
        country = locale.getCountry();
        language = locale.getLanguage();
        packageId = ctx.getPackageName();
    }

    @NonNull
    FeedbackRequest setContact(@Nullable String contact) {
        this.contact = contact;
        return this;
    }

    /**
     * details is a JSON string holding the language, the package, the caller's user id, the OS
     * release, the optional type and then every extra parameter. Extras are put last, so an extra
     * named language would replace the locale value. If building the JSON throws, a hand-built
     * string with only the first four keys is used instead. feedback_type_id must already be set
     * through setFeedbackType, or requireNonNull throws.
     */
    @NonNull
    RequestBody buildBody(boolean addAttachments, String userId) {
        String details = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("language", language);
            jsonObject.put("package_id", packageId);
            jsonObject.put("identifier", userId);
            jsonObject.put("system_version", "Android " + Build.VERSION.RELEASE);
            if (getType() != null) {
                jsonObject.put("type", getType());
            }
            if (extraParams != null && !extraParams.isEmpty()) {
                for (Map.Entry<String, Object> param : extraParams.entrySet()) {
                    jsonObject.put(param.getKey(), param.getValue());
                }
            }
            details = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fallback when the JSON object could not be built
        if (details == null) {
            details = "{" +
                    "\"language\": \"" + language + "\", " +
                    "\"package_id\": \"" + packageId + "\", " +
                    "\"identifier\": \"" + userId + "\", " +
                    "\"system_version\": \"Android " + Build.VERSION.RELEASE + "\"" +
                    "}";
        }

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("app_id", appId)
                .addFormDataPart("app_version", appVersion)
                .addFormDataPart("feedback_type_id", Objects.requireNonNull(getFeedbackTypeId()))
                .addFormDataPart("device", deviceModel)
                .addFormDataPart("country", country)
                .addFormDataPart("details", details);
        if (includeAttachments || addAttachments) {
            addFormField(builder, "feedback_desc", description);
            addFormField(builder, "contact", contact);
            for (Attachment attachment : attachments) {
                builder.addFormDataPart("files", attachment.name,
                        RequestBody.create(MediaType.parse("image/*"), attachment.file));
            }
        }

        return builder.build();
    }

    public boolean isIncludeAttachments() {
        return includeAttachments;
    }

    @NonNull
    FeedbackRequest setDescription(@Nullable String desc) {
        description = desc;
        return this;
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @Nullable
    public String getFeedbackTypeId() {
        return feedbackTypeId;
    }

    @NonNull
    public List<Attachment> getAttachments() {
        return attachments;
    }

    @NonNull
    FeedbackRequest setExtraParams(@Nullable Map<String, Object> params) {
        extraParams = params;
        return this;
    }

    /**
     * The second argument decides whether buildBody sends the description, contact and files; the
     * controller passes the chosen type's isDetailed flag here.
     */
    @NonNull
    FeedbackRequest setFeedbackType(@NonNull String id, boolean attachments) {
        feedbackTypeId = id;
        includeAttachments = attachments;
        return this;
    }
}
