/*
 * Describes one task entry: title, icon, operate text, short description, points, position, and a
 * ModelNav giving its target. It converts to and from JSON and to and from a Parcel, and it embeds
 * the nav as JSON text in both. mInited records whether the scalar fields were filled. equals
 * compares tasks only by their nav targets.
 */
package com.wellator.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.wellator.tools.Const;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelTask implements Parcelable{
	public String mTitle;
	public String mURLIcon;
	public String mOperate;
	public String mShortDesc;
	public int mPoint;
	public int mPos;
	public ModelNav mNav;
	
	/**
	 * Starts false. fromJsonObject sets it only when all six scalar keys parse, and
	 * createFromParcel always sets it.
	 */
	public boolean mInited = false;
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match createFromParcel: title, icon, operate, short description, point, pos,
	 * nav. A null nav is written as "", which the reader turns back into null.
	 */
	@Override
	public void writeToParcel(Parcel pParcel, int pFlag) {
		pParcel.writeString(mTitle);
		pParcel.writeString(mURLIcon);
		if(mOperate != null && !mOperate.equals("")){
			pParcel.writeString(mOperate);
		}else{
			pParcel.writeString("");
		}
		if(mShortDesc != null && !mShortDesc.equals("")){
			pParcel.writeString(mShortDesc);
		}else{
			pParcel.writeString("");
		}
		pParcel.writeInt(mPoint);
		pParcel.writeInt(mPos);
		if(mNav == null){
			pParcel.writeString("");
		}else{
			pParcel.writeString(mNav.toJsonObject().toString());
		}
	}
	
	public JSONObject toJsonObject(){
		JSONObject localJSONObject = new JSONObject();
		try {
			localJSONObject.put("title", mTitle);
			localJSONObject.put("icon", mURLIcon);
			if(mOperate != null && !mOperate.equals("")){
				localJSONObject.put("operate", mOperate);
			}else{
				localJSONObject.put("operate", "");
			}
			if(mShortDesc != null && !mShortDesc.equals("")){
				localJSONObject.put("short_desc", mShortDesc);
			}else{
				localJSONObject.put("short_desc", "");
			}
			localJSONObject.put("point", mPoint);
			localJSONObject.put("pos", mPos);
			// An absent nav is stored as an empty string, not as null. getJSONObject in
			// fromJsonObject then throws on that string, and the nav comes back as null.
			if(mNav != null){
				localJSONObject.put("nav", mNav.toJsonObject());
			}else{
				localJSONObject.put("nav", "");
			}
		} catch (JSONException e) {
		}
		return localJSONObject;
	}
	
	/**
	 * The scalar keys and the nav are parsed in separate tries, so a task still gets its nav when
	 * a scalar key is missing. mInited is assigned after the last scalar read, so it stays false
	 * if any of those reads fails.
	 */
	public static ModelTask fromJsonObject(JSONObject pJson){
		ModelTask localTask = new ModelTask();
		try {
			localTask.mTitle = pJson.getString("title");
			localTask.mURLIcon = pJson.getString("icon");
			localTask.mOperate = pJson.getString("operate");
			localTask.mShortDesc = pJson.getString("short_desc");
			localTask.mPoint = pJson.getInt("point");
			localTask.mPos = pJson.getInt("pos");
			localTask.mInited = true;
		} catch (JSONException e) {
		}
		try {
			localTask.mNav = ModelNav.fromJsonObject(pJson.getJSONObject("nav"));
		} catch (JSONException e) {
			localTask.mNav = null;
		}
		return localTask;
	}
	
	/**
	 * Equality depends only on the nav, and the types must match first. App tasks with both apps
	 * present compare app IDs. SNS tasks with both entries present compare SNS IDs. Module-action
	 * tasks compare module, action and params. Web-view tasks compare URLs. Types outside these
	 * branches count as equal once the types match. Both mNav fields are read directly, so each
	 * task must hold a nav.
	 */
	@Override
	public boolean equals(Object pOther){
		ModelTask otherTask = (ModelTask) pOther;
		boolean isEqual = false;
		if(otherTask != null && mNav.mType == otherTask.mNav.mType){
			if(mNav.mType == Const.NAV_TYPE_APP && otherTask.mNav.mApp != null && mNav.mApp != null){
				if(mNav.mApp.mID == otherTask.mNav.mApp.mID){
					isEqual = true;
				}
			}else if(mNav.mType == Const.NAV_TYPE_SNS && otherTask.mNav.mSNS != null && mNav.mSNS != null){
				if(mNav.mSNS.mID == otherTask.mNav.mSNS.mID){
					isEqual = true;
				}
			}else if(mNav.mType == Const.NAV_TYPE_MODULE_ACTION){
				if(otherTask.mNav.mModule.equals(mNav.mModule) && otherTask.mNav.mAction.equals(mNav.mAction) && otherTask.mNav.mParams.equals(mNav.mParams)){
					isEqual = true;
				}
			}else if(mNav.mType == Const.NAV_TYPE_VIEW_WEB){
				isEqual = mNav.mURL.equals(otherTask.mNav.mURL);
			}else{
				isEqual = true;
			}
		}
		return isEqual;
	}
	
	public static final Parcelable.Creator<ModelTask> CREATOR = new Parcelable.Creator<ModelTask>(){
		@Override
		public ModelTask createFromParcel(Parcel source) {
			ModelTask localTask = new ModelTask();
			localTask.mTitle = source.readString();
			localTask.mURLIcon = source.readString();
			localTask.mOperate = source.readString();
			localTask.mShortDesc = source.readString();
			localTask.mPoint = source.readInt();
			localTask.mPos = source.readInt();
			localTask.mInited = true;
			try {
				localTask.mNav = ModelNav.fromJsonObject(new JSONObject(source.readString()));
			} catch (JSONException e) {
				localTask.mNav = null;
			}
			return localTask;
		}

		@Override
		public ModelTask[] newArray(int size) {
			return new ModelTask[size];
		}
	};
}
