/*
 * Builds model objects from JSON written in org.json's lenient syntax, with unquoted keys and
 * single quotes. Each model is then checked along three paths: direct parse, toJsonObject followed
 * by fromJsonObject, and a Parcel round trip through parcel. S_APP is a full app used both alone
 * and inside a task's nav, and checkApp and checkTask assert a fixed sample of its nested fields.
 * Partial-input cases record how missing keys, explicit nulls and null lists come out of each
 * path.
 */
package com.wellator;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import com.wellator.model.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The models' JSON and Parcel round trips and the partial-input rules their comments state. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * The first image has no size and the second has one; the two incentives carry different
     * optional fields, use_seconds and status_msg against date.
     */
    private static final String S_APP = "{id:7,name:'A',pos:2,icon:'i',images:[{image:'s1'},{image:'s2',image_width:400,image_height:240}],"
            + "type:1,point:1,package:'p',vs:'3',vs_name:'v',short_desc:'s',desc:'d',pack:'k',size:9,incentive:[{type:3,title:'t',"
            + "point:50,status:2,use_seconds:30,status_msg:'m'},{type:2,title:'u',date:'x',point:8,status:1}],tips:'tp',pull_enable:true}";

    private static <T> T parcel(Parcelable pIn, Parcelable.Creator<T> pCreator) {
        Parcel parcel = Parcel.obtain();
        pIn.writeToParcel(parcel, 0);
        // Reading must start from position 0; after writing, the position sits at the end of the
        // data.
        parcel.setDataPosition(0);
        T out = pCreator.createFromParcel(parcel);
        // The object has been read out already, so recycling the parcel does not affect it.
        parcel.recycle();
        return out;
    }

    private static ModelTask task(String pNav) throws Exception {
        // pNav is spliced in as raw JSON text, so "''" gives an empty-string nav, while pos is
        // fixed at 5.
        return ModelTask.fromJsonObject(new JSONObject("{title:'T',icon:'ti',operate:'o',short_desc:'s',point:150,pos:5,nav:" + pNav + "}"));
    }

    private static boolean same(String pNav, String pOtherNav) throws Exception {
        return task(pNav).equals(task(pOtherNav));
    }

    private static void checkApp(ModelApp pApp) {
        assertEquals(7, pApp.mID);
        assertEquals(240, pApp.mURLImages.get(1).mImageHeight);
        assertEquals("k", pApp.mURLPack);
        assertEquals(30, pApp.mIncentive.get(0).mUseSeconds);
        assertEquals("m", pApp.mIncentive.get(0).mStatusMsg);
        assertEquals("x", pApp.mIncentive.get(1).mDate);
        assertEquals("tp", pApp.mTips);
        assertTrue(pApp.mPullEnable);
    }

    private static void checkTask(ModelTask pTask) {
        // checkTask expects mInited, pos 5, weal id 3 and the nested app in full.
        assertTrue(pTask.mInited);
        assertEquals(5, pTask.mPos);
        assertEquals(3, pTask.mNav.mWealID);
        checkApp(pTask.mNav.mApp);
    }

    @Test
    public void appTaskRoundTrips() throws Exception {
        ModelTask task = task("{type:1,weal_id:3,app:" + S_APP + "}");
        checkTask(task);
        checkTask(ModelTask.fromJsonObject(task.toJsonObject()));
        checkTask(parcel(task, ModelTask.CREATOR));
        // The nav and the app also parcel correctly on their own, outside a task.
        checkApp(parcel(task.mNav, ModelNav.CREATOR).mApp);
        checkApp(parcel(task.mNav.mApp, ModelApp.CREATOR));

        // Partial input: a parcel keeps null lists null, a missing "images" leaves the later app fields unset, each
        // nav key stands alone and a parcel turns its null strings into "".
        assertNull(parcel(new ModelApp(), ModelApp.CREATOR).mIncentive);
        // point is given as 9 and still reads 0 because images is absent.
        assertEquals(0, ModelApp.fromJsonObject(new JSONObject("{id:7,name:'A',pos:2,icon:'i',type:1,point:9}")).mPoint);
        ModelNav nav = ModelNav.fromJsonObject(new JSONObject("{weal_id:3}"));
        assertEquals(3, nav.mWealID);
        assertNull(nav.mURL);
        // From JSON a missing url stays null while a missing module becomes "".
        assertEquals("", nav.mModule);
        assertEquals("", parcel(nav, ModelNav.CREATOR).mURL);
    }

    @Test
    public void taskInitedOnlyWithAllCoreFields() throws Exception {
        ModelTask noPos = ModelTask.fromJsonObject(new JSONObject("{title:'T',icon:'i',operate:'o',short_desc:'s',point:1,nav:{type:4,url:'u'}}"));
        // Without pos the task is not inited, yet its nav is still parsed.
        assertFalse(noPos.mInited);
        assertEquals("u", noPos.mNav.mURL);

        ModelTask noNav = task("''");
        assertTrue(noNav.mInited);
        // An empty-string nav gives a null mNav that stays null through a JSON round trip.
        assertNull(noNav.mNav);
        assertNull(ModelTask.fromJsonObject(noNav.toJsonObject()).mNav);
        ModelTask parcelled = parcel(noPos, ModelTask.CREATOR);
        // The parcelled copy reports inited even though the source did not.
        assertTrue(parcelled.mInited);
        assertEquals(4, parcelled.mNav.mType);
    }

    @Test
    public void taskEqualsByNavTarget() throws Exception {
        // Equality follows the nav target: for type 1 only the app id counts, for 7 the sns id,
        // for 5 module, action and params, and for 4 the url. Type 3 ignores url, and different
        // types differ.
        assertTrue(same("{type:1,app:{id:1}}", "{type:1,app:{id:1,name:'x'}}"));
        assertFalse(same("{type:1,app:{id:1}}", "{type:1,app:{id:2}}"));
        assertTrue(same("{type:7,sns:{id:3}}", "{type:7,sns:{id:3}}"));
        assertFalse(same("{type:7,sns:{id:3}}", "{type:7,sns:{id:4}}"));
        assertTrue(same("{type:5,module:'M',action:'A',params:'a=1'}", "{type:5,module:'M',action:'A',params:'a=1'}"));
        assertFalse(same("{type:5,module:'M',action:'A',params:'a=1'}", "{type:5,module:'M',action:'A'}"));
        assertTrue(same("{type:4,url:'u'}", "{type:4,url:'u'}"));
        assertFalse(same("{type:4,url:'u'}", "{type:4,url:'v'}"));
        assertTrue(same("{type:3}", "{type:3,url:'v'}"));
        assertFalse(same("{type:3}", "{type:4,url:'u'}"));
    }

    @Test
    public void snsRoundTripsAndPartialInput() throws Exception {
        ModelSNS sns = ModelSNS.fromJsonObject(new JSONObject("{id:4,name:'S',pos:1,icon:'i',images:[{image:'s',image_width:240,"
                + "image_height:400}],point:30,short_desc:'sd',desc:'d',tips:'t',pull_enable:true,status:4}"));
        // The loop runs the same checks on the parsed object, its JSON round trip and its parcel
        // round trip.
        for (ModelSNS each : new ModelSNS[]{sns, ModelSNS.fromJsonObject(sns.toJsonObject()), parcel(sns, ModelSNS.CREATOR)}) {
            assertEquals(4, each.mID);
            assertEquals(400, each.mURLImages.get(0).mImageHeight);
            assertEquals("t", each.mTips);
            assertTrue(each.mPullEnable);
            assertEquals(4, each.mStatus);
        }
        // A null image list: JSON makes it empty, a parcel keeps it null.
        sns.mURLImages = null;
        assertEquals(0, ModelSNS.fromJsonObject(sns.toJsonObject()).mURLImages.size());
        assertNull(parcel(sns, ModelSNS.CREATOR).mURLImages);
        // With point absent, status reads 0 even though the input gives 4.
        ModelSNS part = ModelSNS.fromJsonObject(new JSONObject("{id:4,name:'S',pos:1,icon:'i',images:[],short_desc:'sd',status:4}"));
        assertEquals(0, part.mURLImages.size());
        assertEquals(0, part.mStatus);
    }

    @Test
    public void bannerRoundTripsAndPartialInput() throws Exception {
        ModelBanner banner = ModelBanner.fromJsonObject(new JSONObject("{nav:{type:4,url:'u'},title:'B',image_width:640,image_height:240,image:'b',pos:6}"));
        for (ModelBanner each : new ModelBanner[]{banner, ModelBanner.fromJsonObject(banner.toJsonObject()), parcel(banner, ModelBanner.CREATOR)}) {
            assertEquals("u", each.mNav.mURL);
            assertEquals(240, each.mImageHeight);
            assertEquals("b", each.mImage);
            assertEquals(6, each.mPos);
        }
        // With image_height absent, the width is kept but image and pos, both given, stay unset.
        ModelBanner part = ModelBanner.fromJsonObject(new JSONObject("{nav:{type:4},title:'B',image_width:640,image:'b',pos:6}"));
        assertEquals(640, part.mImageWidth);
        assertNull(part.mImage);
        assertEquals(0, part.mPos);
    }

    @Test
    public void menuItemNavTravelsAsString() throws Exception {
        // nav arrives as a JSON string inside the JSON and is parsed into a ModelNav, while
        // toJsonObject writes it back as a string.
        ModelMenuItem item = ModelMenuItem.fromJsonObject(new JSONObject("{title:'M',icon:'i',nav:'{\"type\":5,\"action\":\"Profile\"}',pos:2}"));
        assertTrue(item.toJsonObject().get("nav") instanceof String);
        for (ModelMenuItem each : new ModelMenuItem[]{item, ModelMenuItem.fromJsonObject(item.toJsonObject()), parcel(item, ModelMenuItem.CREATOR)}) {
            assertEquals("Profile", each.mNav.mAction);
            assertEquals(2, each.mPos);
        }
        // A nav string that does not parse leaves mNav null, and pos, given as 2, stays 0.
        ModelMenuItem bad = ModelMenuItem.fromJsonObject(new JSONObject("{title:'M',icon:'i',nav:'x',pos:2}"));
        assertNull(bad.mNav);
        assertEquals(0, bad.mPos);
        // an item whose nav did not parse still parcels and turns to JSON
        bad.mPos = 2;
        assertNull(parcel(bad, ModelMenuItem.CREATOR).mNav);
        assertEquals(2, parcel(bad, ModelMenuItem.CREATOR).mPos);
        // A null nav is written to JSON as "".
        assertEquals("", bad.toJsonObject().get("nav"));
    }

    @Test
    public void incentiveNullsAndDefaults() throws Exception {
        // Explicit JSON nulls become null fields and the absent use_seconds becomes 0; a parcel
        // turns the null strings into "".
        ModelIncentive incentive = ModelIncentive.fromJsonObject(new JSONObject("{type:2,title:'t',date:null,point:80,status:5,status_msg:null}"));
        assertNull(incentive.mDate);
        assertNull(incentive.mStatusMsg);
        assertEquals(0, incentive.mUseSeconds);
        ModelIncentive parcelled = parcel(incentive, ModelIncentive.CREATOR);
        assertEquals("", parcelled.mDate);
        assertEquals("", parcelled.mStatusMsg);
    }

    @Test
    public void accountStopsAtMissingKey() throws Exception {
        // Without sessionid, nickname is still read but point and token, both given, are not.
        ModelAccount account = ModelAccount.fromJsonObject(new JSONObject("{account:'a',nickname:'n',point:9,token:'t'}"));
        assertEquals("n", account.mNickname);
        assertEquals(0, account.mPoint);
        assertNull(account.mToken);

        account = ModelAccount.fromJsonObject(new JSONObject("{account:'a',nickname:'n',sessionid:'s',point:9,token:'t'}"));
        for (ModelAccount each : new ModelAccount[]{ModelAccount.fromJsonObject(account.toJsonObject()), parcel(account, ModelAccount.CREATOR)}) {
            assertEquals("s", each.mSessionID);
            assertEquals(9, each.mPoint);
            assertEquals("t", each.mToken);
        }
    }
}
