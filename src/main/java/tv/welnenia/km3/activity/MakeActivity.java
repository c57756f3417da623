/*
 * Lets the user type a broadcast title. Once it is at least five characters long, the title is
 * stored in a new BROADCAST_DATA on the APP_DATA singleton and BroadcastActivity opens.
 */
package tv.welnenia.km3.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import tv.welnenia.km3.R;
import tv.welnenia.km3.data.APP_DATA;
import tv.welnenia.km3.data.BROADCAST_DATA;

public class MakeActivity extends Activity{
	public static final int TYPE_BROADCAST = 0;
	public static final int TYPE_LIVE_VIEW = 1;
	private void init() {
		final EditText value_ET = (EditText)findViewById(R.id.value_ET);
		Button go_BTN = (Button)findViewById(R.id.go_BTN);
		
		go_BTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A length of 4 or less is rejected. The text is not trimmed, so spaces count
				// toward the five characters.
				if( value_ET.getText().toString().length() <= 4) {
					Toast.makeText(MakeActivity.this, "방송 제목을 입력해 주세요.(5자이상)", Toast.LENGTH_SHORT).show();
					return ;
				}
				
				BROADCAST_DATA data = new BROADCAST_DATA();
				data.title = value_ET.getText().toString();
				APP_DATA.getInstance().setBroadcastData(data);
				startActivity(new Intent(MakeActivity.this, BroadcastActivity.class));
			}
		});
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make);
		init();
	}
}
