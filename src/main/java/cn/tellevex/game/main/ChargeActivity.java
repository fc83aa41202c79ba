/*
 * Shows three coin-pack choices and, on the charge button, hands the matching pay code to the MM
 * billing singleton before closing. Tapping an image button only updates num and the selection
 * label. The charge button reads num, maps it to a tool name and pay code, writes
 * MMBilling.toolName, then calls buyGood. Cancel just closes the screen.
 */
package cn.tellevex.game.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.yrgs.game.main.R;

import com.pay.mm.mmbilling.MMBilling;

public class ChargeActivity extends Activity{

	ImageButton imgtb_10;
	ImageButton img_50;
	ImageButton img_100;
	TextView text_charge_select;
	Button     bt_charge   = null;
	Button     bt_cancel   = null;
	TextView   text_charge_num = null;
	
	String[] slelectInfo = {"10金币","50金币","100金币"};
	String toolName = slelectInfo[0];
	String price = "5";
	
	ArrayAdapter<String> adapter;
	/**
	 * Selected pack size, one of 10, 50 or 100 to match the charge switch; it starts at 10, so
	 * charging without tapping an image button buys the 10-coin pack.
	 */
	int num = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_activity_layout);
		// initView must run first because initData attaches listeners to the views it looks up.
		initView();
		initData();
	}
	public void initView(){
		text_charge_select = (TextView) findViewById(R.id.charge_text_select);
		bt_charge = (Button) findViewById(R.id.charge_bt_charge);
		text_charge_num  = (TextView) findViewById(R.id.charge_text_num);
	    bt_cancel = (Button) findViewById(R.id.charge_cancel);
		imgtb_10 = (ImageButton) findViewById(R.id.imgbt_10);
		img_50 = (ImageButton) findViewById(R.id.imgbt_50);
		img_100 = (ImageButton) findViewById(R.id.imgbt_100);		
	}
	public void initData()
	{
		bt_cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		bt_charge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String payId = null;
				// After tapping imgbt_50, num is 50, so toolName becomes slelectInfo[1] and payId
				// the 50-coin code; any other value leaves payId null.
				switch(num)
				{
				case 10:
					toolName = slelectInfo[0];
					price = "3.00";
					payId = "YOUR_MM_PAYCODE_10";
					break;
				case 50:
					toolName = slelectInfo[1];
					price = "10.00";
					payId = "YOUR_MM_PAYCODE_50";
					break;
				case 100:
					toolName = slelectInfo[2];
					price = "15.00";
					payId = "YOUR_MM_PAYCODE_100";
					break;
				default:
					break;	
				}
				
				// The name goes into the static field before buyGood so the billing side sees it
				// for this purchase.
				MMBilling.toolName = toolName; 
				MMBilling.mmbilling.buyGood(payId);
				
				// The screen closes as soon as buyGood returns, without waiting here for any
				// purchase result.
				finish();
			}
		});
		
		imgtb_10.setOnClickListener(new IimageButtonOnclick());
		img_50.setOnClickListener(new IimageButtonOnclick());
		img_100.setOnClickListener(new IimageButtonOnclick());	
	}	
	/**
	 * One listener class serves all three image buttons, told apart by view id.
	 */
	class  IimageButtonOnclick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.imgbt_10:
				num = 10;
				text_charge_select.setText("您选的金币是："+ "10金币(人民币3元)");
				break;
			case R.id.imgbt_50:
				num = 50;
				text_charge_select.setText("您选的金币是："+ "50金币(人民币10元)");
				break;
			case R.id.imgbt_100:
				num = 100;
				text_charge_select.setText("您选的金币是："+ "100金币(人民币15元)");
				break;
			default:	
				break;	
			}	
		}		
	}
}
