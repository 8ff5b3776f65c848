/*
 * Describes one SNS entry: id, name, position, icon, an image list, points, short and long
 * descriptions, tips, a pull flag and a status. It converts to and from JSON and to and from a
 * Parcel. In the Parcel, the image list is stored as a JSON array string built from each
 * ModelImage's toJsonObject and rebuilt with ModelImage.fromJsonObject. ModelNav embeds this class
 * as JSON text in its own Parcel.
 */
package com.wellator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelSNS implements Parcelable{
	public int mID;
	public String mName;
	public int mPos;
	public String mURLIcon;
	public ArrayList<ModelImage> mURLImages;
	public int mPoint;
	public String mShortDesc;
	public String mDesc;
	public String mTips;
	public boolean mPullEnable;
	public int mStatus;
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here is the contract with createFromParcel. A null image list is written as
	 * "" rather than as an empty array. The boolean is written as 1 or 0, and only 1 reads back as
	 * true.
	 */
	@Override
	public void writeToParcel(Parcel pParcel, int pFlag) {
		pParcel.writeInt(mID);
		pParcel.writeString(mName);
		pParcel.writeInt(mPos);
		pParcel.writeString(mURLIcon);
		if(mURLImages != null){
			JSONArray localJSONArray = new JSONArray();
			for(ModelImage localImage: mURLImages){
				localJSONArray.put(localImage.toJsonObject());
			}
			pParcel.writeString(localJSONArray.toString());
		}else{
			pParcel.writeString("");
		}
		pParcel.writeInt(mPoint);
		pParcel.writeString(mShortDesc);
		pParcel.writeString(mDesc);
		pParcel.writeString(mTips);
		pParcel.writeInt(mPullEnable ? 1 : 0);
		pParcel.writeInt(mStatus);
	}
	
	public JSONObject toJsonObject(){
		JSONObject localJSONObject = new JSONObject();
		try {
			localJSONObject.put("id", mID);
			localJSONObject.put("name", mName);
			localJSONObject.put("pos", mPos);
			localJSONObject.put("icon", mURLIcon);
			// The images key is always written, as an empty array when the list is null. As a
			// result, a JSON round trip turns a null list into an empty one.
			JSONArray localJSONArray = new JSONArray();
			if(mURLImages != null){
				for(ModelImage localImage: mURLImages){
					localJSONArray.put(localImage.toJsonObject());
				}
			}
			localJSONObject.put("images", localJSONArray);
			localJSONObject.put("point", mPoint);
			localJSONObject.put("short_desc", mShortDesc);
			localJSONObject.put("desc", mDesc);
			localJSONObject.put("tips", mTips);
			localJSONObject.put("pull_enable", mPullEnable);
			localJSONObject.put("status", mStatus);
		} catch (JSONException e) {
		}
		return localJSONObject;
	}
	
	/**
	 * All keys share one try and are read in order, so the first missing or mistyped key leaves
	 * that field and every later one at its default. The object is created before any read, so the
	 * result is never null. For example, JSON with id 5 and no name gives mID 5, with every other
	 * field left at its default.
	 */
	public static ModelSNS fromJsonObject(JSONObject pJson){
		ModelSNS localSNS = null;
		try {
			localSNS = new ModelSNS();
			localSNS.mID = pJson.getInt("id");
			localSNS.mName = pJson.getString("name");
			localSNS.mPos = pJson.getInt("pos");
			localSNS.mURLIcon = pJson.getString("icon");
			JSONArray localJSONArray = pJson.getJSONArray("images");
			ArrayList<ModelImage> localImagesArr = new ArrayList<ModelImage>();
			for(int i = 0; i < localJSONArray.length(); i++){
				localImagesArr.add(ModelImage.fromJsonObject(localJSONArray.getJSONObject(i)));
			}
			localSNS.mURLImages = localImagesArr;
			localSNS.mPoint = pJson.getInt("point");
			localSNS.mShortDesc = pJson.getString("short_desc");
			localSNS.mDesc = pJson.getString("desc");
			localSNS.mTips = pJson.getString("tips");
			localSNS.mPullEnable = pJson.getBoolean("pull_enable");
			localSNS.mStatus = pJson.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return localSNS;
	}
	
	public static final Parcelable.Creator<ModelSNS> CREATOR = new Parcelable.Creator<ModelSNS>(){
		@Override
		public ModelSNS createFromParcel(Parcel source) {
			ModelSNS localSNS = new ModelSNS();
			localSNS.mID = source.readInt();
			localSNS.mName = source.readString();
			localSNS.mPos = source.readInt();
			localSNS.mURLIcon = source.readString();
			try {
				// The writer's "" for a null list makes JSONArray throw here, which leaves
				// mURLImages null. The string has already been read, so mPoint and the fields
				// after it still line up.
				JSONArray localJSONArray = new JSONArray(source.readString());
				ArrayList<ModelImage> localImageArr = new ArrayList<ModelImage>();
				int i = 0;
				while(i < localJSONArray.length()){
					ModelImage localImage = ModelImage.fromJsonObject(localJSONArray.getJSONObject(i));
					localImageArr.add(localImage);
					i++;
				}
				localSNS.mURLImages = localImageArr;
			} catch (JSONException e) {
			}
			localSNS.mPoint = source.readInt();
			localSNS.mShortDesc = source.readString();
			localSNS.mDesc = source.readString();
			localSNS.mTips = source.readString();
			localSNS.mPullEnable = source.readInt() == 1;
			localSNS.mStatus = source.readInt();
			return localSNS;
		}

		@Override
		public ModelSNS[] newArray(int size) {
			return new ModelSNS[size];
		}
	};
}
