// Stand-in for the login screen of the Ini3 sign-in SDK (a sign-in service is not rebuilt here):
// a user id typed into a small form signs in with a new random token; "logout" = "1" signs out at once.
package com.ini3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public class Ini3LoginActivity extends Activity {

	static final String LIB_VERSION = "1.0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ("1".equals(getIntent().getStringExtra("logout"))) {
			setResult(RESULT_OK, new Intent().putExtra("LibVersion", LIB_VERSION));
			finish();
			return;
		}

		final EditText userId = new EditText(this);
		userId.setHint("User ID");
		Button login = new Button(this);
		login.setText("Login");
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = userId.getText().toString().trim();
				if (id.length() == 0) {
					cancel("-1", "User ID is empty");
					return;
				}
				setResult(RESULT_OK, new Intent()
						.putExtra("UserID", id)
						.putExtra("UserToken", UUID.randomUUID().toString())
						.putExtra("BindType", "Ini3")
						.putExtra("LibVersion", LIB_VERSION));
				finish();
			}
		});

		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(userId);
		form.addView(login);
		setContentView(form);
	}

	@Override
	public void onBackPressed() {
		cancel("-2", "Login canceled");
	}

	private void cancel(String retVal, String retDesc) {
		setResult(RESULT_CANCELED, new Intent().putExtra("retVal", retVal).putExtra("retDesc", retDesc));
		finish();
	}
}
