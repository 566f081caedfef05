package com.solvator.petmatchapp.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.solvator.petmatchapp.Application;
import com.solvator.petmatchapp.R;

/**
 * Asks the user to rate the app. OK records the user as rated and opens the app's store page;
 * Cancel counts one more dismissal.
 */
public class RateDialog extends Dialog {

	public RateDialog(final Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rate_dialog);

		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Application.setUserRated();
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
				dismiss();
			}
		});

		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Application.updateUserCancelRateCounter(Application.getUserCancelRateCounter() + 1);
				dismiss();
			}
		});
	}
}
