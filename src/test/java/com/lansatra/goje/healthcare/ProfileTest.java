package com.lansatra.goje.healthcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.lansatra.goje.healthcare.activity.EcgKnowledgeActivity;
import com.lansatra.goje.healthcare.activity.FeedBackActivity;
import com.lansatra.goje.healthcare.activity.ModifyInfoActivity;
import com.lansatra.goje.healthcare.activity.PersonalInfoActivity;
import com.lansatra.goje.healthcare.activity.PickPictureActivity;
import com.lansatra.goje.healthcare.data.UserInfo;
import com.lansatra.goje.healthcare.sql.DataBaseManager;
import com.lansatra.goje.healthcare.utils.ACHelper;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.FeedbackService;
import standin.cloud.HcService;

public class ProfileTest extends AppTest {

    @Test
    public void modifiedWeightShowsOnPersonalInfoAndReachesTheCloud() throws Exception {
        // Starts at 165 cm and 55 kg so the edit below is a real change; the height also feeds the
        // BMI checked at the end.
        final UserInfo user = signIn("qq-ann", "Ann", 0, 30, 165, 55f);
        final HcService hc = cloud.service(ACHelper.SERVICE_NAME);
        // Seeds the hc_user record with the old weight through the app's own sender and blocks on
        // the answer, so the service holds a record for this user before the edit replaces it.
        ACMsg record = new ACMsg();
        record.setName("hc_user");
        record.put("extra", "replace");
        record.put("account_id", user.getUserId());
        record.put("weight", "55.0");
        Answer<ACMsg> stored = new Answer<ACMsg>();
        ACHelper.sendToService(record, stored);
        stored.await();

        ModifyInfoActivity modify = Robolectric.setupActivity(ModifyInfoActivity.class);
        // Called with a null view, as a layout onClick would be; the dialog it opens is the latest
        // one ShadowDialog has seen.
        modify.clickWeight(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("61.3");
        dialog.findViewById(R.id.window_right).performClick();
        // First wait: the hc service's user record must carry the new weight as the exact string
        // typed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return hc.user(user.getUserId()).getString("weight").equals("61.3");
            }
        });
        // A one-element array lets the anonymous callback hand the profile out; each poll fires a
        // fresh getUserProfile and checks whatever an earlier call stored.
        final ACObject[] profile = new ACObject[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AC.accountMgr().getUserProfile(new PayloadCallback<ACObject>() {
                    public void success(ACObject p) {
                        profile[0] = p;
                    }

                    public void error(ACException e) {
                    }
                });
                return profile[0] != null && profile[0].getFloat("weight") == 61.3f; // the fraction kept
            }
        });

        PersonalInfoActivity info = Robolectric.setupActivity(PersonalInfoActivity.class);
        assertEquals("61.3", ((TextView) info.findViewById(R.id.person_info_weight)).getText().toString());
        // BMI is weight over height in metres squared, to two decimals: 61.3 / 1.65² = 61.3 /
        // 2.7225 ≈ 22.516, shown as 22.52.
        assertEquals("22.52", ((TextView) info.findViewById(R.id.person_info_bmi)).getText().toString());
    }

    @Test
    public void modifiedHeightTakesWholeNumbersOnly() throws Exception {
        UserInfo user = signIn("qq-cai", "Cai", 1, 35, 170, 70f);
        ModifyInfoActivity modify = Robolectric.setupActivity(ModifyInfoActivity.class);
        modify.clickHeight(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = (EditText) dialog.findViewById(R.id.edit);
        // Types 1, 8, 0 and a decimal point key by key so the field's input rules apply; the point
        // must be dropped, leaving 180.
        for (int key : new int[] {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_PERIOD}) {
            edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        dialog.findViewById(R.id.window_right).performClick();
        idle();
        // Both the screen and the local database row must hold the whole number.
        assertEquals("180", text(modify, R.id.act_modify_height));
        assertEquals(180, DataBaseManager.getInstance(context()).queryUser(user.getUserId()).getHeight());
    }

    @Test
    public void feedbackWithBothFieldsReachesTheCloudAndAnEmptyOneIsRefused() throws Exception {
        signIn("qq-bob", "Bob", 1, 40, 180, 80f);
        FeedBackActivity activity = Robolectric.setupActivity(FeedBackActivity.class);
        View picture = activity.findViewById(R.id.act_picked_image);
        // The submit button is taken as the last child of the picture's grandparent column, so
        // this lookup depends on the layout nesting.
        ViewGroup column = (ViewGroup) picture.getParent().getParent();
        View submit = column.getChildAt(column.getChildCount() - 1);
        idle();
        // Height before any picture shows; the same height afterwards means the shown picture
        // squeezes nothing out.
        int submitHeight = submit.getHeight();
        picture.setVisibility(View.VISIBLE); // a picked picture keeps the submit button whole
        idle();
        assertEquals(submitHeight, submit.getHeight());
        final EditText description = (EditText) activity.findViewById(R.id.act_feedback_edit1);
        EditText contact = (EditText) activity.findViewById(R.id.act_feedback_edit2);
        // Whitespace alone counts as empty: commit must refuse with the warning toast and send
        // nothing, which the single-feedback count below confirms.
        description.setText("  ");
        contact.setText("bob@example.com");
        activity.clickCommit(null);
        assertEquals(activity.getString(R.string.feedback_warn_null), ShadowToast.getTextOfLatestToast());

        description.setText("The trace stops after a minute");
        activity.clickCommit(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return description.getText().length() == 0;
            }
        });
        List<ACObject> sent = ((FeedbackService) cloud.service("zc-feedback")).feedbacks();
        // Exactly one feedback, so the refused attempt reached nothing; both fields travel inside
        // its extend object.
        assertEquals(1, sent.size());
        ACObject extend = sent.get(0).get("extend");
        assertEquals("The trace stops after a minute", extend.getString("description"));
        assertEquals("bob@example.com", extend.getString("contact"));
    }

    @Test
    public void pickerOffersTheScreenshotsAndPassesOverImagesWithoutABucket() throws Exception {
        ContentResolver media = context().getContentResolver();
        for (String bucket : new String[] {"Screenshots", null}) { // an image at the storage root has no bucket
            // Inserts each image, then sets its bucket with a separate update that reuses the
            // cleared ContentValues.
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DISPLAY_NAME, "shot.png");
            image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri uri = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            image.clear();
            image.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
            media.update(uri, image, null, null);
        }
        final GridView grid = (GridView) Robolectric.setupActivity(PickPictureActivity.class).findViewById(R.id.act_pick_grid);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only one entry may appear: the image without a bucket is passed over rather than
                // listed or breaking the load.
                return grid.getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void ecgKnowledgePagerPagesThroughAllEightPages() {
        EcgKnowledgeActivity activity = Robolectric.setupActivity(EcgKnowledgeActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.know_pager);
        RadioGroup dots = (RadioGroup) activity.findViewById(R.id.know_radio);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        // Eight pages; for each one the page's fragment view must be attached to the pager and
        // only the matching dot selected.
        assertEquals(8, adapter.getCount());
        for (int i = 0; i < 8; i++) {
            pager.setCurrentItem(i);
            idle();
            assertSame(pager, adapter.getItem(i).getView().getParent());
            for (int j = 0; j < 8; j++) {
                // Checks all eight dots for every page, so a selection left on an earlier dot
                // fails too.
                assertEquals(i == j, dots.getChildAt(j).isSelected());
            }
        }
    }
}
