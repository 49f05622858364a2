package cyralix.medlist;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import noman.weekcalendar.fragment.WeekFragment;

import org.joda.time.DateTime;

public class DiaryActivity extends AppCompatActivity implements SensorEventListener
{

    private static ReminderDatabase dbHelper;
    Activity activity;
    private int pendingCount = 0;

    boolean inMonthView=false;
    private List<AccountsActivity.Reminder> screenReminders;
    private boolean dataChanged = false;

    Handler handler = new Handler();

    // Paused or deferred reminders sort after all others, then by time
    class ReminderComparator implements Comparator<AccountsActivity.Reminder>
    {
        @Override
        public int compare(AccountsActivity.Reminder item1, AccountsActivity.Reminder item2)
        {
            // Math.signum reduces the long difference to -1, 0 or 1, so the int cast cannot
            // truncate it. The 100000000 offset puts a paused or deferred reminder after an
            // unflagged one only while their times differ by less than that amount.
            return (int) Math.signum(item1.time + (item1.paused>0||item1.deferred?100000000:0) - (item2.time + (item2.paused>0||item2.deferred?100000000:0) ));
        }
    }

    /**
     * Sorts the list in place and returns sum unchanged.
     */
    private int sortReminders(ViewGroup viewWeek, int sum, List<AccountsActivity.Reminder> activeReminders)
    {
        Collections.sort(activeReminders, new ReminderComparator());
        return sum;
    }


    private List<CheckBox> checkBoxes;

