/*
 * A tile view that inflates its layout into itself, fills the icon, an optional icon background
 * colour, a title and a description, and runs an optional Runnable when it is clicked or when a
 * joystick action key is released on it.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ActionTileView extends LinearLayout {
    private Runnable action = null;

    public ActionTileView(Context context, int icon, int color, String title, String description) {
        super(context);
        this.inflateLayout(context);
        ((ImageView) this.findViewById(R.id.tileIcon)).setImageResource(icon);
        if (color != 0) {
            // color is a colour resource id, not a colour value; 0 means none, so the icon keeps
            // the background the layout gives it.
            this.findViewById(R.id.tileIcon).setBackgroundColor(getResources().getColor(color));
        }
        ((TextView) this.findViewById(R.id.tileTitle)).setText(title);
        ((TextView) this.findViewById(R.id.tileDescription)).setText(description);
    }

    /**
     * The listeners read this field when an event arrives rather than capturing it, so the action
     * can be set or replaced after construction; while it is null, clicks and keys do nothing.
     */
    void setAction(Runnable action) {
        this.action = action;
    }

    private void inflateLayout(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(ControlLayoutIds.actionTileLayout, this);
        setOnClickListener(view -> {
            if (ActionTileView.this.action != null) {
                ActionTileView.this.action.run();
            }
        });

        setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key release counts, so holding a button fires the action once. Keys outside
                // JOYSTICK_MAXIMAL_ACTIONS_BUTTONS, or any key while no action is set, return
                // false and are left to default handling.
                if (event.getAction() == KeyEvent.ACTION_UP
                ) {
                    if (EmulationUi.JOYSTICK_MAXIMAL_ACTIONS_BUTTONS.contains(keyCode) && action != null) {
                        action.run();
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
