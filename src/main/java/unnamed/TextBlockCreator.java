/*
 * Rebuilds a TextBlockParcel from a Parcel in the SafeParcelable layout. Field ids 1 to 7 give the
 * text, bounding box, corner points, secondary text, two floats and the element list.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class TextBlockCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the position where this object's data ends; the loop reads fields until that
        // point.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList cornerPoints = null;
        ArrayList elements = null;
        Rect boundingBox = null;
        String text = null;
        String secondaryText = null;
        float primaryValue = 0.0f;
        float secondaryValue = 0.0f;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The char cast keeps the low 16 bits of each field header, which hold the field id;
            // the readers use the full header to find the field's size.
            switch ((char) header) {
                case 1:
                    text = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    boundingBox = (Rect) SafeParcelReader.createParcelable(parcel, header, Rect.CREATOR);
                    break;
                case 3:
                    cornerPoints = SafeParcelReader.createTypedList(parcel, header, Point.CREATOR);
                    break;
                case 4:
                    secondaryText = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    primaryValue = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 6:
                    secondaryValue = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 7:
                    elements = SafeParcelReader.createTypedList(parcel, header, TextElementParcel.CREATOR);
                    break;
                // Unknown ids are skipped by their size, so data carrying extra fields still
                // reads.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fields never seen keep their defaults, null or 0.0f; ensureAtEnd fails if reading did
        // not stop exactly at end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes the two floats first, not in field id order.
        return new TextBlockParcel(primaryValue, secondaryValue, boundingBox, text, secondaryText, cornerPoints, elements);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TextBlockParcel[size];
    }
}
