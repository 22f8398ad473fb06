package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.io.Serializable;

/**
 * The in-emulation main menu (its entries come with the main-menu work).
 */
public class MainMenuView extends LinearLayout {
	private EmulationView emulationView = null;

	/** Which part of the menu is open. */
	static final class MenuState implements Serializable {
	}

	public MainMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setEmulationView(EmulationView emulationView) {
		this.emulationView = emulationView;
	}

	void refresh() {
	}

	void show() {
		setVisibility(VISIBLE);
	}

	void hide() {
		setVisibility(GONE);
	}
}
