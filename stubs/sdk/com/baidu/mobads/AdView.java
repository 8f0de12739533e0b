// Stand-in for the Baidu Mobads banner view (com.baidu.mobads), which no registry serves: it shows no ad and takes no space.
package com.baidu.mobads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}
}
