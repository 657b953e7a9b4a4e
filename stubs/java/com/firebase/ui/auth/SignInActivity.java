package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Stand-in for FirebaseUI Auth (it does not run without Firebase Authentication, which is not served): the sign-in screen. It shows the app's logo, the providers offered and the terms and
 * privacy links; an e-mail address typed in signs that user in (FirebaseAuth) and the screen
 * finishes with RESULT_OK. Backing out gives RESULT_CANCELED.
 */
public class SignInActivity extends Activity {
    static final String EXTRA_PROVIDERS = "providers";
    static final String EXTRA_LOGO = "logo";
    static final String EXTRA_TOS = "tos";
    static final String EXTRA_PRIVACY = "privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        ImageView logo = new ImageView(this);
        logo.setImageResource(getIntent().getIntExtra(EXTRA_LOGO, 0));
        layout.addView(logo);

        TextView providers = new TextView(this);
        providers.setText("Sign in with " + getIntent().getStringArrayListExtra(EXTRA_PROVIDERS));
        layout.addView(providers);

        final EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = email.getText().toString().trim();
                if (!address.contains("@")) {
                    email.setError("Enter an e-mail address");
                    return;
                }
                FirebaseAuth.getInstance().signInWithEmail(address);
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
        layout.addView(signIn);

        TextView links = new TextView(this);
        links.setText("Terms: " + getIntent().getStringExtra(EXTRA_TOS) + "\nPrivacy: "
                + getIntent().getStringExtra(EXTRA_PRIVACY));
        layout.addView(links);
        setContentView(layout);
    }
}