    private void showFolderPicker()
    {
        // Only the positive button opens the tree picker; dismissing the dialog leaves no folder
        // chosen.
        new AlertDialog.Builder(activity).q(R.string.warning).g(R.string.choose_a_local_folder).n(android.R.string.yes,
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable grant lets the chosen folder's permission be taken and kept across
        // restarts.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try
        {
            startActivityForResult(i, 231);
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
            showToast("No folder app configured.");
        }
            }

        }).t();
    }

    private WebView webView;
    private boolean suppressChecks = false;

    /**
     * Acts only while pendingCount > 0. It does nothing if the master box is absent or the
     * activity is finishing by the time the one-second delay ends.
     */
    private void clickMasterCheckBox()
    {
        if(pendingCount>0)
        {
        final CheckBox master = (CheckBox) findViewById(R.id.checkBoxMaster);
        if(master==null)
            return;
        master.postDelayed(new Runnable(){
            public void run(){
                if(activity.isFinishing())
                    return;
                master.performClick();
            }
        }, 1000);
        }
    }

    static void clearRecentNotifications()
    {
        Log.i("Rou", "clearRecentNotifications");
        // Safe to call before the shared list exists.
        if(AccountsActivity.recentNotifications!=null)
            AccountsActivity.recentNotifications.clear();
    }

    /**
     * Rounds the scaled content height to whole pixels; content height 400 at scale 1.5 gives 600.
     * While that stays 0, it reloads and calls itself every 500 ms.
     */
    private void fitDialogWebView(final WebView webView2, final Dialog dialog)
    {
        float sd= webView2.getScale();
        double ch=webView2.getContentHeight()*sd;
        final int height = (int) (ch + 0.5);
        Log.e("Rou", "webview finished " + String.valueOf(webView2.getHeight()) + " " + String.valueOf(webView2.getContentHeight())
                + " " + String.valueOf(webView2.getScale()));
        // This check ends the 500 ms retry loop once the dialog is closed.
        if (dialog == null || !dialog.isShowing())
        { Log.e("Rou", "bad dialog");return; }
        webView = (WebView) dialog.findViewById(R.id.webview);
        webView.requestLayout();
        webView.post(new Runnable() {
           @Override
           public void run(){
               Log.e("Rou", "webview finished " + String.valueOf(webView.getMeasuredHeight()) + " "
                       + String.valueOf(webView.getContentHeight())
                       + " " + String.valueOf(webView.getScale()));

               webView.requestLayout();
           }
        });
        // Content not laid out yet: reload and measure again shortly
        if(height==0)
        {
            try
            {
                Log.e("Rou", "webview finished 4 ");
                webView.clearView();
                webView.reload();
                webView.requestLayout();
            } catch (Throwable e)
            {
                Log.e("Rou", e.toString(), e);
            }
            webView.postDelayed(new Runnable(){
                public void run(){
                    if(activity.isFinishing())
                        return;
                    fitDialogWebView(webView, dialog);
                }
            }, 500);
        }
    }


    private void removeDuplicateWeekFragments()
    {
        // Each step has its own try, so a failure here does not skip the duplicate scan.
        try {
            y().e0();
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }

        try {
            Log.i("Rou", "Diary Frags size: " + String.valueOf(y().t0().size()));
            List<Integer> weeks=new ArrayList<>();
            // Keeps the first WeekFragment seen for each start date.
            for (Fragment f : y().t0())
            {
                if (f != null)
                {
                    Log.i("Rou", "Frag: " + (f.getTag()) + ", " + f.getId() + (", "+String.valueOf(f.getClass())));
                    if(f instanceof WeekFragment)
                    {
                        int day=((WeekFragment) f).getStartDate();
                        Log.i("Rou", "Frag: startDate "+day);

                        if(weeks.contains(day))
                        {
                            // A later fragment repeating an already seen start date.
                            y().m().m(f).g();
                            Log.w("Rou", "Frag: Duplicate removed");
                        }
                        else
                        {
                            weeks.add(day);
                        }
                    }
                }
            }
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }
    }

    String missedColor;
    String tookColor;
    String overdoseColor;

    // Grey level rising and falling with the millisecond part of the time
    static String hexColorFromTime(long time)
    {
        int ms=(int) (time%1000);
        int R=ms*2*256/1000;
        if(R>256)
            R=256*2-R;
        if(R>255)
            R=0;
        R=R*256/256;
        String s=Integer.toHexString(R);
        // Pads to two hex digits, so 9 becomes "09".
        s=(s.length()==1?"0":"")+s;
        return "FF"+s+s;
    }

    String defaultColorHex = "#999999";
    /**
     * Returns the File object even when writing failed; null only if the File itself could not be
     * built. On success the file is made readable by all.
     */
    private File writeCsvFile(String csvPath, String csvContents)
    {
        File f = null;
        Log.e("Rou", "csvPath: " + csvPath);
        Log.e("Rou", "csvContents: " + csvContents);
        try
        {
            f = new File(csvPath);
            FileWriter fw = new FileWriter(f);
            fw.write(csvContents);
            fw.close();
            f.setReadable(true,false);
        } catch (Throwable e)
        {
            Log.e("Rou", "CSV file export failed: " + e.toString(), e);
        }
        return f;
    }

    /**
     * Without a granted tree, this only opens the folder picker and writes nothing; the export has
     * to be started again after a folder is picked.
     */
    private void exportToDocument(String filePath, String csvContents)
    {
        try
        {
            if (!hasTreeUriPermission())
            {
                showFolderPicker();
                return;
            }
            f0.c_2 dirFile = getPickedDirectory();
            f0.c_2 fileFile = dirFile.a("", filePath);
            Log.i("Rou", "Created file " + fileFile.d());

            FileOutputStream fo = (FileOutputStream) getContentResolver().openOutputStream(fileFile.e());
            // Written as UTF-8 bytes regardless of the platform default charset.
            fo.write(csvContents.getBytes("UTF-8"));
            fo.flush();
            fo.close();
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
            showToast("Something went wrong exporting reports!");
        }
    }

    private void printWebView(WebView webView)
    {
        try
        {
            // Stops with an alert where the print framework classes are absent.
            Class.forName("android.print.PrintManager");
        } catch (ClassNotFoundException e)
        {
            Log.e("Rou", e.toString(), e);
            showAlert(getString(R.string.error), "Printer not found.");
            return;
        }

        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        PrintDocumentAdapter printManagerAdapter;
        // The overload taking a document name exists only from API 21.
        if(Build.VERSION.SDK_INT>=21)
            printManagerAdapter = webView.createPrintDocumentAdapter("medlist.pdf");
        else
            printManagerAdapter =webView.createPrintDocumentAdapter();
        printManager.print(getString(R.string.app_name)+" Document",
                printManagerAdapter, builder.build());
    }

    /**
     * A positive timestamp means taken, a negative one missed, and 0 leaves both boxes clear.
     */
    private void setCheckStates(AccountsActivity.Reminder r_holder, ViewGroup viewReminder)
    {
        CheckBox cb_taken=((CheckBox) viewReminder.findViewById(R.id.checkBox));
        CheckBox cb_missed=((CheckBox) viewReminder.findViewById(R.id.checkBoxMissed));
        long ts = getTakingTimestamp(r_holder);
        // suppressChecks is true only while the boxes are set from stored state.
        suppressChecks =true;
        cb_taken.setChecked(ts>0);
        cb_missed.setChecked(ts<0);
        suppressChecks =false;
    }

    /**
     * The alarm is cancelled before the row is deleted. Only the first screen entry with the id is
     * removed.
     */
    final void deleteReminder(long reminderID, boolean smallDelete)
    {
        cancelAlarm(reminderID);
        deleteReminderRow(reminderID, smallDelete);
        stopAlarmSound();
        for(int i=0; i<screenReminders.size(); ++i)
        {
            AccountsActivity.Reminder rr= screenReminders.get(i);
            if(rr.id ==reminderID)
            {
                screenReminders.remove(i);
                break;
            }
        }
    }

    final void setMonthRangeText(long startOfMonth, long endOfMonth)
    {
        // The else binds to the inner if. Outside month view, a start of 0 or Long.MAX_VALUE shows
        // "N/A"; in month view the text is left as is.
        if(!inMonthView)
        if(startOfMonth != 0 && startOfMonth != Long.MAX_VALUE)

            ((TextView) findViewById(R.id.monthTextView)).setText(
                    DateFormatter.formatDate(activity, startOfMonth, true, false, false, false)
                    + " - "
                    + DateFormatter.formatDate(activity, endOfMonth, true, false, false, false));
        else
            ((TextView) findViewById(R.id.monthTextView)).setText("N/A");
    }

    private void cancelAlarm(long reminderID)
    {
        Intent intent = new Intent(getApplicationContext(), AccountsActivity.AlarmReceiver.class);
        intent.putExtra("drug", "");
        intent.putExtra("patient", 0);
        intent.putExtra("patient_id", 0);
        intent.putExtra("reminder_id", reminderID);

        // A PendingIntent is matched on component and request code, not extras, so the placeholder
        // extras do not affect which alarm is found. Id 5 gives request code 11; the int cast
        // keeps only the low 32 bits of larger values.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) (reminderID * 2 + 1), intent,
                addNavigationFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        pendingIntent.cancel();
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    final void showMonthTitle(DateTime d)
    {
        if(inMonthView)
            ((TextView) findViewById(R.id.monthTextView)).setText(d.I().c()+" "+d.u()+" ("+getString(R.string.click_to_change)+")");
        findViewById(R.id.monthTextView).setVisibility(View.VISIBLE);
    }

    private void deleteReminderRow(long reminderID, boolean showError)
    {
        int i = dbHelper.getWritableDatabase().delete("reminders", "id=" + reminderID, new String[0]);
        Log.i("Rou", "Deleted from reminders " + i + " rows. id=" + reminderID);
        // Zero rows deleted still reaches onRemindersDeleted with 0.
        if(i==0)
        {
            Log.i("Rou","Error writing to the database!");
            if(showError)
                showToast("Deleting the reminder failed!");
        }

        AccountsActivity.onRemindersDeleted(i);
    }
    /**
     * Redraws every 10 ms while the reminder is pending. It stops when it is no longer pending,
     * when dataChanged is set, when snooze is disabled, or when the activity is finishing.
     */
    final void startSnoozeCountdown(final AccountsActivity.Reminder r_holder, final boolean isTaken, final ViewGroup viewReminder, final AccountsActivity.Drug drug)
    {
        final Button snooze = ((Button) viewReminder.findViewById(R.id.snooze));
        if(!isPendingReminder(r_holder, drug))
        {
            snooze.setVisibility(View.GONE);
            renderReminderRow(r_holder, isTaken, viewReminder, drug, "");
            return;
        }
        prepareSnoozeButton(r_holder, snooze);

        // Redraws the row with a pulsing date color while the reminder is pending
        final Runnable c = new Runnable()
        {
            @Override
            public void run()
            {
                if(activity.isFinishing())
                    return;

                long ms = DateFormatter.currentMillis();
                renderReminderRow(r_holder, isTaken, viewReminder, drug, "#" + hexColorFromTime(ms));

                // Once no longer pending, the row is drawn once more with no override color.
                if (!isPendingReminder(r_holder, drug))
                {
                    renderReminderRow(r_holder, isTaken, viewReminder, drug, "");
                    return;
                }

                if (!dataChanged && snooze.isEnabled())
                {
                    handler.postDelayed(this, 10);
                }
            }
        };
        // Cleared before the first post so an earlier change does not stop this loop at once.
        dataChanged =false;
        handler.postDelayed(c, 10);
    }

    private void loadHtmlForPrint(String html)
    {
        // Printing starts only in onPageFinished; the field keeps the view referenced until then.
        WebView webView2 = new WebView(activity);
        webView2.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView2, String url)
            {
                return false;
            }

            @Override
            public void onPageFinished(WebView webView2, String url)
            {
                Log.i("Rou", "page finished loading " + url);
                printWebView(webView2);
                webView = webView2;
            }
        });
        webView2.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
        this.webView = webView2;
    }

    private void renderReminderRow(final AccountsActivity.Reminder reminder, final boolean isTaken, final ViewGroup rowView,
                                   final AccountsActivity.Drug drug, final String color)
    {
        String textColorHex;
        // Green for taken, dark red for priority, dark blue otherwise.
        if(isTaken)
            textColorHex = "#006A00";
        else if(reminder.priority >0)
            textColorHex = "#80000A";
        else
            textColorHex = "#00006A";

        boolean recent;
        String dateColor;
        // Red marks a due time that is past, within range and not taken.
        if (AccountsActivity.isTakenAt(reminder, reminder.time) || reminder.time < reminder.startTime || reminder.time > DateFormatter.now())
            dateColor = "black";
        else
            dateColor = "red";

        // A pulse color from the snooze loop overrides the date color.
        if (!TextUtils.isEmpty(color))
        {
            dateColor = color;
        }

        missedColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.light_red) & 0x00FFFFFF);
        tookColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.green) & 0x00FFFFFF);
        overdoseColor = "#" + Integer.toHexString(ContextCompat.getColor(activity, R.color.orange) & 0x00FFFFFF);

        String color2;
        String color3;
        String textColor;
        recent = ((CheckBox) rowView.findViewById(R.id.checkBox)).isChecked() || ((CheckBox)
                rowView.findViewById(R.id.checkBoxMissed)).isChecked();

        double amount=0;
        int maxHours=0;
        // The dose total is computed only when maxHours > 0. Overdose needs a positive maxDose and
        // a total at or above it.
        if(drug!= null)
            if(drug.maxHours>0)
            {
                maxHours=drug.maxHours;
                amount = numTakenWithinHours2(drug);
            }
        boolean overdose = drug!=null && amount>=drug.maxDose && drug.maxDose>0;

        // Checked, paused or inactive rows are drawn entirely in the default grey
        if (!recent && reminder.paused <= 0 && (drug == null || drug.active > 0))
        {
            textColor = "\"black\"";
            color2 = "\"blue\"";
            color3 = "#9932CC";
        }
        else
        {
            textColorHex = defaultColorHex;
            dateColor = textColorHex;
            textColor = dateColor;
            color2 = textColor;
            color3 = color2;
        }

        if (drug != null && !isTaken)
        {
            // Overwrites the reminder's stored name with the drug name for untaken rows.
            reminder.name = drug.name;
        }

        String reminderName;
        TextView accountNameView = (TextView) rowView.findViewById(R.id.account1);
        reminderName = reminder.name + ((TextUtils.isEmpty(reminder.detail) || isTaken) ? "" : (" " + reminder.detail));
        accountNameView.setText(reminderName);
        ((TextView) rowView.findViewById(R.id.account1)).setTextColor(Color.parseColor(textColorHex));
        ((TextView) rowView.findViewById(R.id.account1)).setTypeface(null, Typeface.BOLD);

        // Values sharing the same quotient by 10000000000 count as the same day, and only then is
        // the date part left out.
        boolean differentDay = (reminder.time / 10000000000L != DateFormatter.now() / 10000000000L);
        boolean differentDay2 = (reminder.actionTime / 10000000000L != DateFormatter.now() / 10000000000L);
        String taken=recent ? "<br><font color=" + (reminder.missed == 0 ? tookColor + ">Took: " : missedColor + ">Missed: ") + "</font>" +
                DateFormatter.formatTime(activity, reminder.actionTime, differentDay2, true, true) : "";
        String moodEmoji="";
        if(reminder.name.contains(getString(R.string.mood))  || reminder.measureType == 13)
        {
            String[] emotions = new String[]{"\uD83D\uDE2D", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE0A"};
            // Only values from 0.5 up to below 5.5 pick an icon. For example, 3.4 rounds to 3 and
            // selects index 2.
            if(reminder.measure1>=0.5&&reminder.measure1<5.5)
                moodEmoji = " \u2794 "+emotions[(int)(Math.round(reminder.measure1))-1];
        }

        String s2 = describeDrug(drug);
        String s3 = reminder.repeat > 0 ? describeReminder(drug, reminder) : "";
        String s =s2 + s3;
        // The comma goes in only when both parts are non-empty.
        if(!(TextUtils.isEmpty(s2)||TextUtils.isEmpty(s3)))
            s = s2 + ", " + s3;

        try
        {
            ((TextView) rowView.findViewById(R.id.account2)).setText(Html.fromHtml("<font color=" + dateColor + ">" + "<u>"+DateFormatter.formatTime(activity, reminder.time, differentDay, true, true) +
                    "</u>"+"</font>" + (reminder.repeat > 0 ? buildTakenHtml(reminder, recent) : taken) +
                    (amount>0?("<br><font color=" + (overdose?overdoseColor:(recent?defaultColorHex:"black")) + "><b>"+(overdose?"OVERDOSE WARNING! ":"")+"Taken " + amount + " unit(s) within the past "+maxHours+" hours.</b>" + "</font>"):"")+
                    "<font color=" + textColor + ">" + (TextUtils.isEmpty(s) ? "" : ("<br>" + s)) +
                    (reminder.units != 1 ? "<br><b><font color=" + textColor + ">Take " + String.format("%.2f", reminder.units) + " units</font></b>" : "")
                    + (drug != null && (drug.numberLeft >= 0) ?
                    "<br><b><font color=" + textColor + ">" + getString(R.string.number_left) + " " + String.format("%.2f", drug.numberLeft) + "</font></b>" : "") +
                    ((drug != null) && !drug.notes.isEmpty() ? "<hr><br><i><font color=" + color2 + ">" + getString(R.string.med_notes) + ": </font></i><font color=" + textColor + ">"
                            + drug.notes + "</font>" : "") +
                    (TextUtils.isEmpty(reminder.notes) ? "" : ("<hr><br><i><font color=" + color2 + ">" + getString(R.string.reminder_notes) + ": </font></i>"
                            + "<font color=" + textColor + ">" + reminder.notes + "</font>")) +
                    (!isTaken ? "" :
                    ("<hr><br><i><font color=" + color2 + ">" + getString(R.string.measurement) + ": </font></i><font color=" + textColor + ">" + (Math.abs(reminder.measure1) <= 0.001 && Math.abs(reminder.measure2) <= 0.001 ? "-" : (reminder.measure1+moodEmoji)) + (Math.abs(reminder.measure2) <= 0.001 ? "" : (" / " + reminder.measure2)) +
                    "</font>")) +
                    ((reminder.repeat == 0) && (reminder.paused > 0) ?
                    "<hr><br><i><font color=" + textColor + "><b>INACTIVE REMINDER!</b></font></i>" : "") +
                    ((drug != null) && (drug.active <= 0) ?
                    "<hr><br><i><font color=" + textColor + "><b>INACTIVE MEDICATION!</b></font></i>" : "") +
                    ((reminder.repeat > 0) && (reminder.paused > 0) ?
                    "<hr><br><i><font color=" + color3 + ">" + (reminder.paused > 0 ? "<b>" : ">>> ") + getString(reminder.paused > 0 ? R.string.paused : R.string.taking_indefinitely) + (reminder.paused > 0 ? "</b>" : " >>>") + "</font></i>" : "")
                    + "</font>"));
        }
        catch(Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }
        ((Button) rowView.findViewById(R.id.snooze)).setEnabled(!recent);
    }

    private void drawBodyMarker(ImageView imageView, double x0, double y0)
    {
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inDither= true;
        options.inScaled= false;
        options.inPreferredConfig= Bitmap.Config.ARGB_8888;
        options.inPurgeable=true;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.body,options);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.MAGENTA);
        // The decoded bitmap is immutable and a Canvas needs a mutable one, so drawing goes on a
        // copy.
        Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        float ratio = (1.0f * imageView.getWidth()) / (float) bitmap.getWidth();
        Canvas canvas = new Canvas(bitmapCopy);
        // Both coordinates at most 1 are read as fractions of the bitmap size, so 0.5 on a
        // 400-pixel width gives 200; otherwise they are bitmap pixels. The radius of 15 is in
        // bitmap pixels.
        if(x0<=1&&y0<=1) // fractional coordinates
        canvas.drawCircle((float) x0*bitmap.getWidth(),
                (float) y0*bitmap.getHeight(),15, paint);
        else  // pixel coordinates
            canvas.drawCircle((float) x0, (float) y0,15, paint);
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(bitmapCopy);
        Log.i("Rou", "width: " + imageView.getWidth());
        Log.i("Rou", "width: " + bitmap.getWidth());
        Log.i("Rou", "scale: " + ratio);
        // Integer division, so any view narrower than the bitmap logs 0.
        Log.i("Rou", "ratio: " + imageView.getWidth() / bitmapCopy.getWidth());
    }
}
