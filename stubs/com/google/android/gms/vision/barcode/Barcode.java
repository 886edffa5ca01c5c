// Stand-in for Google Vision's Barcode (play-services-vision), which no registry serves.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;

    public Barcode() {
    }

    public Rect getBoundingBox() {
        Rect box = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        for (Point p : cornerPoints) {
            box.union(p.x, p.y);
        }
        return box;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these three fields are written to and read from the Parcel here, unlike the
        // library's Barcode, which also carries format and valueFormat.
        dest.writeString(rawValue);
        dest.writeString(displayValue);
        dest.writeTypedArray(cornerPoints, flags);
    }

    public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            Barcode barcode = new Barcode();
            barcode.rawValue = in.readString();
            barcode.displayValue = in.readString();
            barcode.cornerPoints = in.createTypedArray(Point.CREATOR);
            return barcode;
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
