/*
 * Describes one listed app, its identity, store text, package details, screenshots and
 * earned-point entries, and converts it to and from a Parcel and JSON. The image and incentive
 * lists are not written to the Parcel element by element; each becomes a JSON array string through
 * ModelImage and ModelIncentive and is rebuilt from that string on the way in. Both formats carry
 * every field, so a new field must be added to all four conversion methods with matching order and
 * key names.
 */
package com.wellator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * com.wellator.model
 * App内容模块
 */
public class ModelApp implements Parcelable {
    public int mID; // 标识
    public String mName; // 名称
    public int mPos; // 位置,排序

    public String mURLIcon; // Icon的URL
    public ArrayList<ModelImage> mURLImages; // Image的URL
    public int mType; // 类型
    public int mPoint; // 积分
    public String mPackage; // 包名
    public String mVs; // 版本
    public String mVsName; // 版本名称
    public String mShortDesc; // 短描述
    public String mDesc; // 详细描述
    public String mURLPack; // Pack的URL
    public int mSize; // 大小

    public ArrayList<ModelIncentive> mIncentive; // 获得的积分数组
    public String mTips; // 小贴士内容
    public boolean mPullEnable; // 下拉是否可用

    /**
     * Reads values in the same order writeToParcel writes them, including the two list strings in
     * their slots, so both methods must change together.
     */
    public static final Creator<ModelApp> CREATOR = new Creator<ModelApp>() {
        @Override
        public ModelApp createFromParcel(Parcel source) {
            ModelApp app = new ModelApp();
            app.mID = source.readInt();
            app.mName = source.readString();
            app.mPos = source.readInt();

            app.mURLIcon = source.readString();
            try {
                // The list is assigned only after every element parses, so any failure leaves the
                // field null rather than half filled.
                JSONArray imagesArrJson = new JSONArray(source.readString());
                ArrayList<ModelImage> imagesArr = new ArrayList<ModelImage>();
                for (int i = 0; i < imagesArrJson.length(); i++) {
                    ModelImage image = ModelImage.fromJsonObject(imagesArrJson.getJSONObject(i));
                    imagesArr.add(image);
                }
                app.mURLImages = imagesArr;
            } catch (JSONException e) {
            }
            // Reading continues after a list failure because the bad string was consumed as one
            // value, keeping later fields aligned.
            app.mType = source.readInt();
            app.mPoint = source.readInt();
            app.mPackage = source.readString();
            app.mVs = source.readString();
            app.mVsName = source.readString();
            app.mShortDesc = source.readString();
            app.mDesc = source.readString();
            app.mURLPack = source.readString();
            app.mSize = source.readInt();

            try {
                // Same all-or-nothing rebuild as the image list.
                JSONArray incentiveArrJson = new JSONArray(source.readString());
                ArrayList<ModelIncentive> incentiveArr = new ArrayList<ModelIncentive>();
                for (int i = 0; i < incentiveArrJson.length(); i++) {
                    ModelIncentive incentive = ModelIncentive.fromJsonObject(incentiveArrJson.getJSONObject(i));
                    incentiveArr.add(incentive);
                }
                app.mIncentive = incentiveArr;
            } catch (JSONException e) {
            }
            app.mTips = source.readString();
            // The flag travels as an int: 1 means true, any other value false.
            if (source.readInt() == 1) {
                app.mPullEnable = true;
            } else {
                app.mPullEnable = false;
            }

            return app;
        }

        @Override
        public ModelApp[] newArray(int size) {
            return new ModelApp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pParcel, int pFlag) {
        // Parcel values carry no names, so position alone identifies each one and this order is
        // fixed by createFromParcel.
        pParcel.writeInt(mID);
        pParcel.writeString(mName);
        pParcel.writeInt(mPos);
        pParcel.writeString(mURLIcon);
        // The list goes out as one JSON array string built from each element's own JSON form.
        if (mURLImages != null) {
            JSONArray imagesJson = new JSONArray();
            for (ModelImage image : mURLImages) {
                imagesJson.put(image.toJsonObject());
            }
            pParcel.writeString(imagesJson.toString());
        } else {
            // 占位，读取时解析失败则保持为null
            pParcel.writeString("");
        }
        pParcel.writeInt(mType);
        pParcel.writeInt(mPoint);
        pParcel.writeString(mPackage);
        pParcel.writeString(mVs);
        pParcel.writeString(mVsName);
        pParcel.writeString(mShortDesc);
        pParcel.writeString(mDesc);
        pParcel.writeString(mURLPack);
        pParcel.writeInt(mSize);
        if (mIncentive != null) {
            JSONArray incentiveJson = new JSONArray();
            for (ModelIncentive incentive : mIncentive) {
                incentiveJson.put(incentive.toJsonObject());
            }
            pParcel.writeString(incentiveJson.toString());
        } else {
            // 占位，读取时解析失败则保持为null
            pParcel.writeString("");
        }
        pParcel.writeString(mTips);
        if (mPullEnable) {
            pParcel.writeInt(1);
        } else {
            pParcel.writeInt(0);
        }
    }

    /**
     * Json
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", this.mID);
            json.put("name", this.mName);
            json.put("pos", this.mPos);

            json.put("icon", this.mURLIcon);

            // A null list is written as an empty array, so a JSON round trip turns null into an
            // empty list.
            JSONArray imagesArrJson = new JSONArray();
            if (mURLImages != null) {
                for (ModelImage image : mURLImages) {
                    imagesArrJson.put(image.toJsonObject());
                }
            }
            // An array, not a string, is put here, matching the getJSONArray calls in
            // fromJsonObject.
            json.put("images", imagesArrJson);
            json.put("type", this.mType);
            json.put("point", this.mPoint);
            json.put("package", this.mPackage);
            json.put("vs", this.mVs);
            json.put("vs_name", this.mVsName);
            json.put("short_desc", this.mShortDesc);
            json.put("desc", this.mDesc);
            json.put("pack", this.mURLPack);
            json.put("size", this.mSize);

            JSONArray incentiveArrJson = new JSONArray();
            if (mIncentive != null) {
                for (ModelIncentive incentive : mIncentive) {
                    incentiveArrJson.put(incentive.toJsonObject());
                }
            }
            json.put("incentive", incentiveArrJson);
            json.put("tips", mTips);
            json.put("pull_enable", mPullEnable);
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Never returns null, since the object is created before anything can throw; a missing or
     * mistyped key stops parsing there and leaves later fields at null, 0 or false.
     */
    public static ModelApp fromJsonObject(JSONObject pJson) {
        ModelApp app = null;
        try {
            app = new ModelApp();
            app.mID = pJson.getInt("id");
            app.mName = pJson.getString("name");
            app.mPos = pJson.getInt("pos");

            app.mURLIcon = pJson.getString("icon");
            // getJSONArray requires the key; an absent images array stops parsing before type,
            // point and the rest are read.
            JSONArray imagesArrJson = pJson.getJSONArray("images");
            ArrayList<ModelImage> imagesArr = new ArrayList<ModelImage>();
            for (int i = 0; i < imagesArrJson.length(); i++) {
                imagesArr.add(ModelImage.fromJsonObject(imagesArrJson.getJSONObject(i)));
            }
            app.mURLImages = imagesArr;
            app.mType = pJson.getInt("type");
            app.mPoint = pJson.getInt("point");
            app.mPackage = pJson.getString("package");
            app.mVs = pJson.getString("vs");
            app.mVsName = pJson.getString("vs_name");
            app.mShortDesc = pJson.getString("short_desc");
            app.mDesc = pJson.getString("desc");
            app.mURLPack = pJson.getString("pack");
            app.mSize = pJson.getInt("size");

            // Entries are parsed by ModelIncentive.fromJsonObject, which catches its own errors,
            // so this loop stops only on an element that is not a JSON object.
            JSONArray incentiveArrJson = pJson.getJSONArray("incentive");
            ArrayList<ModelIncentive> incentiveArr = new ArrayList<ModelIncentive>();
            for (int i = 0; i < incentiveArrJson.length(); i++) {
                ModelIncentive incentive = ModelIncentive.fromJsonObject(incentiveArrJson.getJSONObject(i));
                incentiveArr.add(incentive);
            }
            app.mIncentive = incentiveArr;
            app.mTips = pJson.getString("tips");
            // getBoolean fails on a value that cannot be read as a boolean, leaving mPullEnable
            // false.
            app.mPullEnable = pJson.getBoolean("pull_enable");
        } catch (JSONException e) {
        }
        return app;
    }
}
