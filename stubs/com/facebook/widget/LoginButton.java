/*
 * Stand-in for the Facebook SDK's LoginButton, sign-in not rebuilt: a tap while logged out opens
 * the Session stand-in, fetches "me" from the Graph stand-in and hands the user (null when that
 * failed) to the UserInfoChangedCallback; a tap while logged in closes the session and hands null.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    private UserInfoChangedCallback userInfoChangedCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in");
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Session session = Session.getActiveSession();
                // An open session is closed at once, whereas the SDK's LoginButton by default
                // first asks the user to confirm logging out.
                if (session != null && session.isOpened()) {
                    session.close();
                    setText("Log in");
                    userInfoFetched(null);
                } else {
                    setText("Log out");
                    fetchUserInfo(Session.openActiveSession());
                }
            }
        });
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoChangedCallback = callback;
    }

    private void fetchUserInfo(Session session) {
        new RequestAsyncTask(new Request(session, "me", null, HttpMethod.GET, new Request.Callback() {
            public void onCompleted(Response response) {
                userInfoFetched((GraphUser) response.getGraphObject());
            }
        })).execute();
    }

    private void userInfoFetched(GraphUser user) {
        if (userInfoChangedCallback != null) {
            userInfoChangedCallback.onUserInfoFetched(user);
        }
    }
}
