/*
 * Shows a purchase dialog for one item whose details arrive as Intent extras, then completes the
 * purchase in one of two ways. onCreate inflates the layout, and initView finds the views and
 * hides two of them. initData then copies extras str2..str5 into labels, lets initRMBGoolView mark
 * names from its fixed list as money purchases with a price and pay code, and installs the button
 * listeners. On confirm, a money purchase goes to MMBilling and the dialog closes; any other
 * purchase sends the typed quantity to GameSystem.gameSys.formCallback and toasts its result.
 */
package cn.tellevex.game.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.tellevex.game.window.GameSystem;
import cn.yrgs.game.main.R;

import com.pay.mm.mmbilling.MMBilling;

public class BuyToolActivity extends Activity {
	Button bt_chagre, bt_sure, bt_cancel;
	TextView text_toolName, text_toolPrice, text_userMoney, text_packNum,text_buyNum;
	public static int goodNum = 00;
	Spinner spin = null;
	EditText edit_buyNum = null;
	/**
	 * Quantity read from the edit box on confirm; 0 when the box is empty.
	 */
	private int num = -1;
	/**
	 * Set only by initRMBGoolView; selects the MMBilling path in the confirm listener.
	 */
	private boolean isRMB = false;
	private String toolName = null;
	/**
	 * price and id are set only together with isRMB, for names that initRMBGoolView recognises.
	 */
	private String price;
	private String id = null;
	String[] slelectInfo = new String[] { "10金", "50金", "100金" };
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be inflated before initView, because its findViewById calls depend on
        // it.
        setContentView(R.layout.buy_tool_activity_layout);
        
