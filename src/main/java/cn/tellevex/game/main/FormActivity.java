/*
 * Builds a form screen in code from Intent extras: an OK button at top right, Cancel to its left,
 * then one label, text field or digits-only field per entry. Each entry is stacked below the
 * previous one through a chain of view ids. On OK the IWindow held by GameMainLogic checks the
 * form through formCallback. A non-null string is shown in an alert and the form stays open, while
 * null clears the stored window and closes. Cancel and Back also clear the stored window, and
 * callers read entry i back through get(i).
 */
package cn.tellevex.game.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zaldelor.window.IWindow;
import cn.yrgs.game.main.R;

public class FormActivity extends Activity {

	/**
	 * OK_ID is both the OK button's id and the base of the id chain: entry i gets id i + OK_ID + 1
	 * and sits BELOW id i + OK_ID, so entry 0 (id 2) sits below OK (id 1) and entry 1 (id 3) below
	 * entry 0.
	 */
	private static final int OK_ID = 1;
	
	private RelativeLayout formLayout = null;	//根布局
	
	private Bundle bundle = null;
	
	private Intent intent = null;
	
	private int WC = RelativeLayout.LayoutParams.WRAP_CONTENT;
	
	private int FR = RelativeLayout.LayoutParams.FILL_PARENT;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics(); 
    	dm = getApplicationContext().getResources().getDisplayMetrics();
    	int screenWidth = dm.widthPixels;
		formLayout = new RelativeLayout(this);
		setContentView(formLayout);
		Button ok  = new Button(this);
		// string 2: OK label
		ok.setText(GameMainLogic.getString(2));
		RelativeLayout.LayoutParams bottomlp = new RelativeLayout.LayoutParams(
				WC,WC);
		// Each button takes a quarter of the screen width, for example 120 px on a 480 px wide
		// screen.
		bottomlp.width = screenWidth / 4;
		bottomlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ok.setLayoutParams(bottomlp);
		formLayout.addView(ok);
		ok.setId(OK_ID);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					IWindow win = GameMainLogic.getInstance()
							.getFormWindow();
					// The window gets this activity so it can read the fields through get(index);
					// a non-null result is the message to show.
					String res = win.formCallback(FormActivity.this);
					if (res != null) {
						AlertDialog alert = new AlertDialog.Builder(
								FormActivity.this).create();
						MyClick click = new MyClick();
						alert.setIcon(R.drawable.alert);
						alert
								.setTitle(GameMainLogic
										.getString(5));
						alert.setButton(GameMainLogic
								.getString(2), click);
						alert.setMessage(res);
						alert.show();
					} else {
						// A null result means the form was accepted, so the stored window is
						// cleared before closing.
						GameMainLogic.getInstance().setFormWindow(null);
						finish();
					}
				} catch (Exception e) {
				}
			}
		});
		Button cancel  = new Button(this);
		cancel.setText(GameMainLogic.getString(4));
		// Cancel uses id 0, which lies outside the chain of ids from 1 upward used by OK and the
		// entries.
		cancel.setId(0);
		RelativeLayout.LayoutParams bottomlp1 = new RelativeLayout.LayoutParams(
				WC,WC);
		bottomlp1.addRule(RelativeLayout.LEFT_OF, OK_ID);
		bottomlp1.width = screenWidth / 4;
		cancel.setLayoutParams(bottomlp1);
		formLayout.addView(cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					GameMainLogic.getInstance().setFormWindow(null);
					finish();
				} catch (Exception e) {
				}
			}
		});
		intent = getIntent();
		bundle = intent.getExtras();
		// counts is views.length from GameActivity.openForm; with zero entries only the two
		// buttons appear.
		int counts = bundle.getInt("counts");
		for (int i = 0;i<counts;i++) {
			int view = bundle.getInt("view" + i);
			// view types: 0 label, 1 text field, 2 numeric field
			switch(view){
				case 0:{
					TextView label = new TextView(this);
					RelativeLayout.LayoutParams lablel = new RelativeLayout.LayoutParams(
							FR,WC);
					lablel.addRule(RelativeLayout.BELOW,i+OK_ID);
					label.setLayoutParams(lablel);
					label.setText(bundle.getString("text" + i));
					label.setTextColor(Color.WHITE);
					label.setId(i + OK_ID + 1);
					formLayout.addView(label);
					break;
				}
				case 1:{
					EditText textfield = new EditText(this);
					RelativeLayout.LayoutParams textfieldp = new RelativeLayout.LayoutParams(
							FR,WC);
					textfieldp.addRule(RelativeLayout.BELOW,i+OK_ID);
					// Input fields take two thirds of the screen width, for example 320 px on a
					// 480 px screen.
					textfieldp.width = screenWidth * 2 / 3;
					textfield.setLayoutParams(textfieldp);
					textfield.setId(i + OK_ID + 1);
					textfield.setText(bundle.getString("text" + i));
					formLayout.addView(textfield);
					break;
				}
				case 2:{     		
					EditText textfield = new EditText(this);
					RelativeLayout.LayoutParams textfieldp = new RelativeLayout.LayoutParams(
							FR,WC);
					textfieldp.addRule(RelativeLayout.BELOW,i+OK_ID);
					textfieldp.width = screenWidth * 2 / 3;
					textfield.setLayoutParams(textfieldp);								
					// With no sign and no decimal point allowed, this field accepts only the
					// digits 0 to 9.
					textfield.setKeyListener(new DigitsKeyListener(
								false,
								false
								));
					textfield.setText(bundle.getString("text" + i));
					formLayout.addView(textfield);
					// Setting the id after addView still works, since RelativeLayout resolves the
					// next entry's BELOW rule when it measures.
					textfield.setId(i + OK_ID + 1);	 		
				}
			}
		}
	}
	public void onBackPressed() {
		// The stored window is cleared so it does not outlive the form once Back closes it.
		GameMainLogic.getInstance().setFormWindow(null);
		super.onBackPressed();
	}
	/**
	 * 获取指定的视图
	 */
	public View get(int index)
	{
		// This inverts the id scheme, so index 0 maps to id 2, the first entry; an index with no
		// such view gives null.
		return findViewById(index + OK_ID + 1);
	}
	/**
	 * The alert's only button does nothing here, so pressing it just dismisses the alert and
	 * leaves the form open for correction.
	 */
	private class MyClick implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON1:
					break;
			}
		}
	}
}
