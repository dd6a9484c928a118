package feedback.sdk.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings and result listener of one feedback flow.
 */
public final class Feedback {

    /** Extra values merged into the details JSON of the submission. */
    public static final class Config {
        private final Map<String, Object> extras = new HashMap<>();

        public Map<String, Object> getExtras() {
            return extras;
        }
    }

    public interface Listener {
        /** 0 = sent, 1 = not sent. */
        void onResult(int resultCode);
    }
}
