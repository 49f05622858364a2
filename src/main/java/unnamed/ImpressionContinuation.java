/*
 * Serves two unrelated callbacks through one value field, whose type depends on the constructor
 * used. Built with CampaignContent, it acts as a consumer that logs whether a campaign or
 * experiment was already impressed. Built with a String, it acts as a task continuation that pairs
 * a task's string result with that value.
 */
package unnamed;

import android.util.Pair;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ImpressionContinuation implements Continuation, ValueConsumer {
    public final Object value;

    public ImpressionContinuation(CampaignContent content) {
        this.value = content;
    }

    public ImpressionContinuation(ResultPairing pairing, String value) {
        this.value = value;
    }

    @Override
    public void accept(Object result) {
        // These casts assume the CampaignContent constructor; calling accept on a String-built
        // instance throws ClassCastException.
        CampaignContent content = (CampaignContent) this.value;
        Boolean impressed = (Boolean) result;
        if (content.getPayloadType().equals(CampaignContent.PayloadType.VANILLA_PAYLOAD)) {
            StringBuilder sb = new StringBuilder("Already impressed campaign ");
            sb.append(content.getVanillaPayload().getCampaignId());
            sb.append(" ? : ");
            sb.append(impressed);
            Logging.logDebug(sb.toString());
        } else if (content.getPayloadType().equals(CampaignContent.PayloadType.EXPERIMENTAL_PAYLOAD)) {
            StringBuilder sb = new StringBuilder("Already impressed experiment ");
            sb.append(content.getExperimentalPayload().getCampaignId());
            sb.append(" ? : ");
            sb.append(impressed);
            Logging.logDebug(sb.toString());
        }
    }

    @Override
    public final Object then(Task task) {
        String str = (String) this.value;
        if (!task.isSuccessful()) {
            // A failed input task yields a failed task, so the pair is built only from a
            // successful result, e.g. result "x" with stored "y" gives Pair("x", "y").
            return Tasks.forException(ResultPairing.exceptionOf(task));
        }
        return Tasks.forResult(new Pair<>((String) task.getResult(), str));
    }
}
