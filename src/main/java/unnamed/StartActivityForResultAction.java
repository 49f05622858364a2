package unnamed;

import android.app.Activity;
import android.content.Intent;

public final class StartActivityForResultAction extends ActivityAction {
    public final Intent intent;
    public final Activity activity;
    public final short requestCode;

    /**
     * Only the low 16 bits of the request code are kept, so 70000 becomes 4464.
     */
    public StartActivityForResultAction(Intent intent, Activity activity, int requestCode) {
        this.intent = intent;
        this.activity = activity;
        this.requestCode = (short) requestCode;
    }

    @Override
    public final void execute() {
        // A null intent makes execute do nothing.
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
