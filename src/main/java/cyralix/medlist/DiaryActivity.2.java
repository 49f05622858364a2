package cyralix.medlist;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.material.textfield.TextInputLayout;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import noman.weekcalendar.WeekCalendar;
import noman.weekcalendar.fragment.WeekFragment;

public class DiaryActivity extends AppCompatActivity implements SensorEventListener {
    Activity activity;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

    private static AccountsActivity.Patient pat;
    private AppCompatDialog emailDialog = null;
    private int numReminders = 0;
    boolean monthlyDiary = false;
    boolean onlyUpcomingReminders = false;
    private String onlyOneDrug = "";
    private int snoozeReminderId = -1;
    long lastSnoozeTime;
    long migrateReminderEveryMin;
    private List<CheckBox> checkBoxes;
    private List<CheckBox> smallCheckBoxes;
    private Map<Long, View> bulkDelSet;
    FrameLayout bulkDelFL;
    long diaryDateTime;

    private static long lastForcedRefreshTime;
    private static long lastCtlyCheckClickTime;
    private float touchDownX;
    private float touchDownY;

    View.OnTouchListener gestureListener = createSwipeListener();
    boolean initializingDiary = true;
    WeekCalendar weekCal = null;
    Map<AccountsActivity.Drug, Double> amtMap = new HashMap<>();

