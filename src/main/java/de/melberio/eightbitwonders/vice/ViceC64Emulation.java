/*
 * Supplies C64-specific answers for the shared VICE emulation. Cartridge filter groups and
 * cartridge detection come from native calls, and text mode is read from a video chip register.
 * Joystick port labels, frame rates and a fixed cartridge type are computed locally.
 */
package de.melberio.eightbitwonders.vice;

import de.melberio.eightbitwonders.R;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.net.Uri;

import de.melberio.eightbitwonders.ControlStyles;
import de.melberio.eightbitwonders.Emulation;
import de.melberio.eightbitwonders.EmulationUi;

import java.util.HashMap;
import java.util.LinkedHashMap;

abstract class ViceC64Emulation extends ViceEmulation {
	
	@Override
	@SuppressLint("DiscouragedApi")
	protected LinkedHashMap<String, Integer> getCartrigeFilters()
	{
		// The LinkedHashMap keeps the native group order, and a repeated group name overwrites the
		// earlier value.
		final LinkedHashMap<String,Integer> filters = new LinkedHashMap<>();
		int group_count = nativeIntFunc("get_c64_cartridge_group_count");
		for (int i = 0; i < group_count; i++)
		{
			String name = nativeStringFunc("get_c64_cartridge_group_name", i);
			int val = nativeIntFunc("get_c64_cartridge_group_filter", i);
			// When this flag is set, name is a string resource name. getIdentifier returns 0 for
			// an unknown name, in which case the raw name is kept as the label.
			if (nativeIntFunc("get_c64_cartridge_group_text_is_ressource_id", i) != 0)
			{
				int res_id = getEmulationUi().getContext().getResources().getIdentifier(
						name, "string", getEmulationUi().getContext().getPackageName());

				if (res_id != 0)
					name = getEmulationUi().getContext().getResources().getString(res_id);
			}
			filters.put(name, val);
		}
		return filters;
	}
	
	ViceC64Emulation(EmulationUi ui, ControlStyles styles) {
		super(ui, styles);
	}

	public Emulation.QuickSettingsFetcher getQuickSettingsFetcher() {
		return new QuickSettings(
						0,
						3);
	}

	protected boolean isCartridge(final Uri uri) {
		// Logging is switched off just for the probe and back on before returning. A non-negative
		// id from crt_getid counts as a cartridge.
		disableLogging();
		
		boolean cartridge = nativeIntFunc("crt_getid", uri.toString()) >= 0;
		enableLogging();
		
		return cartridge;
	}
	
	protected boolean isVic2InTextMode() {
		// Bit 0x20 of the value read at 0xd011 decides the answer, and a clear bit means text
		// mode. For example, 0x1b gives true and 0x3b gives false.
		return (nativeIntFunc("vicii_peek", 0xd011) & 0x20) == 0;
	}
	
	public HashMap<Integer, String> getJoystickports() {
		HashMap<Integer, String> joystickports = new LinkedHashMap<>();
		
		Resources res = getEmulationUi().getContext().getResources();
		
		// Keys come from the growing map size, giving 1 to 4 in order. The extra ports use the
		// fixed keys 42 and 73, and fixJoystickNames receives the completed map.
		joystickports.put(joystickports.size() + 1, res.getString(R.string.joystickPort1));
		joystickports.put(joystickports.size() + 1, res.getString(R.string.joystickPort2));
		joystickports.put(joystickports.size() + 1, res.getString(R.string.joystickPort3));
		joystickports.put(joystickports.size() + 1, res.getString(R.string.joystickPort4));

		joystickports.put(42, res.getString(R.string.extraJoystickPort1));
		joystickports.put(73, res.getString(R.string.extraJoystickPort2));
		
		fixJoystickNames(joystickports);
		
		return joystickports;
	}
	
	@Override
	int getCartridgeType(final Uri crt) {
		// Always 0 for this class, whatever URI is given.
		return 0;
	}
	
	@Override
	protected double getEmulationFPS(int video_type) {
		
		// Only video types 2, 3 and 4 have their own rate. Any other value, such as 0, falls
		// through to 50.124542124542124.
		switch (video_type) {
		case 2:
			return 59.82626498976309;
		case 3: 
			return 60.99296278625954;
		case 4: 
			return 50.46548323471401;
		}
		
		return 50.124542124542124;
	}

}
