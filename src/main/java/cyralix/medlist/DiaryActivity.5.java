package cyralix.medlist;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import noman.weekcalendar.WeekCalendar;
import noman.weekcalendar.listener.OnDateClickListener;
import noman.weekcalendar.listener.OnWeekChangeListener;

import org.joda.time.DateTime;

public class DiaryActivity extends AppCompatActivity implements SensorEventListener {
    private final static String LOG_TAG = "Rou";
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    Activity activity;
    private static boolean hasPendingSnooze = false;
    private static AccountsActivity.Patient patient;
    private static long lastRefreshTime = 0;
    Dialog dateTimeDialog;
    Map<String, AccountsActivity.Drug> drugsByName;
    private List<CheckBox> checkBoxes;
    TimePicker timePicker;
    WeekCalendar weekCalendar = null;
    double averageReading1;
    double averageReading2;

    private void setupMeasurementDialog(final AccountsActivity.Reminder  reminder, AppCompatDialog d, EditText ed, CheckBox[] cbs){
        d.findViewById(R.id.textInputLayout1).setVisibility(View.GONE);
        // The keyboard is hidden right away and again after 250 ms, in case it opens after the
        // dialog shows.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        LinearLayout elelMeasurementOptions = (LinearLayout) d.findViewById(R.id.elelMeasurementOptions);
        elelMeasurementOptions.setVisibility(View.VISIBLE);
        AccountsActivity.hideKeyboard(d.findViewById(R.id.editTextNotes));
        hide_keyboard_delayed(d.findViewById(R.id.editTextNotes));
        // Each decimal digit of measurementOptions tells whether the matching check box is checked
        long readings = (long) reminder.measurementOptions;
        for(int i=0; i<cbs.length; i++){
            // Each check box i reads decimal digit i, counting from the units digit. For example,
            // 101 checks boxes 0 and 2 and leaves box 1 unchecked. Only a digit equal to 1 counts
            // as checked, so digits 2 to 9 leave the box unchecked.
            cbs[i].setChecked(((readings/ ((long) Math.pow(10, i))) % 10) == 1);
            // Check boxes with an empty label are hidden.
            cbs[i].setVisibility((TextUtils.isEmpty(cbs[i].getText().toString()))?View.GONE:View.VISIBLE);
            bindCheckBoxesToText(ed, cbs[i], cbs);
        }
    }

    boolean inMonthView = false;

    boolean filterDuplicates = false;
    private String filterText = "";

    private String selectedDrug = "";

    @SuppressLint("ClickableViewAccessibility") View.OnTouchListener touchListener = createSwipeListener();

    long displayDateTime;

    boolean initializingDiary = true;

