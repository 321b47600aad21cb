package com.galroro.profiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.SeekBar;

import com.galroro.ProfileEditActivity;
import com.galroro.ProfileViewActivity;
import com.galroro.R;
import com.galroro.manager.RetryManager;
import com.galroro.web.retry.SendProfileTask;
import com.rey.material.app.DatePickerDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest extends ProfilesTestBase {
    /** Anna's own profile as the server holds it. */
    private String saved() throws Exception {
        return anna.get("/profile/editProfile.php");
    }

    private static AlertDialog open(Activity act, String caption) {
        row(act, caption).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void eachFieldTypeSavesToTheServerAndShowsTheNewValue() throws Exception {
        ProfileEditActivity act = edit();

        AlertDialog text = open(act, "About me");                       // text
        ((EditText) find(text.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Tea and trains.");
        ok(text);
        waitFor(() -> saved().contains("Tea and trains."));
        assertEquals("Tea and trains.", value(act, "About me"));

        AlertDialog select = open(act, "Smoking");                      // "not set", then Never, Often, Sometimes
        select.getListView().performItemClick(null, 2, 2);
        ok(select);
        waitFor(() -> saved().matches("(?s).*\"field_name\":\"smoker\".*?\"dbvalue\":\"2\".*"));
        assertEquals("Often", value(act, "Smoking"));

        AlertDialog checkbox = open(act, "Languages");                  // English, French, German, Spanish
        checkbox.getListView().performItemClick(null, 0, 0);            // English off
        checkbox.getListView().performItemClick(null, 1, 1);            // French on
        ok(checkbox);
        waitFor(() -> saved().matches("(?s).*\"field_name\":\"languages\".*?\"dbvalue\":\"\\[2,1\\]\".*"));
        assertEquals("French, German", value(act, "Languages"));

        row(act, "Height (cm)").performClick();                           // slider 140..210
        idle();
        Dialog slider = ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("slider")).getDialog();
        SeekBar bar = (SeekBar) slider.findViewById(R.id.seekbar_seekbar);
        bar.setProgress(bar.getMax());
        ok((AlertDialog) slider);
        waitFor(() -> saved().matches("(?s).*\"field_name\":\"height\".*?\"dbvalue\":\"210\".*"));
        assertEquals("210", value(act, "Height (cm)"));

        row(act, "Birthday").performClick();                              // date
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.date(3, 6, 1994);
        date.findViewById(DatePickerDialog.ACTION_POSITIVE).performClick();
        waitFor(() -> saved().contains("1994-07-03"));
        assertEquals("03/07/1994", value(act, "Birthday"));

        AlertDialog intention = open(act, act.getString(2131230914));    // intention
        intention.getListView().performItemClick(null, 3, 3);
        ok(intention);
        waitFor(() -> anna.get("/getUserByID.php?id=100001").contains("\"intention\":3"));
        assertEquals(act.getResources().getStringArray(R.array.inteniononsMin)[3], value(act, act.getString(2131230914)));
    }

    @Test
    public void aServerErrorIsShownAndEverySaveIsReportedOnce() throws Exception {
        ProfileEditActivity act = edit();
        shadowOf(act).clickMenuItem(R.id.save_menu_item);              // nothing changed: the server refuses
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("nothing to save"));

        List<String> heard = new ArrayList<>();
        ArrayList<NameValuePair> about = new ArrayList<>();
        about.add(new BasicNameValuePair("about", "Trains"));
        RetryManager.getInstance().sendOrRetry(new SendProfileTask(act, about, (ok, msg) -> heard.add(ok + " " + msg)));
        waitFor(() -> !heard.isEmpty());
        idle();
        assertEquals(Collections.singletonList("true " + act.getString(R.string.profile_saved)), heard);
    }

    @Test
    public void aHiddenFieldKeepsTheRowsAfterIt() throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        Path data = Files.createTempFile("hidden", ".json");
        Files.write(data, seed.replace("\"fields\": [", "\"fields\": [{\"field_name\": \"premium\", \"field_caption\": \"Premium\", "
                + "\"field_category\": \"Basic\", \"field_type\": \"hidden\"},").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = AppServer.start(server.getPort(), data.toString());
        loginAnna();

        ProfileEditActivity act = edit();
        assertNotNull(row(act, "About me"));
        assertNull(row(act, "Premium"));
        ProfileViewActivity ben = startActivity(ProfileViewActivity.class, new Intent(ctx, ProfileViewActivity.class).putExtra("userId", "100002"));
        waitFor(() -> hasText(ben.getWindow().getDecorView(), "Climbing and coffee."));
    }
}
