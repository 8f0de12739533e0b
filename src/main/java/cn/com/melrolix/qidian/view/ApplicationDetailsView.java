/*
 * Shows the application details layout with a back button that only finishes the activity; the
 * layout is set before the button is used, so the injected btnBack field is expected to be bound
 * by then.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.view.View;

import cn.com.melrolix.mmxx.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.metroui.widget.RotateImageView;

public class ApplicationDetailsView extends FoxIocActivity {
	@ViewInject(id=R.id.btn_back)
	RotateImageView btnBack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_application_details);
		// A tap on back closes the screen with finish.
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
