/*
 * Shows a camera preview whose frames go to a text recognizer, and checks each recognized line
 * against AccountsActivity.knownNames. onCreate sets up the views, the result list and the torch
 * toggle, then either builds the CameraSource or asks for the missing permissions, and
 * onRequestPermissionsResult builds it later. onResume starts the preview through
 * restartCameraSource and onPause stops it. Recognized text arrives in onTextRecognized, which
 * calls processTextBlocks; a match replaces the list's only entry, writes the name into
 * AccountsActivity.nameInput and sets RESULT_OK. It also beeps and vibrates when that name differs
 * from what the field held.
 */
package cyralix.medlist;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import camera.CameraSource;

import com.google.mlkit.vision.text.Text;

import cyralix.medlist.common.CameraSourcePreview;
import cyralix.medlist.common.GraphicOverlay;

import java.util.ArrayList;
import java.util.List;

public class CameraLauncher extends AppCompatActivity {

    private GraphicOverlay graphicOverlay;
    /**
     * Stays null until createCameraSource runs. It is set back to null when starting the preview
     * fails, so restartCameraSource then does nothing until a new source is created.
     */
    private CameraSource cameraSource = null;
    private CameraSourcePreview cameraPreview;
    private TextView resultsMessage;
    private LinearLayout resultsContainer;
    private RecyclerView resultsRecycler;
    /**
     * Holds exactly one entry, first the scanning text and then the matched name at index 0. The
     * same list object is given to resultsAdapter, so notifyDataSetChanged shows whatever
     * processTextBlocks stored.
     */
    private List<String> resultTexts;
    private ResultsAdapter resultsAdapter;
    private Activity activity;
    /**
     * Created on the first beep and released in onDestroy.
     */
    private ToneGenerator toneGenerator;

