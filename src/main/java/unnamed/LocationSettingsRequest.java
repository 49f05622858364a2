/*
 * Parcelable holding a list of LocationRequest, two flags and an extra. writeToParcel writes them
 * in the SafeParcelable layout, and CREATOR reads them back.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest extends SafeParcelableBase {
    public static final Parcelable.Creator<LocationSettingsRequest> CREATOR = new LocationSettingsRequestCreator();
    public final List<LocationRequest> requests;
    public final boolean firstSetting;
    public final boolean secondSetting;
    public final LocationSettingsExtra extra;

    public LocationSettingsRequest(ArrayList requests, boolean firstSetting, boolean secondSetting, LocationSettingsExtra extra) {
        this.requests = requests;
        this.firstSetting = firstSetting;
        this.secondSetting = secondSetting;
        this.extra = extra;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The returned position lets finishObjectHeader go back and fill in the total length once
        // all fields are written.
        int headerPosition = ParcelWriter.beginObjectHeader(parcel, 20293);
        ParcelWriter.writeTypedList(parcel, Collections.unmodifiableList(this.requests), 1);
        // Each flag gets a field header, id 2 or 3 with a size of 4 bytes, then the boolean as int
        // 1 or 0. Ids run 1, 2, 3, 5, so no field 4 is written.
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.firstSetting ? 1 : 0);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.secondSetting ? 1 : 0);
        ParcelWriter.writeParcelable(parcel, 5, this.extra, flags);
        ParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
