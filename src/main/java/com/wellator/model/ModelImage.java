/*
 * Carries one image link with its pixel width and height, converted to and from a Parcel and JSON;
 * ModelApp uses the JSON form to pack its screenshot list into a single string.
 */
package com.wellator.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * com.wellator.model
 * 图片内容模块
 */
public class ModelImage implements Parcelable {
    public String mImage; // 图片链接地址
    public int mImageWidth; // 图片宽度
    public int mImageHeight; // 图片高度

    /**
     * Reads the link, width and height in the same order writeToParcel writes them.
     */
    public static final Creator<ModelImage> CREATOR = new Creator<ModelImage>() {
        @Override
        public ModelImage createFromParcel(Parcel source) {
            ModelImage model = new ModelImage();
            model.mImage = source.readString();
            model.mImageWidth = source.readInt();
            model.mImageHeight = source.readInt();

            return model;
        }

        @Override
        public ModelImage[] newArray(int size) {
            return new ModelImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pParcel, int pFlag) {
        pParcel.writeString(mImage);
        pParcel.writeInt(mImageWidth);
        pParcel.writeInt(mImageHeight);
    }

    /**
     * Json
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // Key names must match those read back in fromJsonObject.
            json.put("image", this.mImage);
            json.put("image_width", this.mImageWidth);
            json.put("image_height", this.mImageHeight);
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Always returns an object; a missing or mistyped key leaves that field and the ones after it
     * at null or 0.
     */
    public static ModelImage fromJsonObject(JSONObject pJson) {
        ModelImage model = new ModelImage();
        try {
            model.mImage = pJson.getString("image");
            model.mImageWidth = pJson.getInt("image_width");
            model.mImageHeight = pJson.getInt("image_height");
        } catch (JSONException e) {
        }
        return model;
    }

}
