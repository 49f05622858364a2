package cyralix.medlist;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

public class CustomSearchableSpinner extends SearchableSpinner implements Parcelable {

	public static boolean touchBusy = false;

    public static final Creator<CustomSearchableSpinner> CREATOR = new Creator<CustomSearchableSpinner>() {
        @Override
        public CustomSearchableSpinner createFromParcel(Parcel in) { 
        	return null;
        }

        @Override
        public CustomSearchableSpinner[] newArray(int size) {
        	return new CustomSearchableSpinner[size];
        }
    };

    public CustomSearchableSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    /**
     * touchBusy is static and shared by all instances. Only ACTION_UP reaches the superclass, and
     * only while not busy; every other event is consumed here. Each call clears the flag 500 ms
     * later on the current thread's looper; a superclass failure clears it at once.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
	    boolean handled = true;
	    if(event.getAction() == MotionEvent.ACTION_UP){
	    	if (touchBusy == false) {
	    		touchBusy = true;
              	try {
           			handled = super.onTouch(v, event);
           		} catch (Throwable e) {
           			Log.e("Rou", e.toString(), e);
	    			touchBusy = false;
               	}
	    	}
	    }
		
		// Release the touch guard after a short delay
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				touchBusy = false;
		    }
		}, 500);
	
	    return handled;
    }
}