    /**
     * Stops at the first permission that is not granted. Each check writes a log line through
     * isPermissionGranted.
     */
    private boolean hasAllPermissions() {
        String[] perms = getRequiredPermissions();
        for (String perm : perms) {
            if (!isPermissionGranted(this, perm)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Reuses an existing source but always tries to attach a new TextRecognitionProcessor. Any
     * Throwable from that is logged and not rethrown, so the activity keeps running.
     */
    private void createCameraSource() {
        // If there's no existing cameraSource, create one.
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
        }
        try {
            cameraSource.setProcessor(new TextRecognitionProcessor(this));
        } catch (Throwable e) {
              Log.e(TAG, "createCameraSource can not create camera source: " + e.getCause());
            Log.e("Rou", e.toString(), e);
        }
    }

    private String[] getRequiredPermissions() {
        return new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.INTERNET} ;
    }

    /**
     * Requests only the permissions still missing, under request code 1, which
     * onRequestPermissionsResult checks. If nothing is missing, no request is made.
     */
    private void requestMissingPermissions() {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                permissionsToRequest.add(permission);
            }
        }
        if (!permissionsToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissionsToRequest.toArray(new String[0]), 1);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode != 1) return;

        // Only the first grant result is looked at, so hasAllPermissions checks every permission
        // again. For example, if CAMERA is granted but INTERNET is refused, this branch is taken
        // and the "Not all" toast shows instead of a camera source being built.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (hasAllPermissions()) {
                createCameraSource();
            } else {
                // activity is the field set in onCreate and is used as the Toast context.
                Toast.makeText(activity,"Not all required permissions granted.", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(activity, "Required permissions not granted.", Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "isPermissionGranted Permission granted : " + permission);
            return true;
        }
        Log.e(TAG, "isPermissionGranted: Permission NOT granted -->" + permission);
        return false;
    }
    private static final String TAG = "Rou: CameraLauncher";


    /**
     * Plays a 150 ms pip on the music stream at volume 100, then vibrates for 100 ms. Any failure,
     * such as a missing vibrator service, is logged and swallowed.
     */
    private void beepAndVibrate() {

        try {
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
            Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        } catch (Throwable e) {
            Log.e("Rou", e.toString(), e);
        }
    }
    /**
     * Each line is lowercased, trimmed and has runs of spaces collapsed, then compared exactly
     * with each known name lowercased. For example, "  ASPIRIN   100 " becomes "aspirin 100" and
     * matches a known name "Aspirin 100". The first match in any block ends the whole frame.
     */
    private void processTextBlocks(List<Text.TextBlock> textBlocks) {

        for (Text.TextBlock block : textBlocks) {

            List<Text.Line> lines = block.getLines();

            for (Text.Line line : lines) {
                String cleanLine = line.getText().toLowerCase().trim();
                cleanLine = cleanLine.replaceAll(" +", " "); // Replace multiple spaces with one
                Log.i("Rou", "READ: " + line.getText());
                // Cleaned lines shorter than 4 characters are skipped, as is every line while the
                // known-name list is null.
                if (cleanLine.length() < 4 || AccountsActivity.knownNames == null) continue;

                for (int nameIndex = 0; nameIndex < AccountsActivity.knownNames.size();nameIndex++) {
                    if (AccountsActivity.knownNames.get(nameIndex).toLowerCase().equals(cleanLine)) {
                        // Stores the known name with its original casing, not the recognized text.
                        resultTexts.set(0,AccountsActivity.knownNames.get(nameIndex));
                        if (AccountsActivity.nameInput != null) {
                            // Beeps only when the field's value changes, so the same name seen in
                            // later frames stays silent.
                            if (!AccountsActivity.nameInput.getText().toString().equals(AccountsActivity.knownNames.get(nameIndex))) {
                                beepAndVibrate();
                            }
                            AccountsActivity.nameInput.setText(AccountsActivity.knownNames.get(nameIndex));
                        }

                        setResult(Activity.RESULT_OK, null);
                        resultsMessage.setText(getString(R.string.results_found));
                        Log.w("Rou","Found match!");

                        return;
                    }
                }
            }
        }
    }
    /**
     * Starts the preview with the existing source and does nothing while cameraSource is null, for
     * example before permissions are granted. The null checks only log. On any Throwable the
     * source is released and dropped, so later resumes skip it until createCameraSource runs
     * again.
     */
    private void restartCameraSource() {
        if (cameraSource != null) {
            try {
                if (cameraPreview == null) {
                    Log.e(TAG, "startCameraSource resume: Preview is null ");
                }
                if (graphicOverlay == null) {
                    Log.e(TAG, "startCameraSource resume: graphOverlay is null ");
                }
                Log.i("Rou","startCameraSource");
                cameraPreview.start(cameraSource, graphicOverlay);
            } catch (Throwable e) {
                Log.e(TAG, "startCameraSource : Unable to start camera source." + e.getMessage());
                cameraSource.release();
                cameraSource = null;
            }
        }
    }
    /**
     * Runs for each recognized frame. When the message has text, its visibility flips on every
     * call, so it blinks at the frame rate. The adapter is then refreshed so the single row shows
     * resultTexts.get(0).
     */
    public void onTextRecognized(Text texts) {

        processTextBlocks(texts.getTextBlocks());

        if (!TextUtils.isEmpty(resultsMessage.getText())) {
            if (resultsMessage.getVisibility() == View.INVISIBLE) resultsMessage.setVisibility(View.VISIBLE);
            else resultsMessage.setVisibility(View.INVISIBLE);
        }

        resultsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_launcher);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Throwable e) {
            Log.e("Rou", e.toString(), e);
        }
        // Kept as the Toast context for the permission callback.
        activity = this;

        //set custom background drawable for title bar
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00006A")));

        ToggleButton torchButton = (ToggleButton) findViewById(R.id.torch_button);
        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses are ignored until a camera source exists.
                if (cameraSource == null) return;

                if (torchButton.isChecked()) {
                    torchButton.setBackgroundResource(R.drawable.torch_pressed);
                    cameraSource.setTorch(true);
                } else {
                    torchButton.setBackgroundResource(R.drawable.torch);
                    cameraSource.setTorch(false);
                }
            }
        });

        resultsMessage = (TextView) findViewById(R.id.resultsMessageTv);
        resultsContainer = (LinearLayout) findViewById(R.id.resultsContainer);
        resultsRecycler = (RecyclerView) findViewById(R.id.results_spinner);

        cameraPreview = (CameraSourcePreview) findViewById(R.id.Preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.Overlay);
        // Starts with one placeholder entry, which processTextBlocks replaces at index 0.
        resultTexts = new ArrayList<>();
        resultTexts.add(getString(R.string.scanning));
        resultsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultsAdapter = new ResultsAdapter(this, resultTexts);
        resultsRecycler.setAdapter(resultsAdapter);

        if(cameraPreview == null) {
              Log.e(TAG, " Preview is null ");
        }
        if(graphicOverlay == null) {
              Log.e(TAG, "graphicOverlay is null ");
        }


        // The views and adapter must exist before this, since the camera source draws on
        // graphicOverlay. Without permissions, creation waits for onRequestPermissionsResult.
        if (hasAllPermissions()) {
            createCameraSource();
        } else {
            requestMissingPermissions();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the tone generator and the camera source. A failure while releasing the camera
        // is only logged.
        if (toneGenerator != null)
            toneGenerator.release();
        if (cameraSource != null) {
            try {
                cameraSource.release();
            } catch (Throwable e) {
                Log.e("Rou", e.toString(), e);
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Only stops the preview and keeps cameraSource, so onResume can start it again with the
        // same source.
        cameraPreview.stop();
    }
    @Override
    protected void onResume() {
        super.onResume();
        restartCameraSource();
    }
    /**
     * Shows the shared resultTexts list, one TextView per entry. The context argument is not
     * stored.
     */
    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder> {
        private List<String> items;
        public ResultsAdapter(Context context, List<String> data) {
            this.items = data;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        // binds the data to the textview in each cell
        @Override
        public void onBindViewHolder(ResultsAdapter.ViewHolder holder, int position) {
            String text = items.get(position);
            holder.label.setText(text);
        }

        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView label;

            public ViewHolder(TextView itemView) {
                super(itemView);
                label = itemView;
            }
        }

        // creates and inflates view and return ViewHolder
        @Override
        public ResultsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // The root of my_text_view must be a TextView, because ViewHolder takes one directly.
            TextView textView = (TextView) layoutInflater.inflate(R.layout.my_text_view, parent, false);
            return new ViewHolder(textView);
        }
    }

}
