/*
 * Drives the two-step feedback page. The first step is a selector where the user picks a scene and
 * then a subtype. The second is a submit page with a description, an optional contact and four
 * screenshot slots. load takes the active session, its submitter and the page arguments from
 * FeedbackManager, and it must run before any click is handled, because the other methods
 * dereference mainPage and submitter. Each selection writes its id into the shared
 * FeedbackRequest. Picked images go from the image picker through a background load or copy into
 * the request's attachment list and the bitmap cache, and the views are refreshed on the UI
 * thread.
 */
package com.ixtafen.feedback.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import feedback.sdk.api.FeedbackDialog;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.view.CheckedButton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the one click listener for the selector buttons, the submit and back buttons and all
 * four shot cards, and onClick dispatches on the view id.
 */
final class FeedbackMainController implements View.OnClickListener {
    private ActiveSession mainPage;
    private FeedbackSubmitter submitter;
    /**
     * Holds one entry per scene of the current option. setupTypes rebuilds it, and
     * SubtypeHolder.onClick walks it to make the scene buttons a single-choice group.
     */
    private final List<SubtypeHolder> subtypeButtons = new ArrayList<>();
    private FeedbackOption feedbackType;
    private List<String> labels;
    /**
     * The running expand/collapse animation, or null when idle; the animator's own end and cancel
     * callbacks set it back to null.
     */
    private ToggleAnimator selectorAnimator;

    final FeedbackMainPage page;

    public FeedbackMainController(FeedbackMainPage view) {
        page = view;
    }

    /**
     * Moves to the submit page and sets the step indicator to its second state, animating the
     * selector and submit layouts together in one transition.
     */
    private void showSubmitting() {
        page.getIndicator().setCurrentState(2);
        PageTransitions.animateForward(page.getSelectLayout().root, (short) 3, 200);
        PageTransitions.animateForward(page.getCustomSubmitLayout().root, (short) 1, 200);
    }

