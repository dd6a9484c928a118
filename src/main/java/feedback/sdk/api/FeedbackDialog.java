/*
 * Collects a free-text description in a dialog that cannot be cancelled. Submit refuses empty text
 * with a toast; otherwise it closes the dialog and hands the text to the held session. Close
 * dismisses the dialog and calls the session's reveal.
 */
package feedback.sdk.api;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.internal.ActiveSession;

/**
 * Asks for a free-text description for a type that needs no form; "Submit" sends it through the
 * session, "Cancel" returns to the session.
 */
public class FeedbackDialog extends Dialog {
    private final ActiveSession session;

    public FeedbackDialog(Context context, ActiveSession session, Feedback.Config config) {
        super(context);
        this.session = session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_dialog);
        // Back presses and outside taps do nothing, so the dialog leaves only through Submit with
        // text or through Close.
        setCancelable(false);
        EditText input = findViewById(R.id.feedback_user_input);
        findViewById(R.id.feedback_submit).setOnClickListener(v -> {
            String text = input.getText().toString();
            // Only a zero-length string is refused: text of two spaces passes this check and is
            // submitted.
            if (text.isEmpty()) {
                Toast.makeText(getContext(), R.string.feedback_description_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            dismiss();
            session.submitDescription(text);
        });
        findViewById(R.id.feedback_close).setOnClickListener(v -> {
            dismiss();
            session.reveal();
        });
    }
}
