/*
 * Hosts the game: puts a GameView in a RelativeLayout, sets up MM billing in onCreate, and
 * forwards key and touch events to the view. It also gives game code ways to open other screens:
 * FormActivity with extras built by openForm, ChargeActivity, and BuyToolActivity with a list of
 * strings. platformRequest opens http links in a viewer or tel links in the dialer.
 */
package cn.tellevex.game.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import cn.zaldelor.window.IWindow;

import com.pay.mm.mmbilling.IAPListener;
import com.pay.mm.mmbilling.MMBilling;

import mm.purchasesdk.Purchase;

public class GameActivity extends Activity {
	private GameView mGameView;	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout layout=new RelativeLayout(this);
		mGameView = new GameView(this);
		// The back reference lets game code call openForm, startChargeActivity and the other
		// helpers here.
		mGameView.setGameActivity(this);
		layout.addView(mGameView);
        DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
		setContentView(layout);
		Purchase p = Purchase.getInstance();
		IAPListener listener = new IAPListener(this,p);
		// Billing setup runs each time this activity is created, using the shared Purchase
		// instance and a listener bound to this activity.
		MMBilling mm1 = new MMBilling(this, p, listener);
		mm1.MMBillingInit();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// The game view sees every key, Back included, before the Back check below.
		mGameView.onKeyDownHandler(keyCode, msg);
		
		final boolean DISABLE_BACK_BUTTON = true;
		if (DISABLE_BACK_BUTTON && 
				keyCode == KeyEvent.KEYCODE_BACK
				) { 
			// Returning false for Back skips the default handling that would finish the activity,
			// so Back reaches only the game.
			return false; 
		}
		
		return super.onKeyDown(keyCode, msg);
	}

	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		mGameView.onKeyUpHandler(keyCode, msg);
		
		final boolean DISABLE_BACK_BUTTON = true;
		if (DISABLE_BACK_BUTTON && 
				keyCode == KeyEvent.KEYCODE_BACK
				) { 
			return false; 
		}
		
		return super.onKeyUp(keyCode, msg);
	}
	
	public boolean onTouchEvent(MotionEvent e)
	{
		// Touches go to the game first, and the result is whatever default activity handling
		// returns.
		mGameView.onTouchEventHandler(e);
		
		return super.onTouchEvent(e);
	}

	public boolean platformRequest(String URL) {
		boolean supported = true;
		if (URL.startsWith("http://")) {
			Uri uri = Uri.parse(URL);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		} 
		else if (URL.startsWith("tel:")) {
			Uri uri = Uri.parse(URL);
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(it);
		}
		else {
			Log.w("ZaldeLor", "Not supported " + URL);
			supported = false;
		}
		return supported;
	}
	/**
	 * 打开系统表单视图
	 */
	public void openForm(IWindow w, int[] views, String[] texts)
	{
		// The window is stored before launch so FormActivity's OK handler can fetch it; texts
		// needs at least as many items as views.
		GameMainLogic.getInstance().setFormWindow(w);
		Intent intent = new Intent();
		intent.setClass(this, FormActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("counts", views.length);
		for (int i = 0; i < views.length; i++) {
			bundle.putInt("view" + i, views[i]);
			bundle.putString("text" + i, texts[i]);
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}
	public void  startChargeActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, ChargeActivity.class);
		startActivity(intent);	
	}
		
	public void openFormShop(String[] strings){
		Intent intent = new Intent();
		// "number" holds the count and "str0" upward hold the strings in order.
		intent.putExtra("number", strings.length);
		for(int i=0;i<strings.length;i++){
			intent.putExtra("str"+i, strings[i]);
		}
		intent.setClass(GameActivity.this, BuyToolActivity.class);
		startActivity(intent);
		return;
	}
}
