/*
 * The main feedback page, wired up in onFinishInflate. It finds the title and indicator, wraps two
 * scroll sections in CustomSubmitLayout and SelectLayout, then asks its FeedbackMainController to
 * load. CustomSubmitLayout binds the description and contact fields to the active session and
 * FeedbackManager, colours required labels red while they are empty, and validates them. ShotCard
 * wraps each of four attachment slots and switches it between hidden, add-placeholder and bitmap
 * states. The sections need FeedbackManager.getInstance().getMainPage() to return a session while
 * they are being built.
 */
package com.ixtafen.feedback.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.view.FeedbackIndicator;
import com.ixtafen.feedback.view.ScrollSection;

import java.util.Objects;

public class FeedbackMainPage extends RelativeLayout implements FeedbackPage<FeedbackMainPage> {

    static @LayoutRes
    int layoutResId() {
        return R.layout.feedback_page_main;
    }

    private TextView title;
    private FeedbackIndicator indicator;
    private CustomSubmitLayout customSubmitLayout;
    private SelectLayout selectLayout;
    /**
     * Created together with the page, so getController works before inflation finishes; load is
     * only triggered at the end of onFinishInflate.
     */
    private final FeedbackMainController controller = new FeedbackMainController(this);

    public FeedbackMainPage(@NonNull Context context) {
        super(context);
    }

