/*
 * Shows a yes-or-no prompt asking whether to connect to a remote device, titled with
 * bluetoothservice.REMOTE_DEVICENAME followed by the "query_connect" text. Both buttons, and the A
 * button acting on the focused view, finish the activity with RESULT_OK and an extra holding "yes"
 * or "no". The layout, ids and text are found by name in the package given by
 * FoxActivity_Core.PackageName, and the static Questconnactivity holds the live instance from
 * onCreate until onDestroy.
 */
package com.fenrovio.fox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class questconnactivity extends Activity {
	public static questconnactivity Questconnactivity = null;
	/**
	 * Used as the key of the result extra, whose value is "yes" or "no".
	 */
	public static String QUESTION_RESULT = "NONE";

	private int res_layout_questcon;
	private int res_string_quest;
	private int res_id_button_yes;
	private int res_id_button_no;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Questconnactivity	= this;
	    // Resolved by name at run time; getIdentifier returns 0 for a missing name, so these
	    // resources must exist in that package.
	    res_layout_questcon = getResources().getIdentifier("questcon", "layout", FoxActivity_Core.PackageName);
	    res_id_button_yes =  getResources().getIdentifier("button_yes", "id",FoxActivity_Core.PackageName);
    	res_id_button_no  =  getResources().getIdentifier("button_no", "id",FoxActivity_Core.PackageName);
    	res_string_quest =  getResources().getIdentifier("query_connect", "string",FoxActivity_Core.PackageName);
	    // Window features have to be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(res_layout_questcon);

		String questText = getResources().getText(res_string_quest).toString();
		String title = bluetoothservice.REMOTE_DEVICENAME+" "+questText;
		setTitle(title);

	    Button Buttonyes = (Button)findViewById(res_id_button_yes);
	    Buttonyes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(QUESTION_RESULT,"yes");
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button Buttonno = (Button)findViewById(res_id_button_no);
		Buttonno.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(QUESTION_RESULT,"no");
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean ret = true;
    	if(keyCode == KeyEvent.KEYCODE_BUTTON_A)
    	{
			View v = this.getCurrentFocus();
			if (v != null) {
				if (res_id_button_yes == v.getId()) {
					Intent intent = new Intent();
					intent.putExtra(QUESTION_RESULT, "yes");
					setResult(RESULT_OK, intent);
					finish();
				} else {
					Intent intent = new Intent();
					intent.putExtra(QUESTION_RESULT, "no");
					setResult(RESULT_OK, intent);
					finish();
				}
			}
    	}
    	else
    	{
    		ret = super.onKeyUp(keyCode, event);
    	}
    	return ret;
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static only if it still refers to this instance, so a newer instance set in
		// onCreate is kept.
		if (Questconnactivity == this)
			Questconnactivity = null;
	}
}
