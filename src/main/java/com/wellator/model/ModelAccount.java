/*
 * Holds the signed-in account's identity, session, token and point balance, and moves it between a
 * Parcel, JSON and the local sys key/value table. toDB and fromDB store the whole record as one
 * JSON string under the account_info key, while the setAccountInput pair keeps the typed account
 * and nickname in their own rows. Every database helper opens the shared connection under the key
 * "account" first and closes it before returning, so these calls must not overlap or an inner call
 * would close the outer one's database.
 */
package com.wellator.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * com.wellator.model
 * 账户信息模块
 */
public class ModelAccount implements Parcelable {
    public String mAccount;
    public String mNickname;
    public String mSessionID;
    public int mPoint;
    public String mToken;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    public static final Creator<ModelAccount> CREATOR = new Creator<ModelAccount>() {
        @Override
        public ModelAccount createFromParcel(Parcel source) {
            ModelAccount model = new ModelAccount();
            model.mAccount = source.readString();
            model.mNickname = source.readString();
            model.mSessionID = source.readString();
            model.mPoint = source.readInt();
            model.mToken = source.readString();

            return model;
        }

        @Override
        public ModelAccount[] newArray(int size) {
            return new ModelAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pParcel, int pFlag) {
        pParcel.writeString(mAccount);
        pParcel.writeString(mNickname);
        pParcel.writeString(mSessionID);
        pParcel.writeInt(mPoint);
        pParcel.writeString(mToken);
    }

    /**
     * Json
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("account", mAccount);
            json.put("nickname", mNickname);
            json.put("sessionid", mSessionID);
            json.put("point", mPoint);
            json.put("token", mToken);
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Fields are read in sequence, so a missing or mistyped key stops the rest: later fields keep
     * null or 0 and the error is swallowed.
     */
    public static ModelAccount fromJsonObject(JSONObject pJson) {
        ModelAccount model = new ModelAccount();
        try {
            model.mAccount = pJson.getString("account");
            model.mNickname = pJson.getString("nickname");
            model.mSessionID = pJson.getString("sessionid");
            model.mPoint = pJson.getInt("point");
            model.mToken = pJson.getString("token");
        } catch (JSONException e) {
        }

        return model;
    }

    /**
     * Upserts the JSON form: the account_info row is updated in place if the lookup finds one,
     * otherwise a new row is inserted.
     */
    public void toDB(Context pContext) {
        DB.newInstance(pContext, "account");
        // Only whether a row exists matters here; the key is passed as a bound parameter.
        Cursor result = DB.getInstance("account").getDB().rawQuery("SELECT * FROM sys WHERE key = ?", new String[]{"account_info"});
        if (result.moveToFirst()) {
            //已存在，更新
            ContentValues contentValues = new ContentValues();
            contentValues.put("val", this.toJsonObject().toString());
            DB.getInstance("account").getDB().update("sys", contentValues, "key = 'account_info'", new String[]{});
        } else {
            //插入保存
            DB.getInstance("account").getDB().execSQL("INSERT INTO sys  (key, val) VALUES (?, ?)", new Object[]{"account_info", this.toJsonObject().toString()});
        }
        result.close();
        // Closing removes the registry entry, so the next helper reopens the database file.
        DB.close("account");
    }

    /**
     * Returns null when no account_info row exists or its text is not a JSON object; a parsed row
     * missing keys still yields a partly filled model.
     */
    public static ModelAccount fromDB(Context pContext) {
        ModelAccount model = null;
        DB.newInstance(pContext, "account");
        Cursor result = DB.getInstance("account").getDB().rawQuery("SELECT * FROM sys WHERE key = ?", new String[]{"account_info"});
        if (result.moveToFirst()) {
            try {
                JSONObject json = new JSONObject(result.getString(result.getColumnIndex("val")));
                model = ModelAccount.fromJsonObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        result.close();
        DB.close("account");
        return model;
    }

    /**
     * Saves the entered account and nickname as two separate sys rows; only the presence of the
     * account row decides between updating both and inserting both.
     */
    public static void setAccountInput(Context pContext, String pAccount, String pNickname) {
        DB.newInstance(pContext, "account");

        Cursor result = DB.getInstance("account").getDB().rawQuery("SELECT * FROM sys WHERE key = ?", new String[]{"account"});
        if (result.moveToFirst()) {
            //帐号，昵称，已存在则更新
            ContentValues contentValues = new ContentValues();
            contentValues.put("val", pAccount);
            DB.getInstance("account").getDB().update("sys", contentValues, "key = ?", new String[]{"account"});

            ContentValues contentValues2 = new ContentValues();
            contentValues2.put("val", pNickname);
            DB.getInstance("account").getDB().update("sys", contentValues2, "key = ?", new String[]{"nickname"});

        } else {
            //帐号，昵称，插入保存
            DB.getInstance("account").getDB().execSQL("INSERT INTO sys  (key, val) VALUES (?, ?)", new Object[]{"account", pAccount});
            DB.getInstance("account").getDB().execSQL("INSERT INTO sys  (key, val) VALUES (?, ?)", new Object[]{"nickname", pNickname});
        }
        result.close();

        DB.close("account");
    }

    /**
     * Fills the given fields from the account and nickname rows; a null field is skipped and an
     * absent row leaves that field's text unchanged.
     */
    public static void setAccountInput(Context pContext, TextView pAccount, TextView pNickname) {
        //从数据库读取帐号和昵称填入输入框
        DB.newInstance(pContext, "account");

        //帐号
        if (pAccount != null) {
            Cursor resultAccount = DB.getInstance("account").getDB().rawQuery("SELECT * FROM sys WHERE key = ? ", new String[]{"account"});
            if (resultAccount.moveToFirst()) {
                // getColumnIndex returns -1 for a missing column, which getString could not use.
                if (resultAccount.getColumnIndex("val") >= 0) {
                    pAccount.setText(resultAccount.getString(resultAccount.getColumnIndex("val")));
                }
            }
            resultAccount.close();
        }

        //昵称
        if (pNickname != null) {
            Cursor resultNickname = DB.getInstance("account").getDB().rawQuery("SELECT * FROM sys WHERE key = ? ", new String[]{"nickname"});
            if (resultNickname.moveToFirst()) {
                if (resultNickname.getColumnIndex("val") >= 0) {
                    pNickname.setText(resultNickname.getString(resultNickname.getColumnIndex("val")));
                }
            }
            resultNickname.close();
        }

        DB.close("account");
    }

    /**
     * Shows the stored nickname and points, e.g. mPoint 120 gives 积分:120; with no saved record it
     * shows the prompt text and a zero balance.
     */
    public static void setNicknameInfo(Context pContext, TextView pNickname, TextView pPoint) {
        ModelAccount account = ModelAccount.fromDB(pContext);
        if (account != null) {
            if (pNickname != null)
                pNickname.setText(account.mNickname);
            if (pPoint != null)
                pPoint.setText("积分:" + account.mPoint);
        } else {
            if (pNickname != null)
                pNickname.setText("点击设置账号");
            if (pPoint != null)
                pPoint.setText("积分:0");
        }
    }
}
