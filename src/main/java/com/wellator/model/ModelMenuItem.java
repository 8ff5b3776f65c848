/*
 * Describes one menu entry with its title, icon, navigation target and position, converted to and
 * from a Parcel and JSON. In both forms the navigation target is stored as its JSON text rather
 * than as a nested object, and a null target becomes an empty string.
 */
package com.wellator.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * com.wellator.model
 * 菜单项目
 */
public class ModelMenuItem implements Parcelable {

    public String mTitle; // 标题
    public String mIcon; // 图标
    public ModelNav mNav; // 导航
    public int mPos; // 位置

    public static final Creator<ModelMenuItem> CREATOR = new Creator<ModelMenuItem>() {
        @Override
        public ModelMenuItem createFromParcel(Parcel source) {
            ModelMenuItem menuItem = new ModelMenuItem();
            menuItem.mTitle = source.readString();
            menuItem.mIcon = source.readString();
            // A parse failure of the navigation text is caught on its own, so mPos is still read
            // and the Parcel stays aligned.
            try {
                menuItem.mNav = ModelNav.fromJsonObject(new JSONObject(source.readString()));
            } catch (JSONException e) {
            }

            menuItem.mPos = source.readInt();
            return menuItem;
        }

        @Override
        public ModelMenuItem[] newArray(int size) {
            return new ModelMenuItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pParcel, int pFlag) {
        pParcel.writeString(mTitle);
        pParcel.writeString(mIcon);
        // A null mNav travels as "", which createFromParcel reads back as null.
        pParcel.writeString(mNav == null ? "" : mNav.toJsonObject().toString());
        pParcel.writeInt(mPos);
    }

    /**
     * Json
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("title", this.mTitle);
            json.put("icon", this.mIcon);
            // Nav goes in as a string of JSON, so fromJsonObject must parse it a second time with
            // new JSONObject.
            json.put("nav", this.mNav == null ? "" : this.mNav.toJsonObject().toString());
            json.put("pos", this.mPos);
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Returns an object even when keys are missing; fields after the first failing key keep null
     * or 0.
     */
    public static ModelMenuItem fromJsonObject(JSONObject pJson) {
        ModelMenuItem menuItem = new ModelMenuItem();
        try {
            menuItem.mTitle = pJson.getString("title");
            menuItem.mIcon = pJson.getString("icon");
            menuItem.mNav = ModelNav.fromJsonObject(new JSONObject(pJson.getString("nav")));
            menuItem.mPos = pJson.getInt("pos");
        } catch (JSONException e) {
        }

        return menuItem;
    }
}