    private void setupViews() {
        monthlyDiary = prefs.getBoolean("show_only_todays_reminders", true);
        // A single-drug or upcoming-only list always uses the non-monthly view, whatever the saved
        // preference.
        if (!onlyOneDrug.isEmpty() || onlyUpcomingReminders) monthlyDiary = false;

        if (onlyOneDrug.isEmpty()) {
            ((TextView)findViewById(R.id.textView1)).setText(Html.fromHtml("<font color=\"#00006A\">"
                    + AccountsActivity.getPatientName(activity, pat, true) + "</font>"));
        } else {
            ((TextView)findViewById(R.id.textView1)).setText(getString(R.string.list_of_reminders)
                    + " " + onlyOneDrug);
        }

        CheckBox checkBoxMaster = findViewById(R.id.checkBoxMaster);
        checkBoxMaster.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkBoxes != null) {
                    for (int i = 0; i < checkBoxes.size(); i++) {
                        // Only rows unticked in both lists are clicked, and unticking the master
                        // changes no row. The two lists are read by the same index, so they must
                        // be the same length.
                        if (isChecked && !checkBoxes.get(i).isChecked()
                                && !smallCheckBoxes.get(i).isChecked()) {
                            checkBoxes.get(i).performClick();
                            Log.e("Rou", "checkBoxMaster performClick");
                        }
                    }
                }
            }
        });

        AccountsActivity.diaryOpened = true;
        bulkDelFL = findViewById(R.id.progressBarHolder);
        // The overlay takes taps while it is shown, so they do not reach the views beneath.
        bulkDelFL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
        diaryDateTime = lastForcedRefreshTime;
        // Clears the static list of week text views before the diary is rebuilt.
        WeekFragment.textViewList.clear();
        reloadDiary("");

        clickMasterCheckBox();

            findViewById(R.id.onlyTodaysSwitch).setVisibility(View.VISIBLE);
            ((Switch) findViewById(R.id.onlyTodaysSwitch)).setChecked(monthlyDiary);

        ((Switch) findViewById(R.id.onlyTodaysSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (bulkDelFL == null) return;
                // Shows the overlay, blocks window touches and drops any bulk-delete selection;
                // the 100 ms delay lets the overlay appear before the reload runs.
                bulkDelFL.setVisibility(View.VISIBLE);
                try {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                } catch (Throwable e) {
                    Log.e("Rou", e.toString(), e);
                }
                if (bulkDelSet != null) bulkDelSet.clear();
                findViewById(R.id.bulkDeleteFL).setVisibility(View.GONE);
                bulkDelFL.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may finish during the delay.
                        if (activity.isFinishing()) return;
                        initializingDiary = true;
                        // Flips the field instead of reading isChecked, so it relies on the switch
                        // having been set from monthlyDiary above.
                        monthlyDiary = !monthlyDiary;
                        // A null weekCal makes the reload build the week calendar again.
                        weekCal = null;
                        diaryDateTime = lastForcedRefreshTime;
                        onlyUpcomingReminders = false;
                        lastSnoozeTime = 0;
                        migrateReminderEveryMin = 0;
                        reloadDiary("");
                    }
                }, 100);
            }
        });
        gestureListener = createSwipeListener();
        setupTouchHandling();

        showFirstTimeHints();
    }

    /**
     * Fills rem.time for display from baseTime: the next occurrence in the daily view, or the slot
     * matching the reference calendar in the monthly view. Reminders with no interval are skipped.
     */
    private void processReminder(AccountsActivity.Reminder rem) {
        if (rem.intervalMillis <= 0) return;
        // Recurrence is expanded before the time is computed.
        if (!TextUtils.isEmpty(rem.recurrence)) {
            expandRecord(rem);
        }
        Calendar calRemTime = DateFormatter.toCalendar(rem.baseTime);
        if (!monthlyDiary) {
            AccountsActivity.advanceToNextOccurrence(rem, calRemTime);
        } else {
            advanceCalendarToRefCal(rem, calRemTime);
        }
        rem.time = DateFormatter.fromCalendar(calRemTime);
    }

    private void processCheckBoxClick2(boolean isChecked, CheckBox cb, AccountsActivity.Drug drug,
                                       boolean markAsDismissed, AccountsActivity.Reminder rem,
                                       ViewGroup rl, boolean missed) {
        Log.i("Rou", "processCheckBoxClick(isChecked=" + isChecked + ", missed=" + missed + ")");
        // Drops the cached amount so it is worked out again on the next display.
        if (drug != null) amtMap.remove(drug); //clear cashed drug
        // Within 3 s of the last check click, with no took/missed count from the intent, only a
        // change made by a real press is handled; changes made by code are dropped.
        if (DateFormatter.currentMillis()
                - lastCtlyCheckClickTime < 3000 && numReminders == 0) { // 3 sec.
            Log.e("Rou", "checkBoxClicked too soon!");
            if (!cb.isPressed()) {
                Log.e("Rou", "onCheckedChanged ignored!");
                return;
            }
        }

        // Silences the alarm and clears the popup message and notifications before any state
        // changes; commit writes at once.
        stopAlarmSound();
        prefsEditor.putString("PopupActivity_reminderMessage", "").commit();
        clearRecentNotifications();

        // Inventory only moves when the drug tracks a count (remaining >= 0), the reminder is
        // neither dismissed nor missed, and skipInventory is off.
        if (drug != null
                && (drug.remaining >= 0) && !markAsDismissed && rem.skipInventory <= 0 && !missed) {
            double amount = rem.dose;
            // A dose of zero, a negative dose or NaN counts as 1; with a dose of 0.5, ticking
            // takes remaining from 10 to 9.5 and unticking puts it back to 10.
            if (!(amount > 0)) amount = 1;
            drug.remaining += (isChecked ? -amount : amount);
            updateDrugCount(drug);
        }

        // Taken gives +now, missed gives -now and unticking gives 0, so the sign of the history
        // value records the outcome.
        int multiplier = (missed ? -1 : 1) * (isChecked ? 1 : 0);
        updateReminderHistory(rem, multiplier * DateFormatter.now());

        if (isChecked && rem.rescheduleOnCheck > 0) {
            // A one-time reminder is saved and its alarm cancelled; if it links to a repeating
            // reminder and rescheduleFromNow is set, that reminder moves to now plus its own
            // interval.
            if (rem.intervalMillis == 0) {
                cancelAlarm(rem.alarmId);
                updateReminder(rem, false);
                AccountsActivity.Reminder postponedReminder = loadReminder(rem.linkedReminderId);
                if (postponedReminder != null && postponedReminder.intervalMillis > 0
                        && rem.rescheduleFromNow > 0L) {
                    Calendar newTime = Calendar.getInstance();
                    // The interval is passed in whole seconds; for example, 8 h = 28,800,000 ms
                    // adds 28,800 s.
                    newTime.add(Calendar.SECOND, (int) (postponedReminder.intervalMillis / 1000));
                    postponedReminder.time = DateFormatter.fromCalendar(newTime);
                    cancelAlarm(postponedReminder.alarmId);
                    updateReminder(postponedReminder, true);
                }
            } else if (rem.rescheduleFromNow > 0L) {
                Calendar newTime = Calendar.getInstance();
                newTime.add(Calendar.SECOND, (int) (rem.intervalMillis / 1000));
                // The new time goes to updateReminder, then the in-memory reminder gets back the
                // time it had before, and baseTime is set to that same value.
                long origTime = rem.time;
                rem.time = DateFormatter.fromCalendar(newTime);
                cancelAlarm(rem.alarmId);
                updateReminder(rem, true);
                rem.baseTime = rem.time = origTime;
            } else {
                updateReminder(rem, false);
            }
        } else {
            updateReminder(rem, false);
        }
        startSnoozeCountdown(rem, markAsDismissed, rl, drug);
    }

    /**
     * Below API 29 no tree URI grant is needed.
     */
    private boolean hasTreeUriPermission() {
        if (Build.VERSION.SDK_INT < 29) return true;
        Uri treeUri = Uri.parse(prefs.getString("treeUri", ""));
        if (treeUri == null) return false;
        getContentResolver();
        // Any result other than denied, for the read and write flags together, counts as granted.
        int permFlags = checkUriPermission(treeUri, Binder.getCallingPid(),
                Binder.getCallingUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return permFlags != PackageManager.PERMISSION_DENIED;
    }

    private void readIntentExtras() {
        pat = (AccountsActivity.Patient) getIntent().getSerializableExtra("Patient");
        numReminders = getIntent().getIntExtra("TookMissed", 0);
        onlyOneDrug = getIntent().getStringExtra("OnlyOneDrug");
        if (onlyOneDrug == null) onlyOneDrug = "";
        onlyUpcomingReminders = getIntent().getBooleanExtra("OnlyUpcomingReminders", false);
        snoozeReminderId = getIntent().getIntExtra("SnoozeReminderId", -1);
        // Defaults to now. The value is static, so it is shared by every instance of this
        // activity.
        lastForcedRefreshTime = getIntent().getLongExtra("target_datetime",
                DateFormatter.now());
        // Single quotes are doubled, as in an SQL string literal.
        onlyOneDrug = onlyOneDrug.replace("'", "''");
    }

    /**
     * API 33+ needs READ_MEDIA_IMAGES; older versions need both external storage permissions.
     * After requesting, it returns false and the user has to try again.
     */
    private boolean ensureStoragePermission(String mode) {
        if (Build.VERSION.SDK_INT >= 33) { // Android 13+
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 222);
                showToast("Please give permission and try again.");
                return false;
            }
        } else if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]
                    {Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
            showToast("Please give permission and try again.");
            return false;
        }
        return true;
    }

    final void showNotesDialog(AccountsActivity.Reminder rem, AccountsActivity.Drug drug, ViewGroup rl, boolean onTime) {
        AppCompatDialog dialog = new AppCompatDialog(activity);
        emailDialog = dialog;
        dialog.setContentView(R.layout.reminder_notes_dialog);
        dialog.setTitle(R.string.reminder_notes);
        AccountsActivity.styleDialogTitle((TextView)dialog.findViewById(R.id.title));
        // Not cancelable, so the dialog closes only through Save or Cancel.
        dialog.setCancelable(false);
        EditText etNotes = dialog.findViewById(R.id.editTextNotes);

        EditText edtMeasurement1 = dialog.findViewById(R.id.editTextMeasurement1);
        EditText edtMeasurement2 = dialog.findViewById(R.id.editTextMeasurement2);
        boolean showKeyboard = true;

        // Measurement inputs only appear for a one-time reminder opened on time; otherwise only
        // notes are edited.
        if (onTime && rem.intervalMillis == 0) {
            dialog.findViewById(R.id.elelMeasurement1).setVisibility(View.VISIBLE);
            if (rem.name.startsWith(getString(R.string.blood_pressure)) ||
                    rem.measurementType == 3) {
                dialog.findViewById(R.id.elelMeasurement2).setVisibility(View.VISIBLE);
                ((TextInputLayout) dialog.findViewById(R.id.textInputLayout1)).
                        setHint("Systolic reading");
                ((TextInputLayout) dialog.findViewById(R.id.textInputLayout2)).
                        setHint("Diastolic reading");
            }
            if (rem.name.startsWith(getString(R.string.heart_rate)) ||
                    rem.measurementType == 4) {
                SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                Sensor heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                if (heartRateSensor != null) {
                    Button launchSensor = dialog.findViewById(R.id.launchSensor);
                    launchSensor.setVisibility(View.VISIBLE);

                    launchSensor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button only requests the permission or shows instructions;
                            // readings arrive through this activity's SensorEventListener.
                            if (checkSelfPermission(Manifest.permission.BODY_SENSORS)
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.BODY_SENSORS},
                                        260);
                            } else {
                                showInfoDialog(getString(R.string.information), "Place your finger on your phone's sensor.");
                            }
                        }
                    });

                    // The listener is registered when the dialog is built, whatever the permission
                    // state, and the dismiss listener removes it.
                    sensorManager.registerListener((SensorEventListener) activity,
                            heartRateSensor, 0); //SensorManager.SENSOR_DELAY_FASTEST
                }
            }
            if (rem.name.startsWith(getString(R.string.mood)) ||
                    rem.measurementType == 13) {
                dialog.findViewById(R.id.elelMeasurement1).setVisibility(View.GONE);
                dialog.findViewById(R.id.elelMoodMeasurement).setVisibility(View.VISIBLE);
                Button button1 = dialog.findViewById(R.id.buttonMood1);
                Button[] buttons = new Button[5];
                buttons[0] = button1;
                buttons[1] = dialog.findViewById(R.id.buttonMood2);
                buttons[2] = dialog.findViewById(R.id.buttonMood3);
                buttons[3] = dialog.findViewById(R.id.buttonMood4);
                buttons[4] = dialog.findViewById(R.id.buttonMood5);

                // Keeps the original background so every other button can be reset when one is
                // chosen.
                Drawable background = button1.getBackground();
                for (int i = 0; i < 5; i++) {
                    if (rem.measurement1 == i+1) buttons[i].
                            setBackgroundColor(R.color.medlist_dark_blue);
                    final Button[] buttonsCopy = buttons;
                    final int position = i;
                    buttons[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (Button b: buttonsCopy) {
                                b.setBackground(background);
                            }
                            buttonsCopy[position].setBackgroundColor(R.color.medlist_dark_blue);
                            // The mood value is 1 to 5, passed through the first measurement
                            // field.
                            edtMeasurement1.setText((position+1) + "");
                        }
                    });
                }
                showKeyboard = false; // do not show on some dialogs
            }
            if (rem.name.startsWith(getString(R.string.pain)) ||
                    rem.measurementType == 16) {
                ((TextInputLayout)dialog.findViewById(R.id.textInputLayout1)).
                        setHint(getString(R.string.pain) + " (0-10)");
            }
            if (rem.name.startsWith(getString(R.string.injection_site)) ||
                    rem.measurementType == 17) {
                dialog.findViewById(R.id.textInputLayout1).setVisibility(View.GONE);
                dialog.getWindow().setSoftInputMode(WindowManager.
                        LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                ImageView bodyImageView = dialog.findViewById(R.id.bodyImageView);
                bodyImageView.setVisibility(View.VISIBLE);
                AccountsActivity.hideSoftKeyboard(dialog.findViewById(R.id.editTextNotes));
                hide_keyboard_delayed(dialog.findViewById(R.id.editTextNotes));
                if (rem.measurement1 > 0 && rem.measurement2 > 0) drawBodyMarker(bodyImageView, rem.measurement1, rem.measurement2);
                bodyImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true on ACTION_DOWN is what makes the ACTION_UP for this
                        // gesture arrive here.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            touchDownX = event.getX();
                            touchDownY = event.getY();
                            return true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A move of more than 10 px on either axis counts as a drag and sets
                            // no marker.
                            if (Math.abs(touchDownX - event.getX()) > 10 ||
                                    Math.abs(touchDownY - event.getY()) > 10)
                                return false;
                            // Map the touch point into image coordinates
                            Matrix inverse = new Matrix();
                            bodyImageView.getImageMatrix().invert(inverse);
                            float[] touchPoint = new float[] { event.getX(), event.getY() };
                            inverse.mapPoints(touchPoint);

                            int x = (int) touchPoint[0];
                            int y = (int) touchPoint[1];
                            float[] f = new float[9];
                            bodyImageView.getImageMatrix().getValues(f);
                            Log.i("Rou", "scaleX: " + f[Matrix.MSCALE_X]);
                            Log.i("Rou", "scaleX: " + (event.getX() / x));
                            Log.i("Rou", "getX=" + event.getX() + ", getY=" + event.getY());
                            Log.i("Rou", "x=" + x + ", y=" + y);
                            // The stored position is a fraction of the view size, not an image
                            // coordinate: a tap at (270, 480) in a 540x960 view stores 0.5 and
                            // 0.5. The inverse-mapped x and y are only logged.
                            float xP = event.getX() /  bodyImageView.getWidth();
                            float yP = event.getY() /  bodyImageView.getHeight();
                            drawBodyMarker(bodyImageView, xP, yP);

                            edtMeasurement1.setText("" + xP);
                            edtMeasurement2.setText("" + yP);
                            return false;
                        }
                        return false;
                    }
                });
                showKeyboard = false;
            }

            // The same nine checkboxes are relabelled for each measurement type.
            CheckBox[] checkBoxes = new CheckBox[9];
            checkBoxes[0] = dialog.findViewById(R.id.measurementCheckBox1);
            checkBoxes[1] = dialog.findViewById(R.id.measurementCheckBox2);
            checkBoxes[2] = dialog.findViewById(R.id.measurementCheckBox3);
            checkBoxes[3] = dialog.findViewById(R.id.measurementCheckBox4);
            checkBoxes[4] = dialog.findViewById(R.id.measurementCheckBox5);
            checkBoxes[5] = dialog.findViewById(R.id.measurementCheckBox6);
            checkBoxes[6] = dialog.findViewById(R.id.measurementCheckBox7);
            checkBoxes[7] = dialog.findViewById(R.id.measurementCheckBox8);
            checkBoxes[8] = dialog.findViewById(R.id.measurementCheckBox9);

            if (rem.name.startsWith(getString(R.string.sex_drive)) ||
                    rem.measurementType == 18) {
                checkBoxes[0].setText(R.string.horny);
                checkBoxes[1].setText(R.string.masturbate);
                checkBoxes[2].setText(R.string.protected_sex);
                checkBoxes[3].setText(R.string.unprotected_sex);

                bindCheckBoxes(rem, dialog, edtMeasurement1, checkBoxes);
                showKeyboard = false;
            }

            if (rem.name.startsWith(getString(R.string.menstrual_symptoms)) ||
                    rem.measurementType == 19) {
                checkBoxes[0].setText("PMS");
                checkBoxes[1].setText(R.string.cramps);
                checkBoxes[2].setText(R.string.clear_discharge);
                checkBoxes[3].setText(R.string.spotting);
                checkBoxes[4].setText(R.string.bleeding);
                checkBoxes[5].setText(R.string.backache);
                checkBoxes[6].setText(R.string.fatigue);
                checkBoxes[7].setText(R.string.nausea);
                checkBoxes[8].setText(R.string.acne);

                bindCheckBoxes(rem, dialog, edtMeasurement1, checkBoxes);
                showKeyboard = false;
            }
        }

        Button btnSave = dialog.findViewById(R.id.save);
        Button btnCancel = dialog.findViewById(R.id.cancel);
        etNotes.setText(rem.notes);
        // A stored value of 0.0 shows as an empty field, so a real reading of zero looks the same
        // as no reading.
        edtMeasurement1.setText(rem.measurement1 != 0.0 ? ("" + rem.measurement1) : "");
        edtMeasurement2.setText(rem.measurement2 != 0.0 ? ("" + rem.measurement2) : "");
        edtMeasurement1.requestFocus();
        // show() can throw if the window is no longer valid, so the failure is logged.
        try {
            dialog.show();
        } catch (Throwable e) {
            Log.e("Rou", e.toString(), e);
        }
        if (showKeyboard) {
            show_keyboard_delayed(onTime && rem.intervalMillis == 0 ?
                    edtMeasurement1 : etNotes);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rem.notes = etNotes.getText().toString().trim();
                try {
                    // If parsing fails, the assignment is skipped and the previous measurement
                    // stays.
                    rem.measurement1 = TextUtils.isEmpty(edtMeasurement1.getText().toString()) ?
                            0.0 : NumberParser.parse(edtMeasurement1.
                            getText().toString().trim());
                } catch (Throwable t) {
                    Log.e("Rou", t.toString(), t);
                }
                try {
                    rem.measurement2 = TextUtils.isEmpty(edtMeasurement2.getText().toString()) ?
                            0.0 : NumberParser.parse(edtMeasurement2.
                            getText().toString().trim());
                } catch (Throwable t) {
                    Log.e("Rou", t.toString(), t);
                }
                startSnoozeCountdown(rem, onTime, rl, drug);
                CheckBox checkBox = rl.findViewById(R.id.checkBox);
                // Any nonzero reading ticks the row through performClick, so the normal
                // check-click handling runs; a row that is already ticked is left alone.
                if ((rem.measurement1 != 0.0 || rem.measurement2 != 0.0) && !checkBox.isChecked()) checkBox.performClick();
                updateReminder(rem, false);
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Unregisters the sensor listener even if it was never registered, and logs any
                // failure.
                showEmptyRemindersDelayed();
                try {
                    ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).
                            unregisterListener((SensorEventListener) activity);
                } catch (Throwable t) {
                    Log.e("Rou", t.toString(), t);
                }
            }
        });
    }

    /**
     * Returns false right after requesting, so the action must be started again once permission is
     * granted.
     */
    private boolean ensureRecordAudioPermission(String mode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]
                    {Manifest.permission.RECORD_AUDIO}, 222);
            return false;
        }
        return true;
    }

}