    /**
     * Runs on the worker thread. It tries the cached bitmap first, then an image already stored
     * under fileName; if either is found it attaches with a null file, so addAttachment looks the
     * stored file up by name. Otherwise, or if reading throws an IOException, the image is copied
     * from the URI into a new file and that file is attached. If the copy also fails or yields no
     * bitmap, nothing is added.
     */
    private void loadImage(String fileName, Context ctx, FeedbackMainPage.ShotCard card, int position, Uri uri) {
        Bitmap bitmap = submitter.bitmapCache.get(fileName);
        try {
            if (bitmap == null) {
                bitmap = FeedbackUtils.loadBitmap(ctx, fileName);
            }
            if (bitmap != null) {
                addAttachment(card, bitmap, fileName, position, null);
                return;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        try {
            File file = FeedbackUtils.getImageFile(ctx, fileName, true);
            bitmap = FeedbackUtils.copyImage(ctx, uri, file);
            if (bitmap != null) {
                addAttachment(card, bitmap, fileName, position, file);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void handleImageUri(Context ctx, FeedbackMainPage.ShotCard card, int position, Uri uri) {
        if (uri == null) {
            return;
        }

        // The stored name is a hex hash of the URI text plus .png, so picking the same URI twice
        // gives the same name and the loop below drops the repeat before any work is queued.
        String uriString = uri.toString();
        byte[] md5Bytes = uriString.getBytes(StandardCharsets.UTF_8);
        String fileName = FeedbackUtils.hashHex(md5Bytes) + ".png";
        for (FeedbackRequest.Attachment attachment : submitter.request.getAttachments()) {
            if (attachment.name.equals(fileName)) return;
        }

        // Decoding and copying run off the UI thread, and the attachment list is updated back on
        // the UI thread.
        submitter.worker.runInBackground(() -> loadImage(fileName, ctx, card, position, uri));
    }

    /**
     * Both removal callbacks ignore the view and hand off to removeAttachment, which re-binds
     * every slot.
     */
    private void onThumbRemoved(String name, View view) {
        removeAttachment(name);
    }

    private void onPreviewRemoved(String name, View view) {
        removeAttachment(name);
    }

    /**
     * Shows the picked bitmap in its slot with a remove handler, and turns the following slot, if
     * there is one, into the placeholder for the next pick.
     */
    private void showPreview(FeedbackMainPage.ShotCard card, Bitmap bitmap, String fileName, FeedbackMainPage.ShotCard nextCard) {
        card.showBitmap(bitmap, it -> onPreviewRemoved(fileName, it));
        if (nextCard != null) {
            nextCard.showPlaceholder();
        }
    }

    /**
     * Asks the session's picker for an image. The first callback gets the chosen URI, and
     * handleImageUri ignores a null one; the second callback only shows a permission-denied toast.
     */
    private void pickImageForSlot(FeedbackMainPage.ShotCard card, int position) {
        Context ctx = page.getContext();

        mainPage.imagePicker.pickImage(uri -> handleImageUri(ctx, card, position, uri),
                () -> Toast.makeText(ctx, R.string.feedback_permission_denied, Toast.LENGTH_SHORT).show());
    }

    /**
     * Re-binds the shot cards to the attachment list by position: card i shows attachment i, the
     * card right after the last attachment shows the placeholder, and any later card is cleared.
     * With two attachments and four cards, cards 0 and 1 show images, card 2 the placeholder and
     * card 3 nothing. A bitmap missing from the cache is reloaded from its stored file on the
     * calling thread and put back in the cache.
     */
    private void refreshAttachmentViews() {
        List<FeedbackRequest.Attachment> attachments = submitter.request.getAttachments();
        int index = -1;
        for (FeedbackMainPage.ShotCard card : page.getCustomSubmitLayout().shotCards) {
            index++;
            int size = attachments.size();
            if (size > index) {
                String fileName = attachments.get(index).name;
                Bitmap bitmap = submitter.bitmapCache.get(fileName);
                if (bitmap == null) {
                    try {
                        bitmap = FeedbackUtils.loadBitmap(page.getContext(), fileName);
                        if (bitmap != null) {
                            submitter.bitmapCache.put(fileName, bitmap);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                card.showBitmap(bitmap, it -> onThumbRemoved(fileName, it));
            } else if (size == index) {
                card.showPlaceholder();
            } else {
                card.clear();
            }
        }
    }

    /**
     * Goes back to the selector page and resets the step indicator to its first state, animating
     * both layouts backward.
     */
    private void showMainPage() {
        page.getIndicator().setCurrentState(1);
        PageTransitions.animateBackward(page.getCustomSubmitLayout().root, (short) 2, 200);
        PageTransitions.animateBackward(page.getSelectLayout().root, (short) 1, 200);
    }

    /**
     * Called from the worker thread with position 0 to 3; the last slot has no next card to turn
     * into a placeholder. A non-null file was just copied and is marked for deletion at JVM exit,
     * while a null file means the image is already stored and its File is looked up by name. The
     * cache and attachment list are changed inside the runnable posted to the UI thread, the same
     * thread on which refreshAttachmentViews reads them.
     */
    private void addAttachment(FeedbackMainPage.ShotCard card, Bitmap bitmap, String fileName,
                               int position, File file) {
        FeedbackMainPage.ShotCard nextView = position < 3 ?
                page.getCustomSubmitLayout().shotCards[position + 1] : null;

        if (file != null) {
            file.deleteOnExit();
        } else {
            file = FeedbackUtils.getImageFile(card.image.getContext(), fileName, false);
        }

        FeedbackRequest.Attachment attachment = new FeedbackRequest.Attachment(fileName, file);
        submitter.worker.runOnUiThread(() -> {
            submitter.bitmapCache.remove(fileName);
            submitter.bitmapCache.put(fileName, bitmap);
            submitter.request.getAttachments().add(attachment);
            showPreview(card, bitmap, fileName, nextView);
        });
    }

    /**
     * Removes only the first attachment with this name, since handleImageUri keeps names unique on
     * insert. It then re-binds every slot, so the remaining images shift left to close the gap.
     */
    private void removeAttachment(String name) {
        Iterator<FeedbackRequest.Attachment> iterator = submitter.request.getAttachments().iterator();
        while (iterator.hasNext()) {
            FeedbackRequest.Attachment it = iterator.next();
            if (it.name.equals(name)) {
                iterator.remove();
                break;
            }
        }
        refreshAttachmentViews();
    }

    @Override
    public void onClick(View v) {
        // The scene button expands the scene list only while that list is hidden. The subtype
        // button collapses back to the subtypes only while the scene list is showing and some
        // scene is checked.
        int id = v.getId();
        if (id == R.id.feedback_scene_button) {
            if (page.getSelectLayout().sceneContainer.getVisibility() == View.GONE) {
                toggleSelector(true);
            }
        } else if (id == R.id.feedback_subtype_button) {
            if (page.getSelectLayout().sceneContainer.getVisibility() == View.VISIBLE) {
                for (SubtypeHolder holder : subtypeButtons) {
                    if (holder.checkBox.isChecked()) {
                        toggleSelector(false);
                    }
                }
            }
        } else if (id == R.id.feedback_submit) {
            FeedbackMainPage.CustomSubmitLayout feedbackLayout = page.getCustomSubmitLayout();
            String description = feedbackLayout.userInput.getText().toString();
            // An empty description is rejected with a toast; a form that fails isValid returns
            // without a toast.
            boolean valid = feedbackLayout.isValid();
            if (description.isEmpty()) {
                Toast.makeText(page.getContext(), R.string.feedback_description_empty, Toast.LENGTH_SHORT).show();
                return;
            } else if (!valid) {
                return;
            }
            String contact = feedbackLayout.contactInput.getText().toString();
            // A blank contact becomes null, so buildBody leaves the contact field out of the
            // upload.
            if (contact.isEmpty()) {
                contact = null;
            }
            submitter.request.setContact(contact);
            submitter.request.setDescription(description);
            mainPage.submit();
        } else if (id == R.id.feedback_prev) {
            showMainPage();
        } else if (id == R.id.feedback_shot_card_1) {
            pickImageForSlot(page.getCustomSubmitLayout().shotCards[0], 0);
        } else if (id == R.id.feedback_shot_card_2) {
            pickImageForSlot(page.getCustomSubmitLayout().shotCards[1], 1);
        } else if (id == R.id.feedback_shot_card_3) {
            pickImageForSlot(page.getCustomSubmitLayout().shotCards[2], 2);
        } else if (id == R.id.feedback_shot_card_4) {
            pickImageForSlot(page.getCustomSubmitLayout().shotCards[3], 3);
        }
    }

    /**
     * The page arguments are an Object array. Element 0 is the FeedbackOption; element 1 is a
     * Boolean that jumps straight to the submit page; an optional element 2 is a Boolean that
     * hides the step indicator and the submit page's optional views. Element 1 must be a non-null
     * Boolean because it is unboxed. The method stops quietly, leaving the page unbound, if there
     * is no active session, no arguments or no option.
     */
    public void load() {
        mainPage = FeedbackManager.getInstance().getMainPage();
        if (mainPage == null) {
            return;
        }
        submitter = mainPage.submitter;
        Object[] config = (Object[]) mainPage.getPageArgs(FeedbackMainPage.layoutResId());
        if (config == null) {
            return;
        }
        feedbackType = (FeedbackOption) config[0];
        if (feedbackType == null) {
            return;
        }
        labels = mainPage.labels;
        setupTypes((Boolean) config[1]);
        boolean hideIndicator = config.length > 2 && (Boolean) config[2];
        if (hideIndicator) {
            page.getIndicator().setVisibility(View.GONE);
            page.getCustomSubmitLayout().hideOptionalViews();
        }
    }

    /**
     * Starts the request with the top-level option's id and detail flag, then rebuilds the scene
     * buttons from scratch. Both containers are emptied and the holder list cleared, so repeated
     * calls do not duplicate buttons; each SubtypeHolder adds its own button to the scene
     * container. Subtype buttons are built only later, when a scene is chosen. Existing
     * attachments are re-bound to the shot cards, and immersive mode skips the selector.
     */
    void setupTypes(boolean immersive) {
        submitter.request.setFeedbackType(feedbackType.getId(), feedbackType.isDetailed());

        FeedbackMainPage.SelectLayout selectorContainer = page.getSelectLayout();
        LinearLayout scenes = selectorContainer.sceneContainer;
        LinearLayout types = selectorContainer.subtypeContainer;
        scenes.removeAllViews();
        types.removeAllViews();

        if (feedbackType == null) {
            return;
        }

        subtypeButtons.clear();

        LayoutInflater inflater = LayoutInflater.from(page.getContext());
        for (FeedbackOption.Scene option : feedbackType.getScenes()) {
            subtypeButtons.add(new SubtypeHolder(option, inflater));
        }

        selectorContainer.sceneButton.setOnClickListener(this);
        selectorContainer.subtypeButton.setOnClickListener(this);
        page.getCustomSubmitLayout().submitButton.setOnClickListener(this);
        page.getCustomSubmitLayout().prevButton.setOnClickListener(this);
        for (FeedbackMainPage.ShotCard card : page.getCustomSubmitLayout().shotCards) {
            card.root.setOnClickListener(this);
        }

        refreshAttachmentViews();

        if (immersive) {
            showSubmitting();
        }
    }

    /**
     * The previous animation is cancelled before the new one is stored. Its cancel callback sets
     * selectorAnimator to null and hides its outgoing container, so cancelling after the
     * assignment would null the new animator instead. expand true grows the scene list and shrinks
     * the subtype list, false does the reverse, and the two indicators swap to match. An invisible
     * subtype button is revealed on any toggle.
     */
    public void toggleSelector(boolean expand) {
        ValueAnimator prevAnimator = selectorAnimator;
        if (prevAnimator != null) {
            prevAnimator.cancel();
        }
        FeedbackMainPage.SelectLayout root = page.getSelectLayout();
        selectorAnimator = new ToggleAnimator(expand);
        selectorAnimator.start();
        if (root.subtypeButton.getVisibility() == View.INVISIBLE) {
            root.subtypeButton.setVisibility(View.VISIBLE);
        }
        if (expand) {
            root.sceneIndicator.setVisibility(View.INVISIBLE);
            root.subtypeIndicator.setVisibility(View.VISIBLE);
        } else {
            root.sceneIndicator.setVisibility(View.VISIBLE);
            root.subtypeIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One scene button. Constructing it inflates a CheckedButton, adds it to the scene container,
     * listens for its clicks and labels it from the session's labels.
     */
    private final class SubtypeHolder implements View.OnClickListener {
        private final FeedbackOption.Scene type;
        private final LayoutInflater inflater;
        private final CheckedButton checkBox;

        SubtypeHolder(FeedbackOption.Scene type, LayoutInflater inflater) {
            this.type = type;
            this.inflater = inflater;
            checkBox = (CheckedButton) inflater.inflate(R.layout.feedback_check_button, page.getSelectLayout().sceneContainer, false);
            page.getSelectLayout().sceneContainer.addView(checkBox);
            checkBox.setOnClickListener(this);
            checkBox.setText(FeedbackUtils.getLabel(labels, type.getTitle()));
        }

        private void collapse() {
            toggleSelector(false);
        }

        @Override
        public void onClick(View v) {
            // Checks this button and unchecks every other holder, then records the scene in the
            // request. A detailed scene skips subtype choice: the check is dropped again and the
            // submit page opens. Choosing a new scene replaces the subtype buttons and collapses
            // to them through post, after the current UI-thread work. Clicking the scene that is
            // already checked collapses at once and keeps its existing subtype buttons.
            boolean wasChecked = checkBox.isChecked();
            checkBox.setChecked(true);

            for (SubtypeHolder holder : subtypeButtons) {
                if (holder == this) {
                    continue;
                }
                holder.checkBox.setChecked(false);
            }

            submitter.request.setFeedbackType(type.getId(), type.isDetailed());

            if (type.isDetailed()) {
                checkBox.setChecked(false);
                showSubmitting();
            } else {
                LinearLayout types = page.getSelectLayout().subtypeContainer;
                if (!wasChecked) {
                    types.removeAllViews();
                    for (FeedbackOption.Subtype it : type.getSubtypes()) {
                        // Each DetailHolder adds its own button to the subtype container in its
                        // constructor, so the instance is kept only as that button's click
                        // listener.
                        new DetailHolder(type, it, inflater);
                    }
                    types.post(this::collapse);
                } else {
                    toggleSelector(false);
                }
            }
        }
    }

    /**
     * One subtype button under a chosen scene; it keeps that scene so it can check whether the
     * scene requires details.
     */
    private final class DetailHolder implements View.OnClickListener {
        private final FeedbackOption.Subtype subtype;
        private final FeedbackOption.Scene feedbackType;

        DetailHolder(FeedbackOption.Scene feedbackType, FeedbackOption.Subtype type, LayoutInflater inflater) {
            this.subtype = type;
            this.feedbackType = feedbackType;
            Button button = (CheckedButton) inflater.inflate(R.layout.feedback_check_button, page.getSelectLayout().subtypeContainer, false);
            page.getSelectLayout().subtypeContainer.addView(button);
            button.setOnClickListener(this);
            button.setText(FeedbackUtils.getLabel(labels, type.getTitle()));
        }

        @Override
        public void onClick(View v) {
            // Records the subtype in the request, then takes one of three paths. The id compared
            // below hides the main page and opens a FeedbackDialog with the submitter's config. A
            // detailed subtype, or any subtype under a scene that requires details, opens the
            // submit page. Every other subtype submits at once, without passing through the submit
            // page.
            submitter.request.setFeedbackType(subtype.getId(), subtype.isDetailed());
            // This subtype opens a separate dialog instead of submitting
            if ("xd45kd8jfn661jqa".equals(subtype.getId())) {
                mainPage.hide();
                new FeedbackDialog(page.getContext(), mainPage, submitter.config).show();
            } else if (subtype.isDetailed() || feedbackType.requiresDetails()) {
                showSubmitting();
            } else {
                mainPage.submit();
            }
        }
    }

    /**
     * A 200 ms animation from 0 to 1 that swaps the two selector containers by driving their
     * layout heights: one grows from 0 to its measured height while the other shrinks to 0.
     */
    private final class ToggleAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        private final View shownView;
        private final View hiddenView;
        private final float shownHeight;
        private final float hiddenHeight;

        /**
         * The incoming container is made visible so it shows as it grows. Both containers are
         * measured at the selector's exact width with an unspecified height, which gives the
         * natural height each would wrap to; these heights are the animation's end points.
         */
        public ToggleAnimator(boolean expand) {
            FeedbackMainPage.SelectLayout root = page.getSelectLayout();
            shownView = expand ? root.sceneContainer : root.subtypeContainer;
            hiddenView = !expand ? root.sceneContainer : root.subtypeContainer;

            shownView.setVisibility(View.VISIBLE);

            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(root.root.getWidth(), View.MeasureSpec.EXACTLY);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            shownView.measure(widthMeasureSpec, heightMeasureSpec);
            shownHeight = shownView.getMeasuredHeight();
            hiddenView.measure(widthMeasureSpec, heightMeasureSpec);
            hiddenHeight = hiddenView.getMeasuredHeight();

            addUpdateListener(this);
            addListener(this);
            setDuration(200L);
            setFloatValues(0, 1);
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Leaves the outgoing container gone and resets its height to wrap content (-2), so a
            // later expand of it measures from its natural size. The incoming container keeps the
            // fixed height set by the last update.
            selectorAnimator = null;
            hiddenView.setVisibility(View.GONE);
            ViewGroup.LayoutParams lp = hiddenView.getLayoutParams();
            lp.height = -2;
            hiddenView.setLayoutParams(lp);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Does the same cleanup as the end callback, so a toggle cut short by toggleSelector
            // still leaves its outgoing container hidden.
            selectorAnimator = null;
            hiddenView.setVisibility(View.GONE);
            ViewGroup.LayoutParams lp = hiddenView.getLayoutParams();
            lp.height = -2;
            hiddenView.setLayoutParams(lp);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        /**
         * Scales both heights by the animated fraction and truncates them to int. With a shown
         * height of 300 px and a hidden height of 120 px, a value of 0.5 sets the incoming
         * container to 150 px and the outgoing one to 60 px.
         */
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();

            ViewGroup.LayoutParams lp = shownView.getLayoutParams();
            lp.height = (int) (shownHeight * value);
            shownView.setLayoutParams(lp);

            lp = hiddenView.getLayoutParams();
            lp.height = (int) (hiddenHeight * (1 - value));
            hiddenView.setLayoutParams(lp);
        }
    }
}
