/*
 * Checks the storage helpers of MainActivity and ModelAccount. A second home save must replace the
 * first, and an account saved twice must read back with its latest fields. The account input
 * helpers must fill text views from stored values, and the nickname helper must show placeholders
 * when no account exists.
 */
package com.wellator;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.widget.TextView;

import com.wellator.activity.MainActivity;
import com.wellator.model.DB;
import com.wellator.model.ModelAccount;

import org.junit.Test;

/** The app's rows in its sys table: the home cache and the account. */
public class DBTest extends AppTestBase {

    @Test
    public void storeHomeDataKeepsOneRow() {
        MainActivity.storeHomeData(mApp, "{\"point\":1}");
        MainActivity.storeHomeData(mApp, "{\"point\":2}");
        // Opens DB under the name "test" and closes that same name at the end of the test.
        Cursor rows = DB.newInstance(mApp, "test").getDB().rawQuery("SELECT val FROM sys WHERE key = ?", new String[]{"home"});
        // After two saves there must be exactly one row keyed "home", holding the second value.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("{\"point\":2}", rows.getString(0));
        rows.close();
        DB.close("test");
    }

    @Test
    public void accountToAndFromDB() {
        // On a fresh install with no account stored, the read returns null.
        assertNull(ModelAccount.fromDB(mApp));
        ModelAccount account = new ModelAccount();
        account.mAccount = "a@b";
        account.mNickname = "n";
        account.mSessionID = "s";
        account.mPoint = 9;
        account.mToken = "t";
        account.toDB(mApp);
        // Only the nickname changes before the second save; reading back the token shows the other
        // fields survive the overwrite.
        account.mNickname = "n2";
        account.toDB(mApp);
        ModelAccount read = ModelAccount.fromDB(mApp);
        assertEquals("n2", read.mNickname);
        assertEquals("t", read.mToken);
    }

    @Test
    public void accountInputRoundTrip() {
        TextView account = new TextView(mApp);
        TextView nickname = new TextView(mApp);
        account.setText("k");
        ModelAccount.setAccountInput(mApp, account, nickname);
        // With nothing stored, the call leaves the account text as it was.
        assertEquals("k", account.getText().toString());

        // Two stores in a row; the read after them must get the second pair.
        ModelAccount.setAccountInput(mApp, "a@b", "n");
        ModelAccount.setAccountInput(mApp, "c@d", "m");
        ModelAccount.setAccountInput(mApp, account, nickname);
        assertEquals("c@d", account.getText().toString());
        assertEquals("m", nickname.getText().toString());
    }

    @Test
    public void nicknameInfoPlaceholders() {
        TextView nickname = new TextView(mApp);
        TextView point = new TextView(mApp);
        ModelAccount.setNicknameInfo(mApp, nickname, point);
        // The expected strings are the placeholders shown when no account is stored, with the
        // point count at 0.
        assertEquals("点击设置账号", nickname.getText().toString());
        assertEquals("积分:0", point.getText().toString());
    }
}
