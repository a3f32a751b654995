/*
 * Maps a row of the body_parts table through ORMLite and passes it between Android components as a
 * Parcelable. Besides a stored name, each row holds resource names as strings for a display name,
 * two images and a color. The getters turn those strings into localized text or resource ids
 * through the GymjournalApplication singleton on every call. equals and hashCode use the generated
 * id and the stored name, while sorting uses the resolved display name. The Parcel constructor
 * reads fields in the same order writeToParcel writes them.
 */
package com.bellato.gymjournal.database.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellato.gymjournal.GymjournalApplication;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "body_parts")
public class BodyPart implements Parcelable, Comparable<BodyPart>{

    /**
     * Public column names let query code refer to these columns; changing a value changes which
     * column the annotated field maps to.
     */
    public final static String BODY_PART_ID_FIELD_NAME = "part_id";
    public final static String BODY_PART_NAME_FIELD_NAME = "name";

    /**
     * These columns hold resource names as text rather than numeric ids, and the getters below
     * resolve them at runtime.
     */
    public final static String BODY_PART_NAME_RES_ID_FIELD_NAME = "name_res_id";
    public final static String BODY_PART_MAIN_IMAGE_RES_ID_FIELD_NAME = "main_image_res_id";
    public final static String BODY_PART_AFFECTED_PART_IMAGE_RES_ID_FIELD_NAME = "affected_part_image_res_id";
    public final static String BODY_PART_COLOR_RES_ID_FIELD_NAME = "color_res_id";

    /**
     * The database assigns this id on insert, so an instance that was never saved or loaded keeps
     * 0.
     */
    @DatabaseField(columnName = BODY_PART_ID_FIELD_NAME, generatedId = true)
    private int mBodyPartId;

    @DatabaseField(columnName = BODY_PART_NAME_FIELD_NAME, canBeNull = false, unique = true)
    private String mPartName;

    @DatabaseField(columnName = BODY_PART_NAME_RES_ID_FIELD_NAME, canBeNull = false, unique = true)
    private String mNameResId;

    @DatabaseField(columnName = BODY_PART_MAIN_IMAGE_RES_ID_FIELD_NAME, canBeNull = false, unique = true)
    private String mMainImageResId;

    @DatabaseField(columnName = BODY_PART_AFFECTED_PART_IMAGE_RES_ID_FIELD_NAME, canBeNull = false, unique = true)
    private String mAffectedPartImageResId;

    @DatabaseField(columnName = BODY_PART_COLOR_RES_ID_FIELD_NAME, canBeNull = false)
    private String mColorResId;

    public BodyPart() {
        // need for ORMLite
    }

    @Override
    public int compareTo(BodyPart bodyPart) {
        // Sorting goes by the localized display name, not the stored name, so the order can change
        // with the device language; String.compareTo is case-sensitive.
        String partName = getName();
        String otherPartName = bodyPart.getName();
        int comparisonResult = partName.compareTo(otherPartName);

        return comparisonResult;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BodyPart bodyPart = (BodyPart) o;

        if (mBodyPartId != bodyPart.mBodyPartId) return false;
        return mPartName.equals(bodyPart.mPartName);

    }

    @Override
    public int hashCode() {
        int result = mBodyPartId;
        // Combines id and stored name with the usual 31 multiplier, so objects equal under equals
        // get equal hashes.
        result = 31 * result + mPartName.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Returns the stored name, not the localized one from getName.
        return mPartName;
    }

    public int getBodyPartId() {
        return mBodyPartId;
    }

    public String getName() {
        // Resolved on each call, so the result follows the current locale.
        return GymjournalApplication.getInstance().getStringValueByResName(mNameResId);
    }

    public int getMainImageResId() {
        return GymjournalApplication.getInstance().getDrawableIdByResName(mMainImageResId);
    }

    public int getAffectedPartImageResId() {
        return GymjournalApplication.getInstance().getDrawableIdByResName(mAffectedPartImageResId);
    }

    public int getColorResId() {
        return GymjournalApplication.getInstance().getColorIdByResName(mColorResId);
    }

    // Parcelable related part
    // =========================================

    public BodyPart(Parcel in) {
        mBodyPartId = in.readInt();
        mPartName = in.readString();
        mNameResId = in.readString();
        mMainImageResId = in.readString();
        mAffectedPartImageResId = in.readString();
        mColorResId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mBodyPartId);
        out.writeString(mPartName);
        out.writeString(mNameResId);
        out.writeString(mMainImageResId);
        out.writeString(mAffectedPartImageResId);
        out.writeString(mColorResId);
    }

    /**
     * Android uses this CREATOR to rebuild BodyPart objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BodyPart> CREATOR
            = new Parcelable.Creator<BodyPart>() {
        public BodyPart createFromParcel(Parcel in) {
            return new BodyPart(in);
        }

        public BodyPart[] newArray(int size) {
            return new BodyPart[size];
        }
    };
}
