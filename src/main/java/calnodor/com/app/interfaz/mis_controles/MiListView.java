/*
 * A ListView that measures its height against an almost unbounded AT_MOST limit, so it asks for
 * the full height of its rows instead of the height its parent offers.
 */
package calnodor.com.app.interfaz.mis_controles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MiListView extends ListView {

	public MiListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MiListView(Context context) {
		super(context);
	}

	public MiListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Let the list grow to show all its rows
		int heightSpec = View.MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		// The shift by 2 keeps the size inside the 30 bits a MeasureSpec has for size, beside its
		// two mode bits.
		super.onMeasure(widthMeasureSpec, heightSpec);
	}
}
