/*
 * A LinearLayout that removes itself from the layout when it is built, if a ViceEmulation instance
 * with a configuration exists and that configuration is not bare metal. It stays visible
 * otherwise.
 */
package de.melberio.eightbitwonders.vice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public final class BareMetalOnlyLinearLayout extends LinearLayout
{


	public BareMetalOnlyLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		updateVisibility();
	}

	/**
	 * Checked once, in the constructor, so later configuration changes do not show or hide the
	 * layout.
	 */
	private void updateVisibility()
	{
		if (ViceEmulation.getInstance() != null
			&& ViceEmulation.getInstance().getConf() != null
			&& ! ViceEmulation.getInstance().getConf().isBareMetal())
		{
			this.setVisibility(View.GONE);
		}
	}
}
