/*
 * Adapts one stored object to five unrelated callback interfaces. Each method casts target to the
 * type it needs, so an instance works only for the callback that matches what was passed to the
 * constructor; calling any other one fails with a ClassCastException. The methods copy a stream
 * into a file through a pooled buffer, react to an auth prompt's enabled flag, show an error
 * dialog when text recognition fails, hand a WebView start-up result to a waiting continuation,
 * and remap failed app set ID tasks.
 */
package unnamed;

import android.util.Log;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewStartUpResult;

import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import cyralix.medlist.CameraLauncher;
import cyralix.medlist.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CallbackAdapter implements DataEncoder, ValueObserver, OnFailureListener, WebViewCompat.WebViewStartUpCallback, Continuation {
    public final Object target;

    public CallbackAdapter(Object target) {
        this.target = target;
    }

    /**
     * Copies the stream to the file in chunks through a 64 KiB pooled buffer and returns true only
     * if every read, every write and the close succeeded. An IOException is logged at debug level
     * and yields false. The buffer goes back to the pool in finally on both paths.
     */
    @Override
    public final boolean encode(Object data, File file, EncodeOptions options) {
        InputStream inputStream = (InputStream) data;
        ByteArrayPool pool = (ByteArrayPool) this.target;
        byte[] buffer = pool.get(65536, byte[].class);
        boolean success = false;
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            outputStream.close();
            success = true;
        } catch (IOException e) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
            pool.put(buffer);
        }
        return success;
    }

    /**
     * Acts only on true: a fallback starts if the fragment has one; otherwise error 13 is sent and
     * the prompt is dismissed. In both cases the view model is then marked inactive. False is
     * ignored.
     */
    @Override
    public final void onChanged(Object value) {
        Boolean enabled = (Boolean) value;
        AuthPromptFragment fragment = (AuthPromptFragment) this.target;
        if (enabled) {
            if (fragment.hasFallback()) {
                fragment.startFallback();
            } else {
                AuthPromptViewModel viewModel = fragment.viewModel;
                String message = viewModel.negativeText;
                // The message is negativeText if it is set. Otherwise it is an empty string when
                // promptInfo exists, which skips the default text, or null, which falls back to
                // default_error_msg.
                if (message == null) {
                    if (viewModel.promptInfo != null) {
                        message = "";
                    } else {
                        message = null;
                    }
                }
                fragment.sendError(13, message == null ? fragment.getString(R.string.default_error_msg) : message);
                fragment.dismiss(2);
            }
            fragment.viewModel.setActive(false);
        }
    }

    /**
     * Logs the failure, then posts an error dialog to the UI thread unless the activity is already
     * finishing, in which case nothing is shown.
     */
    @Override
    public final void onFailure(Exception exc) {
        TextRecognitionProcessor processor = (TextRecognitionProcessor) (ImageProcessorBase) this.target;
        Log.w("Sam: TextRecognitionProcessor", "Text detection failed." + exc);
        CameraLauncher cameraLauncher = processor.activity;
        String title = cameraLauncher.getString(R.string.error);
        String message = cameraLauncher.getString(R.string.your_device_does_not_support_text_recognition_feature);
        if (cameraLauncher.isFinishing()) {
            return;
        }
        AppLovinSdkUtils.runOnUiThread(new ErrorDialogTask(processor, title, message));
    }

    /**
     * A null callback makes this a no-op; otherwise the result is wrapped twice and passed to
     * resumeWith on the continuation stored in the callback.
     */
    @Override
    public final void onSuccess(WebViewStartUpResult result) {
        dramerex.ur0 callback = (dramerex.ur0) this.target;
        if (callback != null) {
            AtomicBoolean startUpFlag = dramerex.az3.a;
            dramerex.zy3 startUpResult = new dramerex.zy3(result);
            ((ContinuationTarget) callback.a).resumeWith(new dramerex.q01(startUpResult));
        }
    }

    /**
     * Successful, cancelled and non-ApiException tasks pass through unchanged, as do unlisted
     * status codes. For example, status 43002 returns a new getAppSetIdInfo task, while 15 returns
     * an already failed task carrying the timeout message.
     */
    @Override
    public final Object then(Task task) {
        Task result;
        AppSetIdFetcher fetcher = (AppSetIdFetcher) this.target;
        if (task.isSuccessful()) {
            return task;
        }
        if (task.isCanceled()) {
            return task;
        }
        Exception exception = task.getException();
        if (!(exception instanceof ApiException)) {
            return task;
        }
        int statusCode = ((ApiException) exception).a.f;
        // Some failures are retried with a fresh request.
        if (statusCode == 43001 || statusCode == 43002 || statusCode == 43003 || statusCode == 17) {
            result = fetcher.client.getAppSetIdInfo();
        } else if (statusCode == 43000) {
            result = Tasks.forException(new Exception("Failed to get app set ID due to an internal error. Please try again later."));
        } else {
            if (statusCode != 15) {
                return task;
            }
            result = Tasks.forException(new Exception("The operation to get app set ID timed out. Please try again later."));
        }
        return result;
    }
}
