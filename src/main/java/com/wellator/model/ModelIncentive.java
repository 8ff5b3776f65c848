/*
 * Models one point-earning entry of an app, with its type, title, date, points, status, seconds of
 * use and status text, converted to and from a Parcel and JSON. Its JSON form is also the element
 * format inside the incentive string that ModelApp writes to its Parcel.
 */
package com.wellator.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * com.wellator.model
 * App内容获得的积分
 */
public class ModelIncentive implements Parcelable {

    public int mType;
    public String mTitle;
    public String mDate; // 日期
    public int mPoint;
    public int mStatus;

    public int mUseSeconds = 0; // 使用时间(秒)
    public String mStatusMsg; // 状态显示消息

    /**
     * Reads the seven values in the order writeToParcel writes them.
     */
    public static final Creator<ModelIncentive> CREATOR = new Creator<ModelIncentive>() {
        @Override
        public ModelIncentive createFromParcel(Parcel source) {
            ModelIncentive incentive = new ModelIncentive();
            incentive.mType = source.readInt();
            incentive.mTitle = source.readString();

            incentive.mDate = source.readString();
            incentive.mPoint = source.readInt();
            incentive.mStatus = source.readInt();
            incentive.mUseSeconds = source.readInt();
            incentive.mStatusMsg = source.readString();

            return incentive;
        }

        @Override
        public ModelIncentive[] newArray(int size) {
            return new ModelIncentive[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pParcel, int pFlag) {
        pParcel.writeInt(this.mType);
        pParcel.writeString(this.mTitle);

        // A null date is written as an empty string, so after a Parcel trip it arrives as an empty
        // string rather than null.
        if (this.mDate != null) {
            pParcel.writeString(this.mDate);
        } else {
            pParcel.writeString("");
        }

        pParcel.writeInt(this.mPoint);
        pParcel.writeInt(this.mStatus);
        pParcel.writeInt(this.mUseSeconds);

        if (this.mStatusMsg != null) {
            pParcel.writeString(this.mStatusMsg);
        } else {
            pParcel.writeString("");
        }
    }

    /**
     * Json
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", mType);
            json.put("title", mTitle);

            if (this.mDate != null) {
                json.put("date", this.mDate);
            } else {
                json.put("date", "");
            }

            json.put("point", this.mPoint);
            json.put("status", this.mStatus);
            json.put("use_seconds", this.mUseSeconds);
            // Putting a null mStatusMsg removes the key in org.json, and fromJsonObject then reads
            // the absent key back as null.
            json.put("status_msg", this.mStatusMsg);
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Parses in four independent try blocks: the core fields stop at the first failure, while
     * date, use time and status text each fall back on their own, so JSON lacking them still
     * loads.
     */
    public static ModelIncentive fromJsonObject(JSONObject pJson) {
        ModelIncentive incentive = new ModelIncentive();
        try {
            incentive.mType = pJson.getInt("type");
            incentive.mTitle = pJson.getString("title");
            incentive.mPoint = pJson.getInt("point");
            incentive.mStatus = pJson.getInt("status");
        } catch (JSONException e) {
        }

        try {
            incentive.mDate = pJson.getString("date");
            // getString turns a JSON null into the text null, so that text is mapped back to a
            // Java null here.
            if (incentive.mDate.equals("null")) {
                incentive.mDate = null;
            }
        } catch (JSONException e) {
            incentive.mDate = null;
        }

        try {
            incentive.mUseSeconds = pJson.getInt("use_seconds");
        } catch (JSONException e) {
            // A missing or non-numeric use time counts as zero seconds.
            incentive.mUseSeconds = 0;
        }

        try {
            incentive.mStatusMsg = pJson.getString("status_msg");
            if (incentive.mStatusMsg.equals("null")) {
                incentive.mStatusMsg = null;
            }
        } catch (JSONException e) {
            incentive.mStatusMsg = null;
        }

        return incentive;
    }

}