    private void exportReports(){
        // Nothing is written until storage permission is granted.
        if(!ensureStoragePermission("")) return;
        // On Q and later the result of exportToDocument is not checked, and the success toast is
        // always shown.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            exportToDocument("measurements.csv", buildMeasurementCsv());
            exportToDocument("intake_history.csv", buildMedicationCsv());
            showToast("Reports: measurements.csv and intake_history.csv saved in the root directory.");
        }else {
            File measurementFile = writeCsvFile(AccountsActivity.exportDirectory + File.separator + "measurements.csv", buildMeasurementCsv());
            File intakeFile = writeCsvFile(AccountsActivity.exportDirectory + File.separator + "intake_history.csv", buildMedicationCsv());
            // On older versions, both files must exist and be readable before success is reported.
            if (measurementFile == null || !measurementFile.exists() || !measurementFile.canRead()
                    || intakeFile == null || !intakeFile.exists() || !intakeFile.canRead()) {
                showToast("Something went wrong exporting reports!");
            } else {
                showToast("Reports: measurements.csv and intake_history.csv saved in the root directory.");
            }
        }
    }

    private void setMonthClickListener(final String filterText){
        findViewById(R.id.monthTextView).setOnClickListener(new DatePickerClickListener(this,filterText));
    }

    private String buildDiaryHtml(boolean medicationAdherence, boolean measurements) {
        return ("<html><body><br>"
                + "<h1>" + "Intake diary created by " + "<u><font color=\"#00006A\">MedList Pro</font></u>" + "</h1><br>"
                + "<h2>" + getString(R.string.patient_name) + ": " + patient.name + "<br>"
                + getString(R.string.sex) + " " + AccountsActivity.sexNames.get(patient.sex) + "<br>"
                + "D.O.B.: " + ((patient.birthDate>10000000L)? DateFormatter.formatDate(activity, patient.birthDate*1000000L,true,false,false):"N/A") + "<br>"
                + getString(R.string.blood_group) + " " + ((patient.bloodGroup > 0)? AccountsActivity.bloodGroupNames.get(patient.bloodGroup):"N/A") + "<br>"
                + getString(R.string.patient_notes) + ": " + (!TextUtils.isEmpty(patient.notes)?patient.notes.replace("\n", "<br>"):"N/A") + "<br></h2><br>"
                + "<p>" + buildDiaryContent(medicationAdherence,measurements) + "</p></body></html>").replace("<tr><td></td></tr>", "");
    }

    private void setupDefaultTimeButtons() {
        View defaultTimesLL = dateTimeDialog.findViewById(R.id.defaultTimesLL);
        defaultTimesLL.setVisibility(View.VISIBLE);

        Button morningTimeButton = (Button) dateTimeDialog.findViewById(R.id.morningTimeButton);
        // Times are stored as HHMM integers. Multiplying by 100 appends seconds, so 2300 becomes
        // 230000.
        String morningTimeString = getString(R.string.morning) + ":  " + DateFormatter.formatTime(getMorningTime()*100);
        morningTimeButton.setText(morningTimeString);
        morningTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int morningTime = getMorningTime();
                timePicker.setCurrentHour(morningTime/100);
                // Splits HHMM, so 1830 gives hour 18 and minute 1830 - 1800 = 30.
                timePicker.setCurrentMinute(morningTime - (morningTime/100)*100);
            }
        });

        Button eveningTimeButton = (Button) dateTimeDialog.findViewById(R.id.eveningTimeButton);
        String eveningTimeString = getString(R.string.evening) + ":  " + DateFormatter.formatTime(getEveningTime()*100);
        eveningTimeButton.setText(eveningTimeString);
        eveningTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int eveningTime = getEveningTime();
                timePicker.setCurrentHour(eveningTime/100);
                timePicker.setCurrentMinute(eveningTime - (eveningTime/100)*100);
            }
        });

        Button bedTimeButton = (Button) dateTimeDialog.findViewById(R.id.bedtimeButton);
        String bedTimeString = getString(R.string.bedtime) + ":  " + DateFormatter.formatTime(getBedTime()*100);
        bedTimeButton.setText(bedTimeString);
        bedTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int bedTime = getBedTime();
                timePicker.setCurrentHour(bedTime/100);
                timePicker.setCurrentMinute(bedTime - (bedTime/100)*100);
            }
        });

        Button buttonDictate = (Button) dateTimeDialog.findViewById(R.id.dictateButton);
        buttonDictate.setVisibility(View.GONE);
    }

    private String buildScrollableHtml(boolean medicationAdherence, boolean measurements) {
        return ("<html><head><style>.hideextra { white-space: nowrap; overflow: hidden; text-overflow:ellipsis; }</style></head><body>You can scroll up, down, left and right.<br>"
                + "<p>" + buildDiaryContent(medicationAdherence,measurements)
                + "</p></body></html>").replace("<tr><td></td></tr>", "")
                .replace("<td>", "<td><div class=\"hideextra\">").replace("</td>", "</div></td>");
    }

    private void setupSnoozeButton(final AccountsActivity.Reminder reminder, Button snoozeButton) {
        snoozeButton.setVisibility(View.VISIBLE);
        snoozeButton.setTextColor(0xFFF06D2F); // warm red
        // The listener is attached only once, so the reminder captured on the first call stays
        // bound even if later calls pass a different reminder.
        if (!snoozeButton.hasOnClickListeners()) {
            snoozeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The alarm sound stops as soon as snooze is tapped, before any duration is
                    // chosen.
                    stopAlarmSound();
                    final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Snooze Confirmation")
                            .setMessage("For how long would you like to snooze this reminder?").create();
                    View dialogView = getLayoutInflater().inflate(R.layout.snooze_dialog, null);
                    final String alarmName = AccountsActivity.getAlarmName(getApplicationContext(), patient, reminder);
                    final RadioButton radioButton1 = (RadioButton) dialogView.findViewById(R.id.radioButton1);
                    final RadioButton radioButton2 = (RadioButton) dialogView.findViewById(R.id.radioButton2);
                    final RadioButton radioButton3 = (RadioButton) dialogView.findViewById(R.id.radioButton3);
                    radioButton1.setText("5 minutes");
                    // The buttons are kept mutually exclusive by hand: each click unchecks the
                    // other two.
                    radioButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            radioButton2.setChecked(false);
                            radioButton3.setChecked(false);
                        }
                    });
                    radioButton2.setText("15 minutes");
                    radioButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            radioButton1.setChecked(false);
                            radioButton3.setChecked(false);
                        }
                    });
                    final EditText minsEditText = (EditText) dialogView.findViewById(R.id.minsEditText);
                    minsEditText.setText("30");
                    radioButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            radioButton1.setChecked(false);
                            radioButton2.setChecked(false);
                        }
                    });
                    // Tapping the row that holds the minutes field selects the third option.
                    dialogView.findViewById(R.id.radioButton3LL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            radioButton3.performClick();
                        }
                    });

                    Button cancel = (Button) dialogView.findViewById(R.id.cancel);
                    cancel.setText(R.string.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    Button update = (Button) dialogView.findViewById(R.id.update);
                    update.setText(R.string.snooze);
                    View.OnClickListener snoozeListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With no option checked, the snooze lasts 5 minutes.
                            int snoozeMins = 5;
                            if (!radioButton1.isChecked()) {
                                if (radioButton2.isChecked()) {
                                    snoozeMins = 15;
                                } else if (radioButton3.isChecked()) {
                                    snoozeMins = 30;
                                    try {
                                        // Text that is not an integer leaves the 30-minute value
                                        // in place.
                                        snoozeMins = Integer.parseInt(minsEditText.getText().toString());
                                    } catch (Throwable t) {
                                    }
                                    hide_keyboard_delayed(minsEditText);
                                }
                            }
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.MINUTE, snoozeMins);
                            Intent i = AccountsActivity.createAlarmIntent(getApplicationContext(), alarmName, patient, reminder);
                            i.putExtra("target_datetime", DateFormatter.toDateTime(calendar));
                            // The request code is reminder.id * 2 + 1 + 5000, so id 7 gives 5019.
                            // With FLAG_UPDATE_CURRENT, snoozing the same reminder again reuses
                            // that PendingIntent and replaces its target_datetime extra.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (reminder.id * 2L + 1L + 5000L),
                                    i, DiaryActivity.addNavigationFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                            Log.i(LOG_TAG, "Snoozing reminder id: " + reminder.id);
                            try {
                                AccountsActivity.setAlarm(getApplicationContext(), calendar, pendingIntent);
                                showToast("Reminder snoozed for " + snoozeMins + " minutes.");
                            } catch (Throwable t) {
                                Log.e(LOG_TAG, t.toString(), t);
                                showToast("Reminder snooze failed!");
                            }
                            dialog.dismiss();
                        }
                    };
                    update.setOnClickListener(snoozeListener);
                    Button snoozeCreateReminderButton = (Button) dialogView.findViewById(R.id.snoozeCreateReminderButton);
                    snoozeCreateReminderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This uses the same duration rules as the Snooze button. Instead of
                            // an alarm, it creates a new reminder at that time and then
                            // reschedules all alarms.
                            int snoozeMins = 5;
                            if (!radioButton1.isChecked()) {
                                if (radioButton2.isChecked()) {
                                    snoozeMins = 15;
                                } else if (radioButton3.isChecked()) {
                                    snoozeMins = 30;
                                    try {
                                        snoozeMins = Integer.parseInt(minsEditText.getText().toString());
                                    } catch (Throwable t) {
                                    }
                                    hide_keyboard_delayed(minsEditText);
                                }
                            }
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.MINUTE, snoozeMins);
                            AccountsActivity.createReminderAt(activity, reminder, DateFormatter.toDateTime(calendar), 0L);
                            AccountsActivity.rescheduleAlarms(getApplicationContext(), false, "from snooze");
                            // The diary is reloaded unfiltered, with duplicate filtering off, so
                            // the new reminder shows up.
                            filterDuplicates=false;
                            reloadDiary("");
                            dialog.dismiss();
                        }
                    });
                    dialog.setView(dialogView);
                    // Only the Cancel, Snooze and create-reminder buttons close the dialog.
                    dialog.setCancelable(false);
                    try {
                        dialog.show();
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, t.toString(), t);
                    }
                }
            });
        }
    }

    private int getBedTime() {
        return prefs.getInt("bed_time", 2300);
    }

    private void attachTouchListeners(){
        LinearLayout diaryLL = findViewById(R.id.diaryLL);
        FrameLayout diaryFL = findViewById(R.id.diaryFL);
        RelativeLayout diaryRL = findViewById(R.id.diaryRL);
        LinearLayout container = findViewById(R.id.container);
        ((ScrollView) findViewById(R.id.diaryScrollView)).setOnTouchListener(touchListener);
        diaryLL.setOnTouchListener(touchListener);
        diaryFL.setOnTouchListener(touchListener);
        diaryRL.setOnTouchListener(touchListener);
        container.setOnTouchListener(touchListener);
    }

    private WebView webView;

    private void loadWebViewContent(AppCompatDialog d, boolean medicationAdherence,boolean measurements) {
        WebView webView = (WebView) d.findViewById(R.id.webview);
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                Log.e(LOG_TAG,"webview visible ");
                // The dialog is fitted both when the page first becomes visible and when it
                // finishes loading.
                fitDialogWebView(view, d);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setActivated(true);
                Log.e(LOG_TAG,"webview finished 0 " + view.getScale());
                Log.e(LOG_TAG,"webview finished 1 " + view.isShown());
                Log.e(LOG_TAG,"webview finished 2 " + view.isActivated());
                Log.e(LOG_TAG,"webview finished 3 " + view.isEnabled());
                fitDialogWebView(view, d);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e(LOG_TAG,"webview started ");
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(LOG_TAG,"webview error: " + description);
            }
        });
        webView.setActivated(true);
        // The field holds only the most recently loaded dialog WebView.
        this.webView = webView;
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips loading once the activity is finishing, since this runs 250 ms later.
                if(activity.isFinishing()) return;
                webView.loadData(DiaryActivity.this.buildScrollableHtml(medicationAdherence,measurements),"text/html; charset=utf-8","UTF-8");
            }
        }, 250);
    }

    private String buildDiaryContent(boolean medicationAdherence,boolean measurements){
        // Each CSV line becomes a table row and each comma starts a new cell. A comma inside a
        // value therefore splits that value across two cells.
        return ((medicationAdherence)?(
                "<table border=1><tr><td>"
                        + buildMedicationCsv().replace("\n", "</td></tr><tr><td>").replace(",","</td><td>")
                        + "</td></tr></table>"
                        + "<br>"
        ):"")
                + ((measurements)?(
                "<table border=1><tr><td>"
                        + buildMeasurementCsv().replace("\n", "</td></tr><tr><td>").replace(",","</td><td>")
                        + "</td></tr></table>"
                        + ((TextUtils.isEmpty(filterText)&&TextUtils.isEmpty(selectedDrug))?"":
                        ("<br>Reading 1 average: " + String.format("%.2f", averageReading1) + "<br>Reading 2 average: " + String.format("%.2f", averageReading2)))
        ):"");
    }

    private void setupWeekCalendar(final String filterText) {
        weekCalendar = findViewById(R.id.weekCalendar);
        weekCalendar.setVisibility(View.GONE);
        weekCalendar.setVisibility(View.VISIBLE);
        // The date and week listeners are attached only once. Day clicks keep the filterText from
        // the first call, while the month title listener is replaced on every call.
        if(!weekCalendar.onDateClickListenerIsSet()) {
            Log.e(LOG_TAG, "mShowOnlyTodays " + inMonthView);
            weekCalendar.setOnDateClickListener(new OnDateClickListener() {
                @Override
                public void onDateClick(DateTime dateTime) {
                    // Builds yyyyMMdd, so month 3, day 5 gives yyyy0305. The next multiply appends
                    // six zero digits, which gives the start of that day in the yyyyMMddHHmmss
                    // layout.
                    displayDateTime = dateTime.getYear() * 10000 + dateTime.getMonthOfYear() * 100 + dateTime.getDayOfMonth();
                    Log.i(LOG_TAG, "You Selected " + displayDateTime);
                    displayDateTime *= 1000000;
                    initializingDiary = true;
                    if (weekCalendar != null) {
                        weekCalendar.setSelectedDate(dateTime);
                    }
                    reloadDiary(filterText);
                }
            });
            weekCalendar.setOnWeekChangeListener(new OnWeekChangeListener() {
                @Override
                public void onWeekChange(DateTime firstDayOfTheWeek, boolean forward) {
                    showMonthTitle(firstDayOfTheWeek);
                }
            });
        }
        setMonthClickListener(filterText);
        // While inMonthView is true, each run re-initialises the calendar and calls
        // setupWeekCalendar again, which posts another run. This repeats every 5 seconds until
        // month view ends or the activity finishes.
        weekCalendar.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed run does nothing once the activity is finishing.
                if(activity.isFinishing()) return;
                if(inMonthView) {
                    try {
                        findViewById(R.id.weekCalendar).setVisibility(View.GONE);
                        findViewById(R.id.weekCalendar).setVisibility(View.VISIBLE);
                        weekCalendar.reinit();
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, t.toString(), t);
                    }
                    setupWeekCalendar(filterText);
                }
            }
        }, 5000L);
    }

    public static void hide_keyboard_delayed(final View v) {
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccountsActivity.hideKeyboard(v);
            }
        }, 250);
    }

    private AccountsActivity.Drug getDrugForReminder(AccountsActivity.Reminder reminder) {
        if(drugsByName==null) drugsByName = new HashMap<>();
        // Repeating reminders always get null and are never cached.
        if(reminder.repeatCount>0) return null;
        // The key includes the patient id, so a drug with the same name, dose and form under
        // another patient is looked up separately.
        String key = patient.id+"_"+reminder.drugName+"_"+reminder.drugDose+"_"+reminder.drugForm;
        if(drugsByName.containsKey(key)){
            return drugsByName.get(key);
        }else{
            Log.i(LOG_TAG, "New key: " + key);
            // The lookup result is cached even when it is null. containsKey then stays true, so a
            // drug that was not found is not searched again.
            drugsByName.put(key, AccountsActivity.findDrug(patient, reminder.drugName, reminder.drugDose, reminder.drugForm));
            return drugsByName.get(key);
        }
    }

    private void showErrorDialog(final String title, final String message){
        // Posting to the UI thread lets this be called from a background thread. It is skipped
        // while the activity is finishing.
        if(!activity.isFinishing()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(activity)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .show();
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, t.toString(), t);
                    }
                }
            });
        }
    }

    private int getEveningTime() {
        return prefs.getInt("evening_time", 1800);
    }

    static void showPopupIfNeeded(Context context, String reminderMessage){
        boolean b = false;
        boolean b2 = false;
        try{
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            b = km.inKeyguardRestrictedInputMode();
            b2 = pm.isInteractive();
        }catch(Throwable t){
            Log.e(LOG_TAG, t.toString(), t);
        }
        // prefs and prefsEditor are static and must already be set when this static method runs. A
        // null prefs throws here.
        String popupActivityReminderMessage = prefs.getString("PopupActivity_reminderMessage","");
        Log.i(LOG_TAG, "isLocked=" + b + " isInteractive=" + b2 + " reminderMessage=" + reminderMessage + " (" + lastRefreshTime + ") \npopupActivityReminderMessage=" + popupActivityReminderMessage.replace("_MARKERSS_", ""));
        // Nothing is shown when there is neither a new message nor a stored one.
        if(TextUtils.isEmpty(reminderMessage)&&TextUtils.isEmpty(popupActivityReminderMessage)) {
            Log.i(LOG_TAG, "In showPopup() reminderMessage was empty");
            return;
        }
        // A lock screen or a non-interactive screen triggers the popup. If the system service
        // lookup above threw, both flags stay false, so !b2 is true and the popup is still shown.
        // The preference defaults to showing the popup.
        if((b||!b2)&&prefs.getBoolean("popup_over_lock_screen", true)) {
            if(!TextUtils.isEmpty(reminderMessage)){
                reminderMessage += " (_MARKERSS_"+lastRefreshTime+"_MARKERSS_)";
            }
            // The lastRefreshTime marker makes a message from a different refresh count as new. A
            // message already held in the stored list becomes empty here and is not added twice.
            // New messages go in front, so the newest is listed first.
            String msg = (TextUtils.isEmpty(popupActivityReminderMessage)||!popupActivityReminderMessage.contains(reminderMessage))?reminderMessage:"";
            if(TextUtils.isEmpty(popupActivityReminderMessage)){
                popupActivityReminderMessage = msg;
            }else if(!TextUtils.isEmpty(msg)) {
                popupActivityReminderMessage = msg + "\n" + popupActivityReminderMessage;
            }
            // commit() writes synchronously, so the stored list is saved before the popup activity
            // starts.
            prefsEditor.putString("PopupActivity_reminderMessage", popupActivityReminderMessage).commit();

            Intent i = new Intent(context, PopupActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("reminderMessage", popupActivityReminderMessage);
            i.putExtra("Patient", patient);
            Log.i(LOG_TAG, "Sending to PopupActivity");
            context.startActivity(i);
            // This is set only when the popup activity was started.
            hasPendingSnooze=true;
        }
    }

}