    public FeedbackMainPage(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedbackMainPage(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("unchecked")
    private @NonNull <T extends View> T findRequiredView(@IdRes int id) {
        View view = findViewById(id);
        return (T) Objects.requireNonNull(view, "View is null");
    }

    @Override
    public void onBind() {
    }

    @Override
    public @NonNull FeedbackMainPage getPage() {
        return this;
    }

    public @NonNull FeedbackMainController getController() {
        return controller;
    }

    /**
     * Like the other view getters, this throws until onFinishInflate has run. In edit mode the two
     * sections are never created, so this getter and getSelectLayout keep throwing there.
     */
    public @NonNull CustomSubmitLayout getCustomSubmitLayout() {
        return Objects.requireNonNull(customSubmitLayout, "Call must be after onFinishInflate.");
    }

    public @NonNull FeedbackIndicator getIndicator() {
        return Objects.requireNonNull(indicator, "Call must be after onFinishInflate.");
    }

    @Override
    public int getLayoutId() {
        return layoutResId();
    }

    public @NonNull SelectLayout getSelectLayout() {
        return Objects.requireNonNull(selectLayout, "Call must be after onFinishInflate.");
    }

    public @NonNull TextView getTitle() {
        return Objects.requireNonNull(title, "Call must be after onFinishInflate.");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        title = findRequiredView(R.id.feedback_title);
        indicator = findRequiredView(R.id.feedback_indicator);
        // CustomSubmitLayout uses requireNonNull on the active session, so section creation and
        // controller loading run only outside edit mode.
        if (!isInEditMode()) {
            // needPrevButton is true, so the previous button and division view are looked up.
            // shotCardRequired is false, so isValid skips attachments and the screenshot label
            // gets no asterisk.
            customSubmitLayout = new CustomSubmitLayout(findRequiredView(R.id.feedback_custom_layout), true, false);
            selectLayout = new SelectLayout(findRequiredView(R.id.feedback_select_layout));

            // Runs only after both sections are assigned, so their getters no longer throw during
            // loading.
            controller.load();
        }
    }

    /**
     * Field initializers run after ScrollSection's constructor has received sv, so the findView
     * calls below happen after super(sv). Each result is cast directly, and a type mismatch throws
     * ClassCastException.
     */
    public static final class CustomSubmitLayout extends ScrollSection<NestedScrollView> implements View.OnFocusChangeListener {

        public final TextView userInputLabel = (TextView) findView(R.id.feedback_user_input_text);
        public final TextView contactLabel = (TextView) findView(R.id.feedback_contact_input_text);
        public final EditText userInput = (EditText) findView(R.id.feedback_user_input);
        public final EditText contactInput = (EditText) findView(R.id.feedback_contact);
        public final Button submitButton = (Button) findView(R.id.feedback_submit);
        /**
         * Null when built with needPrevButton false; divisionView is set from the same flag.
         */
        public final Button prevButton;
        public final View divisionView;
        public final TextView shotCardText;
        /**
         * Both colours are resolved from theme attributes, with white as the default. primaryColor
         * is used for valid labels and focused text, and secondaryColor for unfocused text.
         */
        public final @ColorInt
        int primaryColor;
        public final @ColorInt
        int secondaryColor;
        public final boolean shotCardRequired;
        public final ShotCard[] shotCards;

        @SuppressLint("SetTextI18n")
        CustomSubmitLayout(@NonNull NestedScrollView sv, boolean needPrevButton, boolean shotCardRequired) {
            super(sv);

            this.prevButton = needPrevButton ? (Button) findView(R.id.feedback_prev) : null;
            this.divisionView = needPrevButton ? findView(R.id.feedback_division) : null;
            this.shotCardText = (TextView) findView(R.id.feedback_shot_card_text);
            this.shotCardRequired = shotCardRequired;
            this.shotCards = new ShotCard[]{
                    new ShotCard((ViewGroup) findView(R.id.feedback_shot_card_1)),
                    new ShotCard((ViewGroup) findView(R.id.feedback_shot_card_2)),
                    new ShotCard((ViewGroup) findView(R.id.feedback_shot_card_3)),
                    new ShotCard((ViewGroup) findView(R.id.feedback_shot_card_4))
            };
            this.primaryColor = FeedbackUtils.resolveColor(sv.getContext(), R.attr.feedbackTextPrimaryColor, Color.WHITE);
            this.secondaryColor = FeedbackUtils.resolveColor(sv.getContext(), R.attr.feedbackTextSecondaryColor, Color.WHITE);

            FeedbackManager manager = FeedbackManager.getInstance();
            // Throws NullPointerException if no main-page session is active. The text watchers
            // below capture this session object rather than looking it up again on each edit.
            ActiveSession session = Objects.requireNonNull(manager.getMainPage());
            // Fields start from stored state: the description comes from the session's request,
            // and the contact comes from FeedbackManager.cachedText.
            userInput.setText(session.submitter.request.getDescription());
            contactInput.setText(manager.cachedText);
            userInput.setOnFocusChangeListener(this);
            contactInput.setOnFocusChangeListener(this);

            // Appends an asterisk to the layout's label text to mark the field as required; this
            // string concatenation is why SetTextI18n is suppressed.
            userInputLabel.setText(userInputLabel.getText() + "*");
            contactLabel.setText(contactLabel.getText() + "*");
            if (shotCardRequired)
                shotCardText.setText(shotCardText.getText() + "*");

            // Each edit writes the description straight into the request and recolours the label:
            // red when empty, primaryColor otherwise. Whitespace-only text counts as filled.
            userInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    session.submitter.request.setDescription(value);
                    userInputLabel.setTextColor(value.isEmpty() ? Color.RED : primaryColor);
                }
            });
            // Contact text is stored only in FeedbackManager.cachedText, which is also where
            // isValid reads it.
            contactInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    manager.cachedText = value;
                    contactLabel.setTextColor(value.isEmpty() ? Color.RED : primaryColor);
                }
            });
        }

        /**
         * The local flag records whether any required value is missing, and the method returns its
         * negation. Because |= does not short-circuit, every label is recoloured on each call.
         * Example: an empty description with contact "a" turns the description label red, leaves
         * the contact label primaryColor, and returns false. TextUtils.isEmpty treats null like
         * "".
         */
        public boolean isValid() {
            FeedbackManager manager = FeedbackManager.getInstance();
            ActiveSession session = Objects.requireNonNull(manager.getMainPage());
            boolean valid = false;

            boolean emptyText = TextUtils.isEmpty(session.submitter.request.getDescription());
            valid |= emptyText;
            userInputLabel.setTextColor(emptyText ? Color.RED : primaryColor);

            emptyText = TextUtils.isEmpty(manager.cachedText);
            valid |= emptyText;
            contactLabel.setTextColor(emptyText ? Color.RED : primaryColor);

            if (shotCardRequired) {
                boolean empty = session.submitter.request.getAttachments().isEmpty();
                valid |= empty;
                shotCardText.setTextColor(empty ? Color.RED : primaryColor);
            }

            return !valid;
        }

        /**
         * prevButton and divisionView are both null exactly when needPrevButton was false, so
         * checking prevButton alone is enough to protect both calls.
         */
        public void hideOptionalViews() {
            if (prevButton == null) {
                return;
            }

            prevButton.setVisibility(View.GONE);
            divisionView.setVisibility(View.GONE);
        }

        /**
         * Shared by both inputs. The focused field's text becomes primaryColor and an unfocused
         * one secondaryColor, and the matching label is re-checked against the field's live text.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!(v instanceof EditText)) return;
            EditText editText = (EditText) v;
            editText.setTextColor(hasFocus ? primaryColor : secondaryColor);
            if (editText == userInput) {
                userInputLabel.setTextColor(editText.getText().length() == 0 ? Color.RED : primaryColor);
            } else if (editText == contactInput) {
                contactLabel.setTextColor(editText.getText().length() == 0 ? Color.RED : primaryColor);
            }
        }
    }

    /**
     * Does nothing beyond looking up the scene and subtype containers, buttons and indicators.
     */
    public static final class SelectLayout extends ScrollSection<NestedScrollView> {

        public final LinearLayout sceneContainer = (LinearLayout) findView(R.id.feedback_scene);
        public final LinearLayout subtypeContainer = (LinearLayout) findView(R.id.feedback_subtype);
        public final View sceneButton = findView(R.id.feedback_scene_button);
        public final View sceneIndicator = findView(R.id.feedback_scene_indicator);
        public final View subtypeIndicator = findView(R.id.feedback_subtype_indicator);
        public final View subtypeButton = findView(R.id.feedback_subtype_button);

        public SelectLayout(NestedScrollView sv) {
            super(sv);
        }

    }

    /**
     * The image and close views are found once inside root. The card moves between states through
     * clear, showPlaceholder and showBitmap.
     */
    public static final class ShotCard {

        public final @NonNull ViewGroup root;
        public final @NonNull ImageView image;
        public final @NonNull ImageView closeButton;

        public ShotCard(@NonNull ViewGroup root) {
            this.root = root;
            this.image = root.findViewById(R.id.feedback_shot_image);
            this.closeButton = root.findViewById(R.id.feedback_shot_close);
        }

        /**
         * INVISIBLE keeps the slot's space in the layout. The close listener is dropped, but
         * root's clickable state is left unchanged.
         */
        public void clear() {
            root.setVisibility(View.INVISIBLE);
            closeButton.setOnClickListener(null);
        }

        /**
         * Makes the whole card the click target and hides and disables the close button. The add
         * icon is centred without scaling and tinted with the theme's primary colour, or white if
         * that attribute is missing.
         */
        public void showPlaceholder() {
            root.setVisibility(View.VISIBLE);
            root.setClickable(true);
            closeButton.setClickable(false);
            closeButton.setVisibility(View.INVISIBLE);
            closeButton.setOnClickListener(null);
            image.setScaleType(ImageView.ScaleType.CENTER);
            image.setImageResource(R.drawable.feedback_add);
            ImageViewCompat.setImageTintList(image, ColorStateList.valueOf(FeedbackUtils.resolveColor(image.getContext(),
                    R.attr.feedbackPrimaryColor, Color.WHITE)));
        }

        /**
         * Null or recycled bitmaps are ignored and the card keeps its current state, since drawing
         * a recycled bitmap throws. Otherwise only the close button takes clicks, the placeholder
         * tint is cleared, and the image fills the slot. Root visibility is not changed, so a
         * cleared card stays invisible.
         */
        public void showBitmap(@Nullable Bitmap bitmap, @NonNull View.OnClickListener closeClickListener) {
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }

            root.setClickable(false);
            closeButton.setClickable(true);
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(closeClickListener);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageViewCompat.setImageTintList(image, null);
            image.setImageBitmap(bitmap);
        }

    }

}
