/*
 * Supplies the VIC-20 settings functions, passing every constructor argument to the base class
 * unchanged and adding three machine defaults. getDefaultSettings copies the base defaults, sets
 * the video standard by region plus two VIC display values, then copies the base defaults over
 * them again, so any key the base already defines keeps the base value.
 */
package de.melberio.eightbitwonders.vice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Vic20MachineSettings extends ViceEmulation.MachineSettingsFunctions {
    final Vic20Emulation emulation;

    Vic20MachineSettings(Vic20Emulation emulation, String emulationName,
                                 String iterateModelId,
                                 List<Integer> allSettingsRsids,
                                 List<Integer> settingsSharedWithCompactRsids,
                                 List<Integer> allSettingsVsids,
                                 List<Integer> settingsSharedWithCompactVsids,
                                 Map<String, Integer> settingsSharedWithCompactCustom,
                                 String compactMode, String normalMode)
    {
        // The base type is an inner class of ViceEmulation, so this qualified super call binds it
        // to the given emulation.
        emulation.super(emulationName, iterateModelId, allSettingsRsids,
                settingsSharedWithCompactRsids, allSettingsVsids,
                settingsSharedWithCompactVsids, settingsSharedWithCompactCustom,
                compactMode, normalMode);
        this.emulation = emulation;
    }

    @Override
    public Map<String, String> getDefaultSettings() {
        Map<String, String> settings = new HashMap<>(super.getDefaultSettings());

        // "2" in an NTSC region, otherwise "1".
        settings.put("MachineVideoStandard", emulation.getEmulationUi().isInNtscRegion() ? "2": "1");
        settings.put("VICDoubleSize", "1");
        settings.put("VICFilter", "0");

        settings.putAll(super.getDefaultSettings());

        return settings;
    }
}
