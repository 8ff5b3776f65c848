/*
 * Holds one navigation target: an int type plus the fields that type uses, such as an app, an SNS
 * entry, a URL, a weal ID, or a module, action and params triple. It moves either as a Parcel or
 * as JSON. Nested app and SNS objects travel as JSON text inside the Parcel, so both paths reuse
 * their toJsonObject and fromJsonObject methods. Null strings go into the Parcel as empty strings,
 * so a null mURL comes back as "".
 */
package com.wellator.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

//跳转消息实体类
public class ModelNav implements Parcelable{
	public int mType;
	public ModelApp mApp;
	public String mURL;
	
	public int mWealID;
	public String mModule;
	public String mAction;
	public String mParams;
	public ModelSNS mSNS;
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match createFromParcel exactly: type, app, URL, weal ID, module,
	 * action, params, SNS. An absent app or SNS is still written, as "", so its slot exists and
	 * later reads stay aligned.
	 */
	@Override
	public void writeToParcel(Parcel pParcel, int pFlag) {
		pParcel.writeInt(mType);
		if(mApp != null){
			pParcel.writeString(mApp.toJsonObject().toString());
		}else{
			pParcel.writeString("");
		}
		if(mURL != null){
			pParcel.writeString(mURL);
		}else{
			pParcel.writeString("");
		}
		pParcel.writeInt(mWealID);
		if(mModule != null){
			pParcel.writeString(mModule);
		}else{
			pParcel.writeString("");
		}
		if(mAction != null){
			pParcel.writeString(mAction);
		}else{
			pParcel.writeString("");
		}
		if(mParams != null){
			pParcel.writeString(mParams);
		}else{
			pParcel.writeString("");
		}
		if(mSNS != null){
			pParcel.writeString(mSNS.toJsonObject().toString());
		}else{
			pParcel.writeString("");
		}
	}
	
	public JSONObject toJsonObject(){
		JSONObject localJSONObject = new JSONObject();
		try {
			localJSONObject.put("type", mType);
			// org.json's put removes the key when the value is null, so an absent app or SNS
			// leaves no key, and fromJsonObject reads it back as null.
			if(mApp != null){
				localJSONObject.put("app", mApp.toJsonObject());
			}else{
				localJSONObject.put("app", null);
			}
			if(mSNS != null){
				localJSONObject.put("sns", mSNS.toJsonObject());
			}else{
				localJSONObject.put("sns", null);
			}
			localJSONObject.put("url", mURL);
			localJSONObject.put("weal_id", mWealID);
			localJSONObject.put("module", mModule);
			localJSONObject.put("action", mAction);
			localJSONObject.put("params", mParams);
		} catch (JSONException e) {
		}
		return localJSONObject;
	}
	
	/**
	 * Each key is read in its own try, so a missing key affects only its own field. Type stays 0,
	 * url, app and sns become null, weal_id becomes 0, and module, action and params become "".
	 */
	public static ModelNav fromJsonObject(JSONObject pJson){
		ModelNav nav = new ModelNav();
		try {
			nav.mType = pJson.getInt("type");
		} catch (JSONException e) {
		}
		try {
			nav.mURL = pJson.getString("url");
		} catch (JSONException e) {
			nav.mURL = null;
		}
		try {
			nav.mApp = ModelApp.fromJsonObject(pJson.getJSONObject("app"));
		} catch (JSONException e) {
			nav.mApp = null;
		}
		try {
			nav.mSNS = ModelSNS.fromJsonObject(pJson.getJSONObject("sns"));
		} catch (JSONException e) {
			nav.mSNS = null;
		}
		try {
			nav.mWealID = pJson.getInt("weal_id");
		} catch (JSONException e) {
			nav.mWealID = 0;
		}
		try {
			nav.mModule = pJson.getString("module");
		} catch (JSONException e) {
			nav.mModule = "";
		}
		try {
			nav.mAction = pJson.getString("action");
		} catch (JSONException e) {
			nav.mAction = "";
		}
		try {
			nav.mParams = pJson.getString("params");
		} catch (JSONException e) {
			nav.mParams = "";
		}
		return nav;
	}
	
	public static final Parcelable.Creator<ModelNav> CREATOR = new Parcelable.Creator<ModelNav>(){
		@Override
		public ModelNav createFromParcel(Parcel source) {
			ModelNav nav = new ModelNav();
			nav.mType = source.readInt();
			try {
				// The writer's "" for an absent app makes new JSONObject throw, which turns it
				// back into null. The string is consumed either way, so the reads that follow stay
				// aligned.
				nav.mApp = ModelApp.fromJsonObject(new JSONObject(source.readString()));
			} catch (JSONException e) {
				nav.mApp = null;
			}
			nav.mURL = source.readString();
			nav.mWealID = source.readInt();
			nav.mModule = source.readString();
			nav.mAction = source.readString();
			nav.mParams = source.readString();
			try {
				nav.mSNS = ModelSNS.fromJsonObject(new JSONObject(source.readString()));
			} catch (JSONException e) {
				nav.mSNS = null;
			}
			return nav;
		}

		@Override
		public ModelNav[] newArray(int size) {
			return new ModelNav[size];
		}
	};
}
