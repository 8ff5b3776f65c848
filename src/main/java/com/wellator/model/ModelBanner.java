/*
 * Represents one banner with its navigation target, title, image link, image size and position,
 * converted to and from a Parcel and JSON. The navigation object travels in the Parcel as its JSON
 * text and is rebuilt with ModelNav.fromJsonObject.
 */
package com.wellator.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * com.wellator.model
 * 横幅
 */
public class ModelBanner implements Parcelable {

    public ModelNav mNav; // 导航
    public String mTitle; // 标题
    public int mImageWidth; // 图片宽度
    public int mImageHeight; // 图片高度
    public String mImage; // 图片链接地址
    public int mPos; // 位置

    /**
     * All reads sit in one try block, so if the navigation text fails to parse, the remaining
     * values are not read and the banner keeps its defaults.
     */
    public static final Creator<ModelBanner> CREATOR = new Creator<ModelBanner>() {
        @Override
        public ModelBanner createFromParcel(Parcel source) {
            ModelBanner banner = new ModelBanner();
            try {
                banner.mNav = ModelNav.fromJsonObject(new JSONObject(source.readString()));
                banner.mTitle = source.readString();
                banner.mImageWidth = source.readInt();
                banner.mImageHeight = source.readInt();
                banner.mImage = source.readString();
                banner.mPos = source.readInt();
            } catch (JSONException e) {
            }

            return banner;
        }

        @Override
        public ModelBanner[] newArray(int size) {
            return new ModelBanner[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pParcel, int pFlag) {
        // The navigation target is written first as JSON text, ahead of the plain fields, matching
        // the reader's order.
        pParcel.writeString(mNav.toJsonObject().toString());
        pParcel.writeString(mTitle);
        pParcel.writeInt(mImageWidth);
        pParcel.writeInt(mImageHeight);
        pParcel.writeString(mImage);
        pParcel.writeInt(mPos);
    }

    /**
     * Json
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // Nav is nested as a JSON object here, unlike the Parcel form, which carries its
            // string.
            json.put("nav", this.mNav.toJsonObject());
            json.put("title", this.mTitle);
            json.put("image_width", this.mImageWidth);
            json.put("image_height", this.mImageHeight);
            json.put("image", this.mImage);
            json.put("pos", this.mPos);
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * A missing or mistyped key stops parsing; later fields keep null or 0 and a banner is still
     * returned.
     */
    public static ModelBanner fromJsonObject(JSONObject pJson) {
        ModelBanner banner = new ModelBanner();
        try {
            banner.mNav = ModelNav.fromJsonObject(pJson.getJSONObject("nav"));
            banner.mTitle = pJson.getString("title");
            banner.mImageWidth = pJson.getInt("image_width");
            banner.mImageHeight = pJson.getInt("image_height");
            banner.mImage = pJson.getString("image");
            banner.mPos = pJson.getInt("pos");
        } catch (JSONException e) {
        }
        return banner;
    }
}
