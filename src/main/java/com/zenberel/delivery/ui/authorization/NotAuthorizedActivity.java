package com.zenberel.delivery.ui.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenberel.delivery.Analytics;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;

/**
 * Signed-out screen, opened by the profile button while nobody is signed in and after logout. Like
 * the sign-in panel of OrdersActivity, it offers signing in (AuthorizationActivity) and registering
 * (RegistrationActivity). It closes itself as soon as a user is signed in.
 */
public class NotAuthorizedActivity extends BaseActivity implements AuthorizationManager.OnCurrentUserChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_authorized_activity);

        ((ActivityBar) findViewById(R.id.activityBar)).setTitle(R.string.not_authorized_title);

        Button loginView = (Button) findViewById(R.id.loginView);
        Button regView = (Button) findViewById(R.id.regView);

        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NotAuthorizedActivity.this, AuthorizationActivity.class);
                startActivity(i);
            }
        });
        regView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackRegistrationAction(NotAuthorizedActivity.this, "", Analytics.RegistrationAction.OPENED_REGISTRATION_FORM, null);
                Intent i = new Intent(NotAuthorizedActivity.this, RegistrationActivity.class);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sign-in and registration open the profile on top of this screen; coming back to it
        // signed in has nothing left to offer.
        if (AuthorizationManager.getInstance().getCurrentUser() != null) {
            finish();
        } else {
            AuthorizationManager.getInstance().addOnCurrentUserChangedListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AuthorizationManager.getInstance().removeOnCurrentUserChangedListener(this);
    }

    @Override
    public void onCurrentUserChanged(User newUser) {
        if (newUser != null) {
            finish();
        }
    }
}
