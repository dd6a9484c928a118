package app.feedback.ui;

/**
 * Receives the submit and close clicks of a feedback page.
 */
public interface SubmitListener {
    void onSubmit();

    void onCancel();
}
