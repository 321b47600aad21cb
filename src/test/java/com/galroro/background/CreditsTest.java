package com.galroro.background;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.StoreStandIn;
import com.galroro.FaceplayActivity;
import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.R;
import com.galroro.widget.SuperConvertPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Credits: spent on super time through SuperConvertPopup, bought through the store when short. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends BackgroundTestBase {

    /** Logged in, through MainActivity to Faceplay, where the credits popup lives. */
    private FaceplayActivity openFaceplay(String email, String password) throws Exception {
        login(email, password);
        MainActivity main = startActivity(MainActivity.class, null);
        Intent first = waitForStarted(main);
        return startActivity(FaceplayActivity.class, first);
    }

    private SuperConvertPopup showPopup(FaceplayActivity faceplay) {
        SuperConvertPopup popup = new SuperConvertPopup(faceplay, null, MainActivity.getInstance());
        View anchor = faceplay.findViewById(R.id.buyPremiumCardButton);
        popup.showPopup(anchor);
        return popup;
    }

    private int credits() {
        return Prefs.getPrefInt(ctx, "credits", -1);
    }

    @Test
    public void spendingCreditsTheUserHasBuysSuperTimeOnTheServer() throws Exception {
        FaceplayActivity faceplay = openFaceplay("anna@example.com", "anna1234");
        SuperConvertPopup popup = showPopup(faceplay);
        assertTrue(hasText(popup.getPopupView(), "10"));

        popup.getPopupView().findViewById(R.id.button2).performClick();
        waitFor(() -> self().contains("\"credit\":\"8\""));
        assertTrue(self().contains("\"sp_duration\":\"1800\""));
    }

    @Test
    public void tooFewCreditsLeadToTheStoreWhichLeavesThemUnpaidUnlessThePurchaseIsPaid() throws Exception {
        FaceplayActivity faceplay = openFaceplay("david@example.com", "david123");
        idle();
        SuperConvertPopup popup = showPopup(faceplay);
        popup.getPopupView().findViewById(R.id.button2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        View buy100 = popup.getPopupView().findViewById(R.id.buttonBuy100);
        assertTrue(buy100.isShown());

        buy100.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(1, credits());
        assertTrue(self().contains("\"credit\":\"1\""));

        // the buy card opens the popup in purchase mode; this time the store is paid
        StoreStandIn.setNextPurchasePaid(true);
        faceplay.findViewById(R.id.buyPremiumCardButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonBuy100).performClick();
        waitFor(() -> credits() == 101);
        assertTrue(self().contains("\"credit\":\"101\""));
    }
}
