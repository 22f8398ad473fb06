/*
 * Configures ViceEmulation for one family of machine models. It maps model setting values to
 * command-line names and picks the grus or buuk keyboard layouts and key matrix from the model
 * number. It also matches virtual keyboard files to those layouts by file name. Quick settings
 * list every model from the parallel petModelNames and petModelValues arrays, which
 * getCmdLineParameterValue reads as well. For model value "11", the reset functions gain CPU
 * options. Every cartridge query returns null, 0 or false.
 */
package de.melberio.eightbitwonders.vice;

import de.melberio.eightbitwonders.R;

import android.content.res.Resources;
import android.net.Uri;

import de.melberio.eightbitwonders.ControlLayoutIds;
import de.melberio.eightbitwonders.ControlStyles;
import de.melberio.eightbitwonders.Emulation;
import de.melberio.eightbitwonders.EmulationUi;
import de.melberio.eightbitwonders.ResourceIds;
import de.melberio.eightbitwonders.Useropts;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PetEmulation extends ViceEmulation {

    /**
     * A reset-menu option that sets CPUswitch to one fixed value and reaches the UI and settings
     * through the emulation it holds.
     */
    class CpuSwitchOption implements Emulation.Option {

        private PetEmulation outerEmulation;
        private int labelId;
        private final String cpu;

        CpuSwitchOption(PetEmulation petEmulation, int labelId, String cpu) {
            this.outerEmulation = petEmulation;
            this.labelId = labelId;
            this.cpu = cpu;
        }

        @Override
        public int getOrder() {
            return -1;
        }

        @Override
        public Runnable getSwitchAction() {
            // An unset CPUswitch counts as "6502". The option for the CPU already configured
            // returns no action.
            if (outerEmulation.getEmulationUi().getCurrentUseropts().getStringValue("CPUswitch", "6502").equals(cpu)) {
                return null;
            } else {
                return () -> {
                    // The value is stored before applyUseropts so the reapplied settings include
                    // the new CPU. The native machine_trigger_reset call is queued through addTask
                    // last.
                    outerEmulation.getEmulationUi().getCurrentUseropts().setValue(Useropts.Scope.CONFIGURATION, "CPUswitch", cpu);
                    outerEmulation.getMachineSettingsFunction().applyUseropts(outerEmulation.getEmulationUi().getCurrentUseropts(), null);
                    outerEmulation.addTask(() -> outerEmulation.nativeVoidFunc("machine_trigger_reset", 0));
                };
            }
        }

        @Override
        public String getName() {
            return outerEmulation.getEmulationUi().getContext().getResources().getString(labelId);
        }

    }

    class PetMachineSettingsFunctions extends ViceEmulation.MachineSettingsFunctions {

        PetEmulation outerEmulation;

        PetMachineSettingsFunctions(PetEmulation petEmulation,
                                    final String modelSetter,
                                    final String modelGetter,
                                    final List palSettings,
                                    final List ntscSettings,
                                    final List settings,
                                    final List fixedModelSettings,
                                    final Map cmdline,
                                    final String compactMode,
                                    final String normalMode) {
            super(modelSetter, modelGetter, palSettings, ntscSettings, settings, fixedModelSettings, cmdline, compactMode, normalMode);
            this.outerEmulation = petEmulation;
        }

        @Override
        public Map getDefaultSettings() {
            // Builds a new map on each call, so changes to one result do not reach later calls.
            final Map machineSettings = new LinkedHashMap<>();
            machineSettings.put("Drive8Type", "2031");
            machineSettings.put("CrtcFilter", "0");
            machineSettings.put("Basic1", "1");
            machineSettings.put("Model", "6");
            return machineSettings;
        }

    }

    /**
     * Passed to the settings functions as the command-line map, linking the Model setting to
     * -model.
     */
    private static final Map cmdLineOptions = new LinkedHashMap() {{
        put("Model", "-model");
    }};

    /**
     * Each pattern must match the whole file name, with two letters between the prefix and .vkm,
     * in any letter case, for example gtk3_grus_pos_de.vkm.
     */
    private final Pattern buukPosPattern = Pattern.compile("gtk3_buuk_pos_[a-z]{2}\\.vkm", Pattern.CASE_INSENSITIVE);
    private final Pattern grusPosPattern = Pattern.compile("gtk3_grus_pos_[a-z]{2}\\.vkm", Pattern.CASE_INSENSITIVE);
    private final Pattern buukSymPattern = Pattern.compile("gtk3_buuk_sym_[a-z]{2}\\.vkm", Pattern.CASE_INSENSITIVE);
    private final Pattern grusSymPattern = Pattern.compile("gtk3_grus_sym_[a-z]{2}\\.vkm", Pattern.CASE_INSENSITIVE);

    PetEmulation(EmulationUi ui, ControlStyles controlStyles) {

        super(ui, controlStyles);

    }

    private Emulation.Option createCpuOption(final String cpu, final int labelId) {

        return new CpuSwitchOption(this, labelId, cpu);
    }

    @Override
    protected String getCmdLineParameterValue(String key, String value) {
        if (key.equals("Model")) {
            // The two arrays are read in parallel: the name at the index of the matching value is
            // returned. An unmatched value, or any other key, falls through to the superclass.
            final String valueArray[] = getEmulationUi().getContext().getResources().getStringArray(R.array.petModelValues);
            final String commandLineValuesArray[] = getEmulationUi().getContext().getResources().getStringArray(R.array.petModelNames);
            for (int i = 0; i < valueArray.length; i++) {
                if (valueArray[i].equals(value)) {
                    return commandLineValuesArray[i];
                }
            }
        }

        return super.getCmdLineParameterValue(key, value);
    }

    /** The keys of the model's graphics or business keyboard, where its on-screen keyboard has them. */
    @Override
    String getKeyMatrix() {
        // Rows are separated by semicolons and columns by commas, with empty entries for matrix
        // positions without a key. The model number comes from the native get_int_resource call.
        if (getCompactKeyboardLayoutId(nativeIntFunc("get_int_resource", "Model", 0)) == R.layout.pet_grus_keyboard_compact) {
            return "EXCLAMATION,HASH,PERCENT,AMPERSAND,PAREN_LEFT,ARROW_LEFT,HOME,CRSR_RIGHT;"
                    + "QUOTE,DOLLAR,APOSTROPHE,BACKSLASH,PAREN_RIGHT,,CRSR_DOWN,DEL;Q,E,T,U,O,ARROW_UP,7,9;W,R,Y,I,P,,8,SLASH;"
                    + "A,D,G,J,L,,4,6;S,F,H,K,COLON,,5,ASTERISK;Z,C,B,M,SEMICOLON,RETURN,1,3;X,V,N,COMMA,QUESTION,,2,PLUS;"
                    + "LSHIFT,AT,BRACKET_RIGHT,,GREATER,RSHIFT,0,MINUS;RVS,BRACKET_LEFT,SPACE,LESS,RUN_STOP,,PERIOD,EQUALS";
        }
        return "2,5,8,MINUS,,CRSR_RIGHT;1,4,7,0,,ARROW_UP;ESC,S,F,H,BRACKET_RIGHT,K,SEMICOLON;A,D,G,J,RETURN,L,AT;"
                + "TAB,W,R,Y,BACKSLASH,I,P,DEL;Q,E,T,U,CRSR_DOWN,O,BRACKET_LEFT;LSHIFT,C,B,PERIOD,,,RSHIFT;Z,V,N,COMMA,,,REPEAT;"
                + "RVS,X,SPACE,M,HOME,,SLASH;ARROW_LEFT,3,6,9,RUN_STOP,COLON";
    }

    @Override
    protected int getCompactKeyboardLayoutId(final int model) {

        // Any model number outside this list gets the buuk layout, unknown numbers included.
        final List gRusModels = Arrays.asList(0, 1, 2, 3, 5, 6, 2001, 3008, 3016, 3032, 4016, 4032);
        if (gRusModels.contains(model)) {
            return R.layout.pet_grus_keyboard_compact;
        } else {
            return R.layout.pet_buuk_keyboard_compact;
        }
    }

    @Override
    protected int getExactKeyboardLayoutId(int model) {

        // This list must stay equal to the one in getCompactKeyboardLayoutId.
        // isMatchingVirtualKeyboard decides by the compact layout, while this method picks the
        // exact one.
        final List gRusModels = Arrays.asList(0, 1, 2, 3, 5, 6, 2001, 3008, 3016, 3032, 4016, 4032);
        if (gRusModels.contains(model)) {
            return R.layout.pet_grus_keyboard_exact;
        } else {
            return R.layout.pet_buuk_keyboard_exact;
        }

    }

    @Override
    public Map getJoystickports() {

        final Map joy = new LinkedHashMap<>();
        final Resources res = getEmulationUi().getContext().getResources();
        // joy.size() + 1 yields the keys 1 and 2, and the LinkedHashMap keeps the order 1, 2, 42,
        // 73.
        joy.put(joy.size() + 1, res.getString(R.string.joystickPort1));
        joy.put(joy.size() + 1, res.getString(R.string.joystickPort2));
        joy.put(42, res.getString(R.string.extraJoystick1));
        joy.put(73, res.getString(R.string.extraJoystick2));

        fixJoystickNames(joy);
        return joy;
    }

    @Override
    protected Map getNonPalModels() {
        // An empty map, so no model is treated as non-PAL.
        return Collections.EMPTY_MAP;
    }

    @Override
    public Emulation.QuickSettingsFetcher getQuickSettingsFetcher() {
        return (ui, presets, hash) -> {
            final List elements = new LinkedList<>();

            final String named[] = ui.getContext().getResources().getStringArray(R.array.petModelNames);
            final String values[] = ui.getContext().getResources().getStringArray(R.array.petModelValues);
            // Value i goes with name i, so petModelValues must be at least as long as
            // petModelNames.
            for (int i = 0; i < named.length; i++) {
                String label = "";
                // Names that already contain "PET" are used as they are; others get the
                // modelNamePrefix string and a space in front.
                if (!named[i].contains("PET")) {
                    label += ui.getContext().getResources().getString(R.string.modelNamePrefix) + " ";
                }
                label += named[i];
                elements.add(new QuickSettingBuilder(label).withValue("Model", values[i]));
            }

            // Video mode entries are added only when the presets do not already fix
            // MachineVideoStandard.
            if (!presets.containsKey("MachineVideoStandard")) {
                return quickSettingsWithVideoModes(ui, elements, 6, 6);
            } else {
                return elements;
            }
        } ;
    }

    @Override
    public Emulation.ResetFunctions getResetFunctions() {
        return () -> {
            // When the current Model setting is the string "11", three CPU options are appended
            // after the superclass functions. Any other or unset model leaves the list unchanged.
            final List softReset = super.getResetFunctions().getFunctions();
            // Add special CPU switching options
            if ("11".equals(getEmulationUi().getCurrentUseropts().getStringValue("Model", null))) {
                softReset.add(createCpuOption("6502", R.string.cpu6502));
                softReset.add(createCpuOption("6809", R.string.cpu6809));
                softReset.add(createCpuOption("2", R.string.cpuMode2));
            }
            return softReset;
        };
    }

    @Override
    protected MachineSettingsFunctions getViceMachineSettingsFunctions() {

        // The PAL and NTSC lists are empty. The two restricted id lists and "6" for both the
        // compact and normal modes are passed positionally to the superclass constructor.
        final List palSettings = Collections.EMPTY_LIST;
        final List ntscSettings = Collections.EMPTY_LIST;
        final List restrictedModelKeys = Arrays.asList(R.id.restrictedSettingMain, R.id.restrictedSettingSize,
                R.id.restrictedSettingPalModel, R.id.restrictedSettingPalSize);
        final List restrictedSizeKeys = Arrays.asList(R.id.restrictedSettingMain, R.id.restrictedSettingSize);

        return new PetMachineSettingsFunctions(this, "petmodel_set", "petmodel_get",
                palSettings,
                ntscSettings,
                restrictedModelKeys,
                restrictedSizeKeys,
                cmdLineOptions,
                "6",
                "6");
    }

    @Override
    protected String getVirtualKeyboardName(String fileName) {
        // The dots match any character, so this strips a prefix such as gtk3_buuk_sym_. For
        // example, gtk3_buuk_sym_de.vkm leaves de for getLanguageDisplayname, which yields its
        // display name plus the symbolic label.
        final String languagePatternString = "gtk3_...._..._";
        final Pattern languagePattern = Pattern.compile(languagePatternString, Pattern.CASE_INSENSITIVE);
        final Matcher languageMatcher = languagePattern.matcher(fileName);

        final int labelId;
        // Only the two positional patterns get the positional label. Every other name, including
        // one no pattern matches, counts as symbolic.
        if (buukPosPattern.matcher(fileName).matches() || grusPosPattern.matcher(fileName).matches()) {
            labelId = R.string.keyboardPositional;
        } else {
            labelId = R.string.keyboardSymbolic;
        }

        final String logicalFileName = getLanguageDisplayname(languageMatcher.replaceAll("").replace(".vkm", ""));

        return logicalFileName + ", " + getEmulationUi().getContext().getString(labelId);
    }

    @Override
    protected boolean isMatchingKeyboardMapping(EmulationUi.SelectionEntry currentMapping, String id) {

        // Mappings that differ only in grus/buuk count as matching
        if ((id == null) || (currentMapping.getId() == null)) {
            // Two null ids match, while a null id never matches a non-null one.
            return (id == null) && (currentMapping.getId() == null);
        }

        // For example, gtk3_grus_pos_de.vkm and gtk3_buuk_pos_de.vkm both become
        // gtk3_?_pos_de.vkm.
        final String strippedId = id.replace("_grus_", "_?_").replace("_buuk_", "_?_");
        final String strippedType = currentMapping.getId().replace("_grus_", "_?_").replace("_buuk_", "_?_");
        return strippedType.equals(strippedId);
    }

    @Override
    protected boolean isMatchingVirtualKeyboard(int machineId, String fileName) {

        // The family is chosen through the compact layout id, so it follows the model list in
        // getCompactKeyboardLayoutId.
        final int keyboardType = getCompactKeyboardLayoutId(machineId);

        if (keyboardType == R.layout.pet_grus_keyboard_compact) {
            // grus layouts
            return grusPosPattern.matcher(fileName).matches() || grusSymPattern.matcher(fileName).matches();
        } else {
            // buuk layouts
            return buukPosPattern.matcher(fileName).matches() || buukSymPattern.matcher(fileName).matches();
        }

    }

    @Override
    protected boolean checkRequiredFiles() {
        return true;
    }

    @Override
    protected LinkedHashMap getCartridgesFlags() {
        return null;
    }

    @Override
    int getCartridgeType(Uri cartridgeUri) {
        return 0;
    }

    @Override
    protected LinkedHashMap getCartridgesIds() {
        return null;
    }

    @Override
    protected double getEmulationFPS(int videoStandard) {
        // Video standard 2 gets about 59.19 frames per second. Every other value, unknown ones
        // included, gets about 49.92.
        switch (videoStandard) {
            case 2:
                return 59.18560606060606;
            default:
                return 49.92012779552716;

        }
    }

    @Override
    protected boolean isCartridge(Uri cartridgeUri) {
        return false;
    }

    @Override
    protected boolean isInTextMode() {
        // Reports text mode on every call, whatever the machine shows.
        return true;
    }

}
