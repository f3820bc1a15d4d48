package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the Facebook SDK's sign-in screen: it shows the permissions asked and answers
 * "Log in" as RESULT_OK, "Cancel" or Back as RESULT_CANCELED.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView permissions = new TextView(this);
		permissions.setText("Facebook asks for: " + getIntent().getStringArrayListExtra(Session.EXTRA_PERMISSIONS));
		layout.addView(permissions);
		Button login = new Button(this);
		login.setText("Log in");
		login.setOnClickListener(v -> answer(RESULT_OK));
		layout.addView(login);
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(v -> answer(RESULT_CANCELED));
		layout.addView(cancel);
		setContentView(layout);
	}

	private void answer(int result) {
		setResult(result);
		finish();
	}
}
