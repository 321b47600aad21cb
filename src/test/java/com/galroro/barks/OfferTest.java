package com.galroro.barks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.galroro.C2cCreateActivity;
import com.galroro.OffersActivity;
import com.galroro.PickLocationHoloActivity;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.OfferManager;
import com.galroro.R;
import com.galroro.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferTest extends BarksTestBase {

    @Test
    public void offerWithPicturePricePhoneAndPickedPlaceIsPublished() throws Exception {
        appLogin("anna@example.com", "anna1234");
        OffersActivity mine = startActivity(OffersActivity.class, new Intent());
        mine.findViewById(R.id.fbutton_createoffer).performClick();
        C2cCreateActivity create = startActivity(C2cCreateActivity.class, shadowOf(mine).getNextStartedActivity());
        text(create, R.id.info, "Bike, barely used");
        text(create, R.id.price, "120");
        text(create, R.id.phone, "+49 30 123456");
        ((Spinner) create.findViewById(R.id.currency)).setSelection(1);

        pickPhoto(create, "bike.jpg");

        Intent picked = PickLocationTest.pick(PickLocationTest.openPicker(52.52f, 13.405f), 52.5163, 13.3777);
        offerFragment(create).onActivityResult(102, Activity.RESULT_OK, picked);

        publish(create);
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Object offer = onlyOffer();
        assertEquals("Bike, barely used", new String(Base64.decode(ReflectionHelpers.<String>getField(offer, "desc64"))));
        assertEquals("120$", ReflectionHelpers.getField(offer, "price"));
        assertEquals("+49 30 123456", ReflectionHelpers.getField(offer, "phone"));
        assertEquals(52.5163, ReflectionHelpers.<Double>getField(offer, "lat"), 1e-4);
        assertEquals(13.3777, ReflectionHelpers.<Double>getField(offer, "lon"), 1e-4);
        assertTrue(as("anna@example.com", "anna1234", "/offerpicts/" + ReflectionHelpers.getField(offer, "pict")).length() > 0);
        ListView list = (ListView) startActivity(OffersActivity.class, new Intent()).findViewById(R.id.offer_list);
        waitFor(() -> list.getCount() == 1 && list.getItemAtPosition(0).equals("Bike, barely used  120$"));
    }

    @Test
    public void ownOfferIsEditedThenDeletedFromMyOffers() throws Exception {
        appLogin("anna@example.com", "anna1234");
        as("anna@example.com", "anna1234", "/newOffer.php?&desc=" + Base64.encodeBytes("Lamp")
                + "&price=15$&phone=555&lat=52.52&lon=13.405&type=0");

        C2cCreateActivity editing = openFirstOffer();
        assertEquals("15", ((EditText) editing.findViewById(R.id.price)).getText().toString());
        text(editing, R.id.price, "12");
        publish(editing);
        waitFor(editing::isFinishing);
        assertEquals("12$", ReflectionHelpers.getField(onlyOffer(), "price"));

        C2cCreateActivity deleting = openFirstOffer();
        idle();
        assertTrue(((Toolbar) deleting.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete).isVisible());
        assertTrue(shadowOf(deleting).clickMenuItem(R.id.action_delete));
        confirm();
        waitFor(deleting::isFinishing);
        assertTrue(offers().isEmpty());
        assertEquals(0, OfferManager.getInstance().getOfferDao(ctx).countOf());
    }

    @Test
    public void offersInEuroDollarAndPoundKeepTheirCurrency() throws Exception {
        appLogin("anna@example.com", "anna1234");
        for (int i = 0; i < 3; i++) {
            C2cCreateActivity create = form("Lamp " + i, i);
            publish(create);
            waitFor(create::isFinishing);
        }
        Set<String> prices = new HashSet<>();
        for (Object offer : offers().values()) prices.add(ReflectionHelpers.getField(offer, "price"));
        assertEquals(new HashSet<>(Arrays.asList("15€", "15$", "15£")), prices);
        ListView list = (ListView) startActivity(OffersActivity.class, new Intent()).findViewById(R.id.offer_list);
        waitFor(() -> list.getCount() == 3);
        Set<Object> rows = new HashSet<>();
        for (int i = 0; i < 3; i++) rows.add(list.getItemAtPosition(i));
        assertEquals(new HashSet<>(Arrays.asList("Lamp 0  15€", "Lamp 1  15$", "Lamp 2  15£")), rows);
    }

    @Test
    public void pickLocationButtonOpensThePickerAndItsPointIsPublished() throws Exception {
        appLogin("anna@example.com", "anna1234");
        C2cCreateActivity create = form("Desk", 1);
        create.findViewById(R.id.pickLocation).performClick();
        Intent open = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(PickLocationHoloActivity.class.getName(), open.getComponent().getClassName());
        PickLocationHoloActivity picker = startActivity(PickLocationHoloActivity.class, open);
        waitFor(() -> ReflectionHelpers.getField(picker, "googleMap") != null);
        shadowOf(create).receiveResult(open, Activity.RESULT_OK, PickLocationTest.pick(picker, 48.8584, 2.2945));
        publish(create);
        waitFor(create::isFinishing);
        assertEquals(48.8584, ReflectionHelpers.<Double>getField(onlyOffer(), "lat"), 1e-4);
        assertEquals(2.2945, ReflectionHelpers.<Double>getField(onlyOffer(), "lon"), 1e-4);
    }

    @Test
    public void offerRetriedAfterAFailedPublishKeepsItsPicture() throws Exception {
        appLogin("anna@example.com", "anna1234");
        C2cCreateActivity create = form("Chair", 1);
        pickPhoto(create, "chair.jpg");

        HttpLoader.setHttpAllowed(false);
        publish(create);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(create.getString(R.string.request_failed)));
        assertTrue(offers().isEmpty());
        HttpLoader.setHttpAllowed(true);
        publish(create);
        waitFor(create::isFinishing);
        String pict = ReflectionHelpers.getField(onlyOffer(), "pict");
        assertFalse(pict.isEmpty());
        assertTrue(as("anna@example.com", "anna1234", "/offerpicts/" + pict).length() > 0);
    }

    /** A new offer's form with description, price 15 and the currency at that position. */
    private static C2cCreateActivity form(String desc, int currency) {
        C2cCreateActivity create = startActivity(C2cCreateActivity.class, new Intent());
        text(create, R.id.info, desc);
        text(create, R.id.price, "15");
        text(create, R.id.phone, "555");
        ((Spinner) create.findViewById(R.id.currency)).setSelection(currency);
        return create;
    }

    /** Picks a photo of that name for the offer, as the gallery answers. */
    private static void pickPhoto(C2cCreateActivity create, String name) throws Exception {
        File photo = new File(create.getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        create.findViewById(R.id.picture).performClick();
        Intent pickPicture = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(pickPicture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private static void publish(C2cCreateActivity create) {
        assertTrue(shadowOf(create).clickMenuItem(R.id.action_accept));
        confirm();
    }

    /** My offers list: waits for its one row and taps it. */
    private C2cCreateActivity openFirstOffer() throws Exception {
        OffersActivity mine = startActivity(OffersActivity.class, new Intent());
        ListView list = (ListView) mine.findViewById(R.id.offer_list);
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        return startActivity(C2cCreateActivity.class, shadowOf(mine).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() throws Exception {
        appLogin("anna@example.com", "anna1234");
        C2cCreateActivity create = startActivity(C2cCreateActivity.class, new Intent());
        text(create, R.id.info, "Sofa");
        assertTrue(shadowOf(create).clickMenuItem(R.id.action_accept));
        idle();
        EditText price = (EditText) create.findViewById(R.id.price);
        assertEquals(0xffc02020, price.getCurrentHintTextColor());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(create.isFinishing());
        assertTrue(offers().isEmpty());
    }

    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static Fragment offerFragment(C2cCreateActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.host_container);
    }

    private static void confirm() {
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The offers the server holds. */
    private Map<String, ?> offers() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(server, "st"), "offers");
    }

    private Object onlyOffer() {
        assertEquals(1, offers().size());
        return offers().values().iterator().next();
    }
}