        initView();
        initData();
        
    	
    }
    @Override  
    protected void onStart() {  
        super.onStart();  
   }  
    @Override  
    protected void onDestroy() {  
         super.onDestroy();  
         
    }  
    @Override  
    protected void onResume() {  
         super.onResume();  
         
    }  
	
	
	
	public void initView()
	{
		bt_chagre = (Button) findViewById(R.id.bt_charge);
		bt_sure = (Button) findViewById(R.id.btn_sure);
		bt_cancel = (Button) findViewById(R.id.btn_cancel);
		text_toolName = (TextView) findViewById(R.id.text_tool_name);
		text_toolPrice = (TextView) findViewById(R.id.text_tool_price);
		text_userMoney = (TextView) findViewById(R.id.text_usermoney);
		text_packNum = (TextView) findViewById(R.id.text_backnum);
		edit_buyNum = (EditText) findViewById(R.id.edit_toolnum);
		text_buyNum = (TextView)findViewById(R.id.text_buyNum);
		spin = (Spinner) findViewById(R.id.spin);
		// Spinner and charge button are hidden, leaving only confirm and cancel active.
		spin.setVisibility(View.GONE);
		bt_chagre.setVisibility(View.GONE);
		

	}
	public void initData()
	{
		Intent in = getIntent();
		// A missing count gives -1, so the loop is skipped, toolName stays null and the item stays
		// an in-game purchase.
		int count = in.getIntExtra("number", -1);
		for (int i = 0; i < count; i++) {
			String s = in.getStringExtra("str" + i);
			System.out.println("str" + i + "=" + s);
			Log.d("mydebug", "str" + i + "=" + s);
			// Only extras 2 to 5 reach the labels (name, price, money, pack count); the others are
			// only logged.
			if (i == 2) {
				text_toolName.setText(s);
				toolName = s;
			} else if (i == 3) {
				text_toolPrice.setText(s);
			} else if (i == 4) {
				text_userMoney.setText(s);
			} else if (i == 5) {
				text_packNum.setText(s);
			}
		}
		// Runs after the labels are filled so that a recognised item overwrites its name and price
		// text.
		initRMBGoolView(toolName);
		bt_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isRMB){
					String number = edit_buyNum.getText().toString().trim();
					if (number == null || number.equals("")) {
						num = 00;
					} else {
						
						num = Integer.parseInt(number);
					}
					
					// formCallback returns null on success or a message to show; this path never
					// calls finish, so the dialog stays open, and nothing happens when gameSys is
					// null.
					if (GameSystem.gameSys != null) {
						String result = GameSystem.gameSys.formCallback(BuyToolActivity.this, num);
						if(result != null){
							Toast.makeText(BuyToolActivity.this, result, Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(BuyToolActivity.this, "购买成功", Toast.LENGTH_LONG).show();
						}
					}
				}else{
					Log.v("holeID:",id);
					// MMBilling's static currentBuyID and toolName are assigned before
					// buyGood(id), so they are set while it runs; the dialog then closes at once.
					MMBilling.currentBuyID = id;
					MMBilling.toolName = toolName;
					MMBilling.mmbilling.buyGood(id);
					finish();
				}
				}
		});

		bt_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new ArrayAdapter<String>(BuyToolActivity.this,
				android.R.layout.simple_spinner_item, slelectInfo);
		spin.setAdapter(adapter);
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the selected position and indexes the same array the adapter shows.
				bt_chagre.setText("充值：" + slelectInfo[arg2]);
			}

			@SuppressWarnings("rawtypes")
			@Override
			public void onNothingSelected(AdapterView arg0) {

			}
		});
	}
	/**
	 * Matches an optionally signed decimal: "-3.5" and ".5" match, while "1." and "1e3" do not.
	 */
	public static boolean isNum(String str) {
		return str.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
	}

	/**
	 * Keeps only the text after the last full-width colon, so "道具名称：火龙筋" becomes "火龙筋" and a name
	 * without a colon stays whole; returns it if it occurs in the goods string, else null.
	 */
	public String checkIsNeedSMSBuy(String name) {
		if (name != null) {
			int i = name.lastIndexOf("：");
			name = name.substring(i + 1).trim();
		}
		String goods = "千年银杏茶 万年人参果  1级打孔器  火龙筋 凤凰肉 极品红阳石 极品碧月石 5级打孔器 装备强化卷轴 装备升级卷轴 溶宝卷轴 技能密典";
		// The test is a substring search of the space-separated list, not an exact comparison.
		if (name != null && goods.contains(name)) {
			return name;
		}
		return null;
	}
	/**
	 * For each listed name, sets the display name, isRMB, price and pay code, and hides the
	 * quantity box, user-money line and quantity label, which the money path does not read.
	 */
	public void initRMBGoolView(String name) {
		String s = checkIsNeedSMSBuy(name);
		if (s != null) {
			if (s.equals("千年银杏茶")) {
				text_toolName.setText("道具名称：千年银杏茶");
				toolName = "千年银杏茶";
				isRMB = true;
				price = "4.00";
				id = "PAYCODE_06";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			} else if (s.equals("万年人参果")) {
				toolName = "万年人参果";
				text_toolName.setText("道具名称：万年人参果");
				isRMB = true;
				price = "8.00";
				id = "PAYCODE_10";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			} else if (s.equals("1级打孔器")) {
				toolName = "1级打孔器";
				text_toolName.setText("道具名称：1级打孔器");
				isRMB = true;
				price = "0.01";
				id = "PAYCODE_01";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			} else if (s.equals("火龙筋")) {
				toolName = "火龙筋";
				text_toolName.setText("道具名称：火龙筋");
				isRMB = true;
				price = "12.00";
				id = "PAYCODE_12";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			} else if (s.equals("凤凰肉")) {
				toolName = "凤凰肉";
				text_toolName.setText("道具名称：凤凰肉");
				isRMB = true;
				price = "5.00";
				id = "PAYCODE_07";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			} else if (s.equals("极品红阳石")) {
				toolName = "极品红阳石";
				text_toolName.setText("道具名称：极品红阳石");
				isRMB = true;
				price = "2.00";
				id = "PAYCODE_04";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			} else if (s.equals("极品碧月石")) {
				toolName = "极品碧月石";
				text_toolName.setText("道具名称：极品碧月石");
				isRMB = true;
				price = "1.00";
				id = "PAYCODE_03";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			} else if (s.equals("溶宝卷轴")) {
				toolName = "溶宝卷轴";
				text_toolName.setText("道具名称：溶宝卷轴");
				isRMB = true;
				price = "20.00";
				id = "PAYCODE_14";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			} else if (s.equals("装备强化卷轴")) {
				toolName = "装备强化卷轴";
				text_toolName.setText("道具名称：装备强化卷轴");
				isRMB = true;
				price = "6.00";
				id = "PAYCODE_09";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			} else if (s.equals("装备升级卷轴")) {
				toolName = "装备升级卷轴";
				text_toolName.setText("道具名称：装备升级卷轴");
				isRMB = true;
				price = "6.00";
				id = "PAYCODE_08";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			} else if (s.equals("技能密典")) {
				toolName = "技能密典";
				text_toolName.setText("道具名称：技能密典");
				isRMB = true;
				price = "30.00";	
				id = "PAYCODE_15";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			}else if(s.equals("5级打孔器")){
				toolName = "5级打孔器";
				text_toolName.setText("道具名称：5级打孔器");
				isRMB = true;
				price = "0.10";
				id = "PAYCODE_02";
				edit_buyNum.setVisibility(View.GONE);
				text_userMoney.setVisibility(View.GONE);
				text_buyNum.setVisibility(View.GONE);
			}

			// Runs for any non-null s; for 千年银杏茶 it shows 价格（人民币）：4.00元.
			text_toolPrice.setText("价格（人民币）：" + price+"元");
		}
	}
}
