package com.galroro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galroro.R;
import com.galroro.classes.Person;
import com.galroro.util.Log;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Last tour page: login, signup, Facebook and Google buttons. The host activity does the work
 * through OnTourMainListener.
 */
public class TourMainFragment extends Fragment {

    private OnTourMainListener callback;
    private CallbackManager fbCallbackManager;

    public interface OnTourMainListener {
        void onLoginPressed();
        void onSignupPressed();
        /**
         * A Facebook login: person carries name, state = email, age = birthday (yyyy-MM-dd or
         * null), gender, avatar URL and country = the Facebook access token; graphResp is the raw
         * Graph reply.
         */
        void onStartFbLogin(Person person, String graphResp);
        void onStartGoogleSignup();
    }

    public TourMainFragment() {
    }

    public static TourMainFragment newInstance() {
        return new TourMainFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnTourMainListener) {
            callback = (OnTourMainListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement OnTourMainListener");
        }
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tour_main, container, false);

        root.findViewById(R.id.tour_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onLoginPressed();
                }
            }
        });
        root.findViewById(R.id.tour_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSignupPressed();
                }
            }
        });
        root.findViewById(R.id.tour_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFacebookLogin();
            }
        });
        root.findViewById(R.id.tour_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onStartGoogleSignup();
                }
            }
        });
        return root;
    }

    private void startFacebookLogin() {
        if (fbCallbackManager == null) {
            fbCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    requestFacebookProfile(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    Log.d("FB", "login cancelled");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.e("FB", "login failed: %s", error.toString());
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday"));
    }

    private void requestFacebookProfile(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject me, GraphResponse response) {
                if (me == null || callback == null) {
                    Log.e("FB", "no profile: %s", response == null ? "" : String.valueOf(response.getError()));
                    return;
                }
                Person person = new Person();
                person.setName(me.optString("name", null));
                person.setState(me.optString("email", null));
                person.setAge(toServerDate(me.optString("birthday", null)));
                person.setGender(me.optString("gender", null));
                person.setAvatar("https://graph.facebook.com/" + me.optString("id") + "/picture?type=large");
                person.setCountry(accessToken.getToken());
                callback.onStartFbLogin(person, response.getRawResponse());
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /** Facebook's "MM/dd/yyyy" as "yyyy-MM-dd"; null when absent or unreadable. */
    private static String toServerDate(String fbDate) {
        if (fbDate == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(fbDate));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fbCallbackManager != null) {
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
