/*
 * Runs a swipe-to-vote screen where users are shown one at a time on two stacked cards, voted on
 * with buttons, a swipe or a report, and limited by a daily card count kept in preferences.
 * FetchFaceplayUserTask fills a shared queue of Person objects from the server, popUser moves
 * people from that queue into currPerson and nextPerson and loads them onto the front and back
 * cards, and a local "fpSwipe" broadcast after each swipe swaps the two cards and calls popUser
 * again. A background PrefetchAvatarThread walks the same queue to download avatars ahead of time.
 * All access to the queue is guarded by a lock on the string literal "FETCH_USER", and the
 * prefetch thread is paused around each such block. When the count reaches zero the cards are
 * hidden and a countdown to the next day is shown.
 */
package com.galroro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.materialdrawer.R;
import com.galroro.MainActivity;
import com.galroro.Prefs;
import com.galroro.ProfileEditActivity;
import com.galroro.GalroroDrawerActivity;
import com.galroro.classes.Person;
import com.galroro.manager.HttpLoader;
import com.galroro.manager.PushManager;
import com.galroro.manager.StatusBarNotificationManager;
import com.galroro.sip.Receiver;
import com.galroro.util.Log;
import com.galroro.util.Utils;
import com.galroro.util.GalroroProfiler;
import com.galroro.util.GalroroTask;
import com.galroro.widget.FaceplayCard;
import com.galroro.widget.SuperConvertPopup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceplayFragment extends GalroroAbstractFragment {
    /**
     * Queue of fetched people not yet shown. The fetch task, the UI thread and the prefetch thread
     * all read or change it, each inside a block synchronized on the interned literal
     * "FETCH_USER".
     */
    private LinkedList<Person> persons = new LinkedList<Person>();
    /**
     * emptyArrayCount counts fetches that left the queue empty; popUser stops fetching once it
     * reaches 3. reportCount counts reports in a row, and selectedFilter is the index chosen in
     * the filter dialog.
     */
    private int emptyArrayCount, emptyAvatarVotes, reportCount, selectedFilter;
    /**
     * True while a FetchFaceplayUserTask is running; popUser and the filter dialog check it so
     * that two fetches do not overlap.
     */
    private boolean preloading;
    private int screenWidth;
    private ImageButton yesButton,noButton;
    private Button buyCard;
    private ViewGroup yesNoContainer,buyCardContainer;
    private FaceplayCard faceplayCard1, faceplayCard2;
    /**
     * Point to faceplayCard1 and faceplayCard2 in turn; the front card shows currPerson and the
     * back card shows nextPerson, and they are swapped after every finished swipe.
     */
    private FaceplayCard faceplayCardFront, faceplayCardBack;
    private Person currPerson,nextPerson,me;
    /**
     * fetchedUsers holds the ids already queued or shown, so later fetches drop repeats;
     * preloadedAvatar holds the avatar keys the prefetch thread knows are cached.
     */
    private ArrayList<String> fetchedUsers, preloadedAvatar;
    private PrefetchAvatarThread prefetchAvatarThread;
    private MatchListener matchListener;
    private SuperConvertPopup superConvertPopup;
    private SearchHandler searchHandler;
    private TextView buyCardMessage;
    private CountDownTimer countDownTimer;

    /**
     * Registered in onResume and removed in onPause, so swipe, payment and alert broadcasts are
     * handled only while the fragment is resumed.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if (actionName.equals("fpSwipe")) {
                swipeBroadcastProcess(intent);
            }
            else if (actionName.equals("faceplay_payment")) {
                processPayment(intent);
            }
            else if (actionName.equals("show_alert")) {
                // The message text is read before posting, so the Runnable only has to show it on
                // the UI thread.
                final String intentStr = intent.getExtras().getString("show_alert");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showAlert(getActivity(), "GCM received", intentStr);
                    }
                });
            }
        }
    };

    public void setMatchListener(MatchListener matchListener) {
        this.matchListener = matchListener;
    }

    /**
     * Updates the daily cards with the purchased amount and shows the next user.
     */
    private void processPayment(Intent intent) {

        // Missing extra gives 0. The stored count is replaced by the bought amount rather than
        // added to, and popUser then spends one step from it.
        int numCreds = intent.getIntExtra("faceplay_payment", 0);
        setDailyCards(numCreds);
        popUser();
    }


    /**
     * Handles the end of a swipe animation: restacks the views, swaps the front and back cards,
     * sends a vote for manual swipes and advances to the next person.
     */
    private void swipeBroadcastProcess(Intent intent) {
        int direction = intent.getIntExtra("direction", 0);
        boolean manual = intent.getBooleanExtra("manual", false);
        Log.i("dx", "Faceplay swipe finised, direction "+direction+", manual "+manual);
        //Set Z-Order of the cards
        getFragmentView().bringChildToFront(faceplayCardBack);
        getFragmentView().bringChildToFront(yesNoContainer);
        // On these older platforms, bringChildToFront needs an explicit re-layout and redraw
        // before the new order shows.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR1){
            getFragmentView().requestLayout();
            getFragmentView().invalidate();
        }

        //reset card front coordinates, and invert front/back after complete swipe to produce swiping loop!
        faceplayCardFront.getAnimator().resetPosition(faceplayCardFront);
        // Swaps the roles: the card now on top becomes the front, and the reset one becomes the
        // back that popUser will load with the next person.
        if (faceplayCardBack == faceplayCard1) {
            faceplayCardFront = faceplayCard1;
            faceplayCardBack = faceplayCard2;
        } else {
            faceplayCardFront = faceplayCard2;
            faceplayCardBack = faceplayCard1;
        }

        // The yes, no and report handlers send their own vote before animating, so a vote is sent
        // here only when the broadcast marks the swipe as manual. Direction 1 (left) maps to vote
        // "2" like the no button, and direction 2 (right) maps to vote "1" like the yes button.
        if (manual && currPerson != null) {
            if (direction == 1)
                new SendVoteTask().execute(currPerson.getId(), "2");
            if (direction == 2)
                new SendVoteTask().execute(currPerson.getId(), "1");
        }
        yesButton.setEnabled(true);
        noButton.setEnabled(true);

        // popUser moves nextPerson into currPerson and loads a new person onto the new back card.
        popUser();
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.content_swipe;
    }

    @Override
    protected void initAttributes() {
        super.initAttributes();

        loader = new HttpLoader();
        emptyArrayCount = 0;
        emptyAvatarVotes = 0;
        reportCount = 0;
        selectedFilter = 0;
        // Cached for swipeCard, which derives all animation distances from it.
        screenWidth = Utils.getScreenWidth(getContext());
        preloading = false;

        fetchedUsers = new ArrayList<String>();
        preloadedAvatar = new ArrayList<String>();

        // The prefetch thread lives for the whole fragment and is stopped only in onDestroy via
        // requestTerminate.
        prefetchAvatarThread = new PrefetchAvatarThread();
        prefetchAvatarThread.start();

        // The logged-in user; getDailyCards uses its gender, and getVotesPerDayByAge uses its age.
        me = um.getPersonFromLoginJson(getActivity());

        countDownTimer = null;
    }

    @Override
    protected void initControls(View v) {
        yesNoContainer = (ViewGroup)v.findViewById(R.id.yonContainer);

        faceplayCard1 = (FaceplayCard) v.findViewById(R.id.card1);
        faceplayCard2 = (FaceplayCard) v.findViewById(R.id.card2);

        buyCardContainer = (ViewGroup)v.findViewById(R.id.buyPremiumCardContainer);
        buyCardMessage = (TextView)v.findViewById(R.id.buyPremiumCardMessage);

        // Card 1 starts as the front and card 2 as the back; swipeBroadcastProcess alternates them
        // afterwards.
        faceplayCardBack = faceplayCard2;
        faceplayCardFront = faceplayCard1;

        //load square cards in landscape mode
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape both cards become squares three quarters of the screen height, e.g. a
            // 1080-pixel height gives 810 by 810.
            int size = Utils.getScreenHeight(getContext())*3/4;

            ViewGroup.LayoutParams lp = faceplayCard1.getLayoutParams();
            lp.width = size;
            lp.height = size;
            faceplayCard1.setLayoutParams(lp);

            lp = faceplayCard2.getLayoutParams();
            lp.width = size;
            lp.height = size;
            faceplayCard2.setLayoutParams(lp);
        }

        yesButton = (ImageButton) v.findViewById(R.id.yesButton);
        // A yes sends vote "1" right away and throws the card to the right (direction 2); the
        // swipe broadcast that follows does not vote again.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currPerson != null) {
                    new SendVoteTask().execute(currPerson.getId(), "1");
                    // Any yes or no vote restarts the report count, so only reports in a row lead
                    // to the confirmation dialog.
                    reportCount = 0;
                    swipeCard(2);
                }
            }
        });

        //No
        noButton = (ImageButton) v.findViewById(R.id.noButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currPerson != null) {
                    new SendVoteTask().execute(currPerson.getId(), "2");
                    reportCount = 0;
                    swipeCard(1);
                }
            }
        });

        buyCard = (Button)v.findViewById(R.id.buyPremiumCardButton);
        // A new popup is built on each click and shown anchored to the buy button.
        buyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Super Popup
                superConvertPopup = new SuperConvertPopup(getActivity(), searchHandler, MainActivity.getInstance());
                superConvertPopup.getSuperCreditValueTextView().setText("121");
                superConvertPopup.setMaxCredits(10);
                superConvertPopup.setPurchaseMode(true);
                superConvertPopup.updateViewsAccordingCredits();
                superConvertPopup.showPopup(buyCard);
            }
        });

        // getDailyCards also applies the new-day refill. With a negative count, meaning no usable
        // age, no first fetch is started.
        if (getDailyCards() >= 0)
            new FetchFaceplayUserTask().execute();
    }

    @Override
    protected void initDialogs() {
        super.initDialogs();
    }

    /**
     * Shown when the daily count is negative. On OK it closes the drawer if the host is a
     * GalroroDrawerActivity, opens the profile editor as a new task and finishes the current
     * activity.
     */
    void showNoAgeSet() {
        final Activity activity = getActivity();
        final Context context = activity;
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.profile_no_age))
                    .setTitle(R.string.app_name)
                    .setIcon(R.drawable.common_signin_btn_icon_dark)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            if (context instanceof GalroroDrawerActivity)
                                ((GalroroDrawerActivity)context).hideDrawer();

                            Intent intent=new Intent(getContext(),ProfileEditActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                            if (activity!=null){
                                activity.finish();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Advances the card stack by one person and spends daily cards for it. It is also called for
     * the very first display, so loading the first person costs cards too.
     */
    private void popUser() {
        int dailyCards = getDailyCards();
        if (dailyCards < 0) {
            showNoAgeSet();
        } else {
            Log.i("dx", "popUser: daily cards:" + dailyCards);
            if (isAdded()) {
                // Negative counts were handled above, so this branch means exactly zero cards
                // left: checkDailyCards hides the stack and shows the buy panel with a countdown.
                if (dailyCards <= 0) {
                    checkDailyCards();
                } else {
                    //set visibility of cards and control panels
                    if (faceplayCardBack.getVisibility() == View.GONE)
                        faceplayCardBack.setVisibility(View.VISIBLE);
                    if (faceplayCardFront.getVisibility() == View.GONE)
                        faceplayCardFront.setVisibility(View.VISIBLE);
                    if (yesNoContainer.getVisibility() == View.GONE)
                        yesNoContainer.setVisibility(View.VISIBLE);
                    if (buyCardContainer.getVisibility() == View.VISIBLE)
                        buyCardContainer.setVisibility(View.GONE);

                    // Each step costs 10 from the stored count, or 1 for a debug user. A stored
                    // 200 becomes 190 for a normal user, so 200 lasts 20 people.
                    int multiplicator = 10;
                    if (Utils.isDebugUser(getContext(), loader) == true) {
                        multiplicator = 1;
                    }

                    setDailyCards(dailyCards - 1 * multiplicator);

                    Log.i("dx", "popUser: before, currPerson=" + String.valueOf(currPerson) + " nextPerson=" + String.valueOf(nextPerson));

                    // Without a next person there is nothing to move forward, so only a fetch is
                    // started, unless three fetches already came back empty or one is running.
                    if (nextPerson == null) {
                        //User preloading
                        if (emptyArrayCount < 3 && !preloading)
                            new FetchFaceplayUserTask().execute();
                    } else {
                        // prevPerson stays null only on the first display or after a filter reset,
                        // which decides below whether the front card must be loaded.
                        Person prevPerson = currPerson;
                        currPerson = nextPerson;

                        // Pausing makes the prefetch thread leave its scan of the queue early, so
                        // it gives up the shared lock sooner.
                        if (prefetchAvatarThread != null) {
                            prefetchAvatarThread.setPausing(true);
                        }
                        synchronized ("FETCH_USER") {
                            nextPerson = persons.poll();
                        }
                        if (prefetchAvatarThread != null) {
                            prefetchAvatarThread.setPausing(false);
                        }

                        Log.i("dx", "popUser: after poll, currPerson=" + String.valueOf(currPerson) + " nextPerson=" + String.valueOf(nextPerson) + " remains=" + persons.size());

                        String remaining = "";
                        for (int i = 0; i < Math.min(10, persons.size()); i++) {
                            remaining += " " + String.valueOf(persons.get(i));
                        }

                        Log.i("dx", "popUser: last 10 remaining users: " + remaining);

                        // Normally the front card already shows currPerson, because it was loaded
                        // as the back card one step earlier; only a fresh start has to load it
                        // here.
                        if (prevPerson == null) {
                            faceplayCardFront.loadUser(currPerson);
                        }
                        if (nextPerson != null) {
                            faceplayCardBack.loadUser(nextPerson);
                        }

                        // Refills ahead of time when fewer than 3 people are waiting, so the stack
                        // rarely runs dry between fetches.
                        if (nextPerson == null || persons.size() < 3) {
                            Log.i("dx", "popUser: nextPerson=NULL or preload, fetching more users");
                            //User fetching
                            if (emptyArrayCount < 3 && !preloading)
                                new FetchFaceplayUserTask().execute();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * The first two reports in a row act at once; from the third on, each one asks for
     * confirmation. A report throws the card left and sends vote "3".
     */
    public void onReportClicked() {
        reportCount++;
        if (reportCount < 3) {
            if (currPerson != null) {
                swipeCard(1);
                new SendVoteTask().execute(currPerson.getId(), "3");
            }
        } else {
            if (isAdded()) {
                new AlertDialog.Builder(getActivity()).setTitle(getContext().getString(R.string.drawer_faceplay))
                        .setMessage(getContext().getString(R.string.faceplay_report_dlg_text))
                        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (currPerson != null) {
                                    swipeCard(1);
                                    new SendVoteTask().execute(currPerson.getId(), "3");
                                }
                            }
                        })
                        .setNegativeButton(getString(android.R.string.no), null)
                        .show();
            }
        }
    }

    /**
     * Shows the filter choice; picking one drops all queued and shown people and the duplicate
     * history, then fetches again with the new filter index.
     */
    public void onFilterClicked() {
        if (isAdded()) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.faceplay_drawer_show_users_title)
                    .setSingleChoiceItems(R.array.faceplay_drawer_show_users_options,
                            selectedFilter,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i("dx", "Faceplay report: " + which);

                                    selectedFilter = which;

                                    // Clearing fetchedUsers lets people seen before appear again
                                    // under the new filter. With currPerson null, the next fetch
                                    // result loads the front card afresh.
                                    fetchedUsers.clear();
                                    currPerson = null;
                                    nextPerson = null;
                                    if (prefetchAvatarThread != null) {
                                        prefetchAvatarThread.setPausing(true);
                                    }
                                    synchronized ("FETCH_USER") {
                                        persons.clear();
                                    }
                                    if (prefetchAvatarThread != null) {
                                        prefetchAvatarThread.setPausing(false);
                                    }
                                    if (!preloading)
                                        new FetchFaceplayUserTask().execute();

                                    dialog.dismiss();
                                }
                            }).create().show();
        }
    }


    //Triggers card swipe animation
    private void swipeCard(int direction) {

        // Direction 1 throws left and 2 throws right. With a 1080-pixel width the card ends at x
        // -1440 (or +1440), y -720, and center -540 (or +540), over 700 ms.
        int endDistX = -screenWidth * 4 / 3;
        int endDistCenter = -screenWidth / 2;

        if (direction == 2) {
            endDistX = -endDistX;
            endDistCenter = -endDistCenter;
        }

        // The buttons stay disabled until the swipe broadcast or the vote task enables them, so a
        // second vote cannot start mid-animation.
        yesButton.setEnabled(false);
        noButton.setEnabled(false);
        faceplayCardFront.getAnimator().startAnimate(faceplayCardFront,
                700,
                0, endDistX, //start x, end x
                0, -screenWidth * 2 / 3, //start y, end y
                0, endDistCenter, //start center, end center
                direction,//swipe direction
                false);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
                messageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        //reset the billing helper's in-progress flag
        if (MainActivity.mBillingHelper != null)
            MainActivity.mBillingHelper.mAsyncInProgress = false;

        // The action names must match the ones checked in messageReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("fpSwipe");
        filter.addAction("faceplay_payment");
        filter.addAction("show_alert");

        LocalBroadcastManager.getInstance(
                getContext()).registerReceiver(messageReceiver, filter);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread checks the flag only between passes, so it stops after its current download
        // and sleep.
        if(prefetchAvatarThread!=null){
            prefetchAvatarThread.requestTerminate();
        }
        // Prevents onFinish from calling popUser after the fragment is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Cards granted per day: 200 under age 30, otherwise 100. An age of 0 or no user gives -1,
     * which popUser treats as "no age set".
     */
    private int getVotesPerDayByAge() {
        if (me == null)
            return -1;
        long age = me.getAgeLong();
        int ret;
        if(age<30){
            ret = 200;
        }else{
            ret=100;
        }
        if (0 == age)
            ret = -1;

        Log.i("dx", "Votes Per AGE="+ret);

        return ret;
    }

    /**
     * Returns the cards left today and refills the stored count when the calendar day has changed.
     * It returns 0 when the fragment is detached, so callers then act as if no cards were left.
     */
    private int getDailyCards() {
        int ret = 0;
        //Female users get a fixed card count
        if (me!=null && "female".equals(me.getGender())) {
            Log.d("dx", "Unlimited votes for female! How unfair life is...");
            ret = 100;
        } else {
            //Daily Cards calculation
            Date now = new Date();
            if(isAdded()) {
                Activity activity = getActivity();
                if (activity != null) {
                    Date last;

                    String lastDailyDateString = Prefs.getPrefString(
                            activity, "fp_daily_last_day", "");
                    // With no stored date, last is set to yesterday, so the first call ever counts
                    // as a new day and grants the age-based amount.
                    if (!TextUtils.isEmpty(lastDailyDateString)) {
                        last = Utils.parseDate(lastDailyDateString);
                    } else {
                        last = Utils.addDay(now, -1);
                    }

                    // Compares local calendar year, month and day only, so the refill happens on
                    // the first call after midnight whatever the time of day.
                    if (last.getYear() == now.getYear() &&
                            last.getMonth() == now.getMonth() &&
                            last.getDate() == now.getDate()) {
                        Log.i("dx", "Meh, same day, no free cards.");
                    } else {
                        Log.i("dx", "Welcome to a new day. " +
                                "Last=" + Utils.formatSimpleDate(last) + ", " +
                                "Now=" + Utils.formatSimpleDate(now));

                        // Storing today's date first makes later calls today take the same-day
                        // branch and keep the stored count.
                        Prefs.storePrefString(activity, "fp_daily_last_day",
                                Utils.formatSimpleDate(now));
                        setDailyCards(getVotesPerDayByAge());
                    }

                    // The age-based amount is used as a default when no count has been stored yet.
                    ret = Prefs.getPrefInt(activity, "fp_daily_votes",
                            getVotesPerDayByAge());

                    Log.i("dx", "Remaining cards=" + ret);
                }
            }
        }
        return ret;
    }

    /**
     * Does nothing when the fragment has no activity, so a payment or deduction at that moment is
     * lost.
     */
    private void setDailyCards(int value) {
        Activity activity = getActivity();
        if (activity != null) {
            Prefs.storePrefInt(activity, "fp_daily_votes", value);
            Log.e("dx", "Setting cards="+value);
        }
    }

    /**
     * Sets countdown when member ran out of faceplay items
     */

    private void checkDailyCards() {
        // Re-reads the count, so a day change since popUser ran refills it and leaves the cards
        // visible.
        if (getDailyCards() <= 0) {
            Log.i("Faceplay", "No more card left. Hiding cards on attach");
            faceplayCardBack.setVisibility(View.GONE);
            faceplayCardFront.setVisibility(View.GONE);
            yesNoContainer.setVisibility(View.GONE);
            buyCardContainer.setVisibility(View.VISIBLE);

            // Only one countdown runs at a time; onFinish clears the field so a later run can
            // start a new one.
            if (countDownTimer == null) {
                Date now = new Date();
                Date tommorow = Utils.addDay(now, 1);
                tommorow.setHours(0);
                tommorow.setMinutes(0);
                tommorow.setSeconds(30);

                // Counts down to 00:00:30 of the next day; at 23:00:00 the diff is 3,630,000 ms.
                long diff = tommorow.getTime() - now.getTime();

                countDownTimer = new CountDownTimer(diff, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // With 3,725,000 ms left this gives 3725 seconds: 1 hour, 2 minutes and 5
                        // seconds. The diff is under a day, so the hour value never reaches the
                        // modulo.
                        int seconds = (int) (millisUntilFinished / 1000) % 60;
                        int minutes = (int) ((millisUntilFinished / 1000) / 60) % 60;
                        int hours = (int) (((millisUntilFinished / 1000) / 60) / 60) % 60;

                        if (isAdded())
                            buyCardMessage
                                    .setText(getString(R.string.buy_card_message,
                                            hours, minutes, seconds));
                    }

                    @Override
                    public void onFinish() {
                        // Clearing first lets popUser's call into checkDailyCards start a new
                        // timer if the new day still has no cards.
                        countDownTimer = null;
                        if (isAdded())
                            popUser();
                    }
                };
                countDownTimer.start();
            }
        }
    }

    /**
     * Downloads 600px avatars for queued people in the background, one per pass with a 250 ms
     * pause between passes, so cards show faster.
     */
    private class PrefetchAvatarThread extends Thread {
        /**
         * Volatile, so flag changes from the UI thread or fetch task are seen at the thread's next
         * check.
         */
        private volatile boolean isTerminating, isPausing;

        public PrefetchAvatarThread() {
            isTerminating = false;
            isPausing = false;
        }

        public void run() {
            while (!isTerminating) {
                if (!isPausing) {
                    Person preloadPerson = null;
                    // Holds the shared lock only to scan the queue. It picks the first person
                    // whose avatar is neither known as preloaded nor in the disk cache, and
                    // records cached ones on the way.
                    synchronized ("FETCH_USER") {
                        for (Person person : persons) {
                            // Checked on every element, so a pause request ends the scan early and
                            // frees the lock for the thread waiting on it.
                            if (isPausing) break;

                            String avaId = "600px_" + person.getAvatar();
                            if (preloadedAvatar.contains(avaId))
                                continue;

                            if (!avatarManager.isInDiskCache(avaId)) {
                                preloadPerson = person;
                                break;
                            } else {
                                preloadedAvatar.add(avaId);
                            }
                        }
                    }

                    // The download happens outside the lock, so the queue stays free during slow
                    // network work. A failed save is not recorded and is retried on a later pass.
                    if (preloadPerson != null) {
                        if (avatarManager.saveAvatarFromHttp(
                                "600px_" + preloadPerson.getAvatar()
                                , "/avatars/")) {
                            preloadedAvatar.add("600px_" + preloadPerson.getAvatar());
                        }
                    }
                }

                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {}
            }
        }

        public void requestTerminate() {
            isTerminating = true;
        }

        public void setPausing(boolean isPausing) {
            this.isPausing = isPausing;
        }
    }

    /**
     * Fetches a batch of people for the current filter, drops repeats, appends the rest to the
     * queue and fills nextPerson if empty. The result is "" on success, the error text on failure,
     * or the raw "no avatar" reply.
     */
    private class FetchFaceplayUserTask extends GalroroTask<Integer,Void,String> {

        @Override
        protected String doInBackground(Integer... params) {
            // Also set in the background, so callers that read it while this runs skip starting
            // another fetch.
            preloading = true;

            String urlParam = "/facePlay.php";
            // Filter index 0 sends no type; 1, 2 and 3 add type all, male and female. Any other
            // index also sends no type.
            switch (selectedFilter) {
                case 0:
                    break;
                case 1:
                    urlParam += "?type=all";
                    break;
                case 2:
                    urlParam += "?type=male";
                    break;
                case 3:
                    urlParam += "?type=female";
                    break;
            }
            String respJson = loader.getHttpDataString(urlParam);

            String msg = String.format("%s sz=%d response=%s",
                    "/facePlay.php", respJson.length(), respJson);
            Log.i("dx", msg);

            Activity activity = getActivity();

            // A "no avatar" reply skips parsing and is returned as it is, for checkNoAvatar in
            // onPostExecute.
            if (!"no avatar".equals(respJson)) {
                String error = Utils.checkResponseError(activity,respJson);
                // An empty error string means the reply passed the check and can be parsed; a
                // parse failure is only printed, and the queue is left unchanged.
                if (error.equals("")) {
                    try {
                        JSONObject json = new JSONObject(respJson);
                        JSONArray personJson = json.getJSONArray("response");

                        GalroroProfiler profiler = new GalroroProfiler();

                        profiler.startProfiling();
                        Type listType = new TypeToken<List<Person>>() {
                        }.getType();
                        List<Person> personArray = new Gson().fromJson(personJson.toString(), listType);
                        profiler.endProfiling("Finished decoding from json");

                        // Walks backwards so removals don't shift entries still to be visited. Ids
                        // [a, b, a] with an empty history give [b, a]: the last a is kept and the
                        // first removed.
                        for (int i = personArray.size() - 1; i >= 0; i--) {
                            String checkId = personArray.get(i).getId();
                            if (fetchedUsers.contains(checkId)) {
                                Log.i("dx", "Detected shown/duplicated user: "
                                        + personArray.get(i).getId());
                                personArray.remove(i);
                            } else {
                                fetchedUsers.add(checkId);
                            }
                        }

                        if (prefetchAvatarThread != null) {
                            prefetchAvatarThread.setPausing(true);
                        }
                        synchronized ("FETCH_USER") {
                            persons.addAll(personArray);
                        }
                        if (prefetchAvatarThread != null) {
                            prefetchAvatarThread.setPausing(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Counts fetches after which nothing is waiting; popUser stops fetching after 3 of
                // these. It is reset to 0 only in initAttributes.
                if (persons == null || persons.size() == 0)
                    emptyArrayCount++;
                else {
                    // Filling nextPerson here lets onPostExecute's popUser move it straight into
                    // currPerson on the first load.
                    if (nextPerson == null) {
                        if (prefetchAvatarThread != null) {
                            prefetchAvatarThread.setPausing(true);
                        }
                        synchronized ("FETCH_USER") {
                            nextPerson = persons.poll();
                        }
                        if (prefetchAvatarThread != null) {
                            prefetchAvatarThread.setPausing(false);
                        }
                    }
                }

                preloading = false;
                // On success this turns the result into "", which onPostExecute takes as the
                // signal to show people.
                respJson = error;
            }

            preloading = false;
            return respJson;
        }

        @Override
        protected void onPostExecute(String result) {
            Activity activity = getActivity();

            // A "no avatar" result is handled inside checkNoAvatar
            if (!Utils.checkNoAvatar(activity, result)){
                if (result.equals("")) {
                    Log.i("dx", "FetchFaceplayUserTask onPostExecute: currPerson=" + String.valueOf(currPerson) + " nextPerson=" + String.valueOf(nextPerson)
                            + " frontShowingId=" + faceplayCardFront.getShowingId() + " backShowingId=" + faceplayCardBack.getShowingId());

                    // On a first load, popUser moves nextPerson into currPerson, loads it onto the
                    // front card and polls a new nextPerson for the back card.
                    if(currPerson==null) {
                        popUser();
                    }
                    // Covers the case where popUser ran without a next person: the freshly filled
                    // queue supplies one for the back card.
                    if(nextPerson==null){
                        if (prefetchAvatarThread != null) {
                            prefetchAvatarThread.setPausing(true);
                        }
                        synchronized ("FETCH_USER") {
                            nextPerson = persons.poll();
                        }
                        if (prefetchAvatarThread != null) {
                            prefetchAvatarThread.setPausing(false);
                        }

                        if (nextPerson != null) {
                            faceplayCardBack.loadUser(nextPerson);
                        }
                    }
                }else{
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.faceplay_error) + ": " + result,
                            Toast.LENGTH_LONG).show();
                }
                // Resumes prefetching after onPreExecute paused it, for both the success and the
                // error path.
                prefetchAvatarThread.setPausing(false);
            }
        }

        @Override
        protected void onPreExecute() {
            if (prefetchAvatarThread != null) {
                prefetchAvatarThread.setPausing(true);
            }
        }
    }

    /**
     * Sends one vote: params[0] is the user id and params[1] the vote code ("1" yes, "2" no, "3"
     * report). The result is "MATCH", an error text or "".
     */
    private class SendVoteTask extends AsyncTask<String,Void,String> {
        private String matchedId;
        @Override
        protected String doInBackground(String... params) {
            // Kept in a field so onPostExecute can pass the same id to the match listener.
            matchedId = params[0];
            String url = String.format("%s?userid=%s&vote=%s",
                    "/facePlayVote.php",
                    params[0],
                    params[1]);
            String respJson=loader.getHttpDataString(url);
            Log.d("dx",url+" response="+respJson);

            String responseVal = Utils.getJsonValue(respJson, "response");
            if (!TextUtils.isEmpty(responseVal)) {
                Log.i("debug", responseVal);
                // A match plays the sound and is handed to PushManager already in the background,
                // before the UI is told in onPostExecute.
                if ("MATCH".equalsIgnoreCase(responseVal)) {
                    StatusBarNotificationManager.playSoundNewMatch();
                    PushManager.processNewMatch(Receiver.mContext, matchedId, false);
                } else {
                    // Any other response value is replaced by the error text from
                    // checkResponseError, which onPostExecute shows as a toast unless it is "no
                    // avatar".
                    responseVal = Utils.checkResponseError(getContext(), respJson);
                }
            } else {
                // No response value counts as a silent success: nothing is shown.
                responseVal = "";
            }

            return responseVal;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!TextUtils.isEmpty(result)) {
                if ("MATCH".equalsIgnoreCase(result)) {
                    if (matchListener != null) {
                        matchListener.popupMatchFragment(matchedId);
                    }
                } else if (!result.equals("no avatar")) {
                    Toast.makeText(getContext(), getContext().getString(R.string.faceplay_error) + ": " + result, Toast.LENGTH_LONG).show();
                }
            }

            // Re-enables voting here as well as in the swipe handler, so whichever finishes last
            // leaves the buttons enabled.
            noButton.setEnabled(true);
            yesButton.setEnabled(true);

            //Ask the user to set an avatar after 5 votes made without one
            if (isAdded()) {
                // Counts votes made while the user's own avatar is "default.jpg". The count never
                // goes down, so from the fifth such vote on, every later vote shows the dialog.
                if (um.getMyAvatar(getContext()).equals("default.jpg")) {
                    emptyAvatarVotes++;
                }
                // Both OK and cancelling the dialog open the profile editor with the update flag
                // and finish the activity, so the user cannot stay on this screen.
                if (emptyAvatarVotes >= 5) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getContext().getString(R.string.faceplay_help_text))
                            .setTitle(R.string.app_name)
                            .setIcon(R.drawable.common_signin_btn_icon_dark)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
                                    intent.putExtra("update profile", "true");
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
                                    intent.putExtra("update profile", "true");
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            noButton.setEnabled(false);
            yesButton.setEnabled(false);
        }
    }

    /**
     * Told the matched user id when a vote response says "MATCH"; set through setMatchListener.
     */
    public interface MatchListener {
        void popupMatchFragment(String matchedId);
    }

    /**
     * Handler passed to the super credits popup.
     *
     */
    static class SearchHandler extends Handler{

        /**
         * A weak reference, so a pending message does not keep the activity in memory.
         */
        private WeakReference<Activity> parentRef;

        @Override
        public void handleMessage(Message msg) {

            Activity activity = parentRef.get();

            int what = msg.what;

        }

    }
}
