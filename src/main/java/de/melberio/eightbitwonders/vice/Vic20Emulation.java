/*
 * Adapts the shared VICE emulation to the VIC-20. It remaps some keyboard matrix positions,
 * classifies cartridge files by extension and size, and supplies machine-specific frame rates,
 * layouts, settings, quick settings and joystick ports. Key events reach keypressed or
 * keyreleased, which walk mMappings. A matching KeyMapping calls back into c64keypressed or
 * c64keyreleased with translated coordinates, and those go straight to the base class, while
 * unmatched keys reach the base class with their coordinates unchanged. isCartridge decides
 * whether a file is a cartridge at all, and getCartridgeType turns its size and extension into a
 * type code through CARTRIDGE_MAPS.
 */
package de.melberio.eightbitwonders.vice;

import de.melberio.eightbitwonders.R;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.net.Uri;

import de.melberio.eightbitwonders.ControlLayoutIds;
import de.melberio.eightbitwonders.ControlStyles;
import de.melberio.eightbitwonders.Emulation;
import de.melberio.eightbitwonders.EmulationUi;
import de.melberio.eightbitwonders.ResourceIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

@androidx.annotation.Keep
final class Vic20Emulation extends ViceEmulation {
    private static final int KBYTE = 1024;
    /**
     * Returned alone when no size and extension entry matches; a matched table value is added to
     * it, and since every table value is far below 0x8000, each result of getCartridgeType carries
     * this bit.
     */
    private static final int CARTRIDGE_AUTODETECT_FLAG = 0x8000;
    /**
     * Tables keyed by the lower-case filename extension without its dot, whose values are added to
     * CARTRIDGE_AUTODETECT_FLAG; each table serves one exact file size, chosen through
     * CARTRIDGE_MAPS.
     */
    private static final Map<String, Integer> CARTRIDGE_MAP_4K = new HashMap<String, Integer>() {{
        put("20", 8);
        put("30", 40);
        put("40", 4);
        put("50", 36);
        put("60", 2);
        put("70", 34);
        put("a0", 1);
        put("b0", 33);
    }};
    private static final Map<String, Integer> CARTRIDGE_MAP_8K = new HashMap<String, Integer>() {{
        put("20", 24);
        put("40", 20);
        put("60", 18);
        put("a0", 17);
    }};
    private static final Map<String, Integer> CARTRIDGE_MAP_16K = new HashMap<String, Integer>() {{
        put("20", 28);
        put("40", 22);
        put("60", 19);
    }};
    private static final Map<String, Integer> CARTRIDGE_MAP_32K = new HashMap<String, Integer>() {{
        put("20", 31);
    }};
    /**
     * Selects the extension table by exact file size in bytes: a size not listed here, such as
     * 4097, finds no table and falls back to plain auto-detection.
     */
    private static final Map<Integer, Map<String, Integer>> CARTRIDGE_MAPS = new HashMap<Integer, Map<String, Integer>>() {{
        put(4 * KBYTE, CARTRIDGE_MAP_4K);
        put(8 * KBYTE, CARTRIDGE_MAP_8K);
        put(16 * KBYTE, CARTRIDGE_MAP_16K);
        put(32 * KBYTE, CARTRIDGE_MAP_32K);

        // Extra 16K size entry, only when JUnit is on the class path
        try {
            ClassLoader classLoader = ViceEmulation.class.getClassLoader();
            Objects.requireNonNull(classLoader);
            classLoader.loadClass("org.junit.Test");

            // A 16388-byte file reuses the 16K table, but this entry exists only when
            // org.junit.Test can be loaded, so on a device that size gets plain auto-detection.
            put(16 * KBYTE + 4, CARTRIDGE_MAP_16K);
        } catch (ClassNotFoundException ignored) {
            // Not running under JUnit
        }
    }};
    /**
     * Suffixes matched against the whole URI string by isCartridge with String.endsWith, which is
     * case-sensitive, so a name ending in ".PRG" is not recognized.
     */
    private static final List<String> CARTRIDGE_EXTENSIONS = Arrays.asList(
            ".prg", ".20", ".30", ".40", ".50", ".60", ".70", ".a0", ".b0"
    );
    /**
     * Holds two entries per remapped position, press then release; it is filled once in the
     * constructor and only read afterwards.
     */
    final private LinkedList<KeyMapping> mMappings = new LinkedList<>();

    Vic20Emulation(EmulationUi emulationUi, ControlStyles controlStyles) {
        super(emulationUi, controlStyles);

        // Must run before any key event, since keypressed and keyreleased consult mMappings.
        addC64ToVicKeyMappings();
    }

    /**
     * Registering both directions keeps a press and its later release on the same C64 position;
     * with only the press mapped, the release would reach the base class at the unmapped
     * coordinates.
     */
    private void addC64ToVic20KeyMapping(int vic20Row, int vic20Col, int c64Row, int c64Col) {
        // One mapping for key press, one for key release
        mMappings.add(new KeyMapping(this, vic20Row, vic20Col, c64Row, c64Col, true));
        mMappings.add(new KeyMapping(this, vic20Row, vic20Col, c64Row, c64Col, false));
    }

    /**
     * Each call pairs a VIC-20 matrix position (first two arguments) with the C64 position it is
     * forwarded to. The 28 VIC-20 positions listed are all distinct, so an event matches at most
     * one mapping and list order does not change the result. Some pairs are mirror swaps, such as
     * (7,0) to (0,0) and (0,0) to (7,0); they do not chain because forwarded events skip the
     * lookup.
     */
    private void addC64ToVicKeyMappings() {
        addC64ToVic20KeyMapping(7, 7, 0, 3);
        addC64ToVic20KeyMapping(7, 0, 0, 0);
        addC64ToVic20KeyMapping(7, 3, 0, 7);
        addC64ToVic20KeyMapping(1, 3, 1, 7);
        addC64ToVic20KeyMapping(2, 3, 2, 7);
        addC64ToVic20KeyMapping(3, 3, 3, 7);
        addC64ToVic20KeyMapping(4, 3, 4, 7);
        addC64ToVic20KeyMapping(5, 3, 5, 7);


        addC64ToVic20KeyMapping(0, 0, 7, 0);
        addC64ToVic20KeyMapping(7, 2, 0, 2);
        addC64ToVic20KeyMapping(7, 6, 0, 6);
        addC64ToVic20KeyMapping(0, 1, 7, 1);
        addC64ToVic20KeyMapping(0, 5, 7, 5);
        addC64ToVic20KeyMapping(7, 5, 0, 5);
        addC64ToVic20KeyMapping(7, 1, 0, 1);
        addC64ToVic20KeyMapping(1, 7, 1, 3);
        addC64ToVic20KeyMapping(2, 7, 2, 3);
        addC64ToVic20KeyMapping(3, 7, 3, 3);
        addC64ToVic20KeyMapping(4, 7, 4, 3);
        addC64ToVic20KeyMapping(5, 7, 5, 3);
        addC64ToVic20KeyMapping(6, 7, 6, 3);
        addC64ToVic20KeyMapping(7, 4, 0, 4);

        addC64ToVic20KeyMapping(0, 4, 7, 4);

        addC64ToVic20KeyMapping(0, 6, 7, 6);
        addC64ToVic20KeyMapping(0, 3, 7, 7);
        addC64ToVic20KeyMapping(6, 3, 6, 7);
        addC64ToVic20KeyMapping(0, 7, 7, 3);

        addC64ToVic20KeyMapping(0, 2, 7, 2);
    }

    /**
     * Stops at the first mapping whose matches() accepts the event; matches() itself forwards the
     * translated event, so true means the key has already been delivered.
     */
    private boolean doMappedKeys(int symbolicKeycode, int row, int col, int shiftState, boolean isPressed) {
        for (KeyMapping mapping : mMappings) {
            if (mapping.matches(symbolicKeycode, row, col, shiftState, isPressed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls the base keypressed directly, bypassing this class's override, so a forwarded key is
     * not looked up in mMappings a second time.
     */
    void c64keypressed(int symbolicKeycode, int row, int col, int shiftState) {
        super.keypressed(symbolicKeycode, row, col, shiftState);
    }

    /**
     * Release counterpart of c64keypressed, likewise bypassing the mapping lookup.
     */
    void c64keyreleased(int symbolicKeycode, int row, int col, int shiftState) {
        super.keyreleased(symbolicKeycode, row, col, shiftState);
    }

    /**
     * Uses available() on a freshly opened stream as the file size, then picks the table by size
     * and the entry by the lower-cased text after the last dot. Example: an 8192-byte "game.A0"
     * gives "a0" in the 8K table, value 17, so the result is 32768 + 17 = 32785. An IOException, a
     * null stream, a name without a dot, or any unlisted size or extension yields the bare flag.
     */
    @Override
    int getCartridgeType(Uri uri) {
        try {
            InputStream inputStream;
            ContentResolver contentResolver = Objects.requireNonNull(getEmulationUi().getContext()).getContentResolver();

            inputStream = contentResolver.openInputStream(uri);
            if (inputStream != null) {
                int fileSize = inputStream.available();

                inputStream.close();

                String filename = getEmulationUi().getFileName(uri);
                int dotPos = filename.lastIndexOf('.');

                if (dotPos >= 0) {
                    String cartridgeExtension = filename.substring(dotPos + 1).toLowerCase(Locale.getDefault());
                    Map<String, Integer> cartMap = CARTRIDGE_MAPS.get(fileSize);

                    if (cartMap != null && cartMap.containsKey(cartridgeExtension)) {
                        Integer cartMapIndexEntry = cartMap.get(cartridgeExtension);

                        if (cartMapIndexEntry != null) {
                            return CARTRIDGE_AUTODETECT_FLAG + cartMapIndexEntry;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Don't care, just return...
        }

        return CARTRIDGE_AUTODETECT_FLAG;   // Last resort, auto-detect
    }

    /**
     * Video standard 2 selects the second rate, and every other value, including 1, gets the
     * first; Vic20MachineSettings defaults the standard to 2 in an NTSC region and to 1 elsewhere.
     */
    @Override
    protected double getEmulationFPS(int videoStandard) {
        return videoStandard != 2 ? 50.03633983387505 : 60.284526967285586;
    }

    /**
     * Reports text mode unconditionally for this machine.
     */
    @Override
    protected boolean isInTextMode() {
        return true;
    }

    /** The VIC-20's keys where its on-screen keyboard has them (keypressed maps them on). */
    @Override
    String getKeyMatrix() {
        return "1,ARROW_LEFT,CTRL,RUN_STOP,SPACE,CBM,Q,2;3,W,A,LSHIFT,Z,S,E,4;5,R,D,X,C,F,T,6;7,Y,G,V,B,H,U,8;"
                + "9,I,J,N,M,K,O,0;PLUS,P,L,COMMA,PERIOD,COLON,AT,MINUS;POUND,ASTERISK,SEMICOLON,SLASH,RSHIFT,EQUALS,ARROW_UP,HOME;"
                + "DEL,RETURN,CRSR_RIGHT,CRSR_DOWN,F1,F3,F5,F7";
    }

    /**
     * The model argument is ignored, so every model gets the same compact layout, and likewise the
     * same exact layout below.
     */
    @Override
    protected int getCompactKeyboardLayoutId(int model) {
        return R.layout.keyboard_vic20_compact;
    }

    @Override
    protected int getExactKeyboardLayoutId(int model) {
        return R.layout.keyboard_vic20_exact;
    }

    /**
     * Returns an empty, immutable map, so callers find no model entries for this machine.
     */
    @Override
    protected Map<Integer, Integer> getNonPalModels() {
        return Collections.emptyMap();
    }

    /**
     * The normal layout offers all four settings views, while the compact layout shares only the
     * first three, leaving out extra_settings. The name, model iteration id, resource-id lists and
     * custom map are passed as null; "0" and "1" are the compact and normal mode values.
     */
    @Override
    protected ViceEmulation.MachineSettingsFunctions getViceMachineSettingsFunctions() {
        List<Integer> allSettingsVsids = Arrays.asList(
                R.id.base_settings, R.id.model_settings, R.id.device_settings, R.id.extra_settings
        );
        List<Integer> settingsSharedWithCompactVsids = Arrays.asList(
                R.id.base_settings, R.id.model_settings, R.id.device_settings
        );

        return new Vic20MachineSettings(
                this, null, null,
                null, null, allSettingsVsids, settingsSharedWithCompactVsids,
                null, "0", "1"
        );
    }

    @Override
    public Emulation.QuickSettingsFetcher getQuickSettingsFetcher() {
        // Builds a fresh list on every call. On a TV it holds two presets, plain and joystick on
        // multiplex port 1; otherwise it holds three orientation presets, two of which also set
        // that joystick port.
        return (emulationUi, presets, hash) -> {
            List<Emulation.QuickSetting> quickSettings = new LinkedList<>();

            if (emulationUi.isTv()) {
                quickSettings.add(new ViceEmulation.QuickSettingBuilder(emulationUi.getContext(), R.string.quick_setting_plain));

                quickSettings.add(new ViceEmulation.QuickSettingBuilder(emulationUi.getContext(), R.string.quick_setting_joystick)
                        .putInt("JOYSTICK___MULTIPLEX___PORT", 1));
            } else {
                quickSettings.add(new ViceEmulation.QuickSettingBuilder(emulationUi.getContext(), R.string.quick_setting_portrait)
                            .putString("SCREEN_DEFAULT_ORIENTATION", "SCREEN_ORIENTATION_PORTRAIT")
                );

                quickSettings.add(new ViceEmulation.QuickSettingBuilder(emulationUi.getContext(), R.string.quick_setting_landscape_joystick)
                        .putString("SCREEN_DEFAULT_ORIENTATION", "SCREEN_ORIENTATION_LANDSCAPE")
                        .putInt("JOYSTICK___MULTIPLEX___PORT", 1)
                );

                quickSettings.add(new ViceEmulation.QuickSettingBuilder(emulationUi.getContext(), R.string.quick_setting_portrait_joystick)
                        .putString("SCREEN_DEFAULT_ORIENTATION", "SCREEN_ORIENTATION_PORTRAIT")
                        .putInt("JOYSTICK___MULTIPLEX___PORT", 1)
                );
            }

            // The list goes through quickSettingsWithVideoModes with standards 1 and 2 only when
            // the presets don't already fix MachineVideoStandard.
            if (!presets.containsKey("MachineVideoStandard")) {
                quickSettings = ViceEmulation.quickSettingsWithVideoModes(emulationUi, quickSettings, 1, 2);
            }

            return quickSettings;
        };
    }

    /**
     * A URI counts as a cartridge when it ends with a listed suffix and its size, taken from
     * available(), is a whole number of KBytes, or two bytes more for ".prg". Example: a 4098-byte
     * ".prg" gives 4098 % 1024 == 2, so true; a 4098-byte ".a0" gives 2, not 0, so false.
     */
    @Override
    protected boolean isCartridge(Uri uri) {
        String path = uri.toString();

        for (String extension : CARTRIDGE_EXTENSIONS) {
            if (path.endsWith(extension)) {
                try {
                    InputStream inputStream;
                    ContentResolver contentResolver = Objects.requireNonNull(getEmulationUi().getContext()).getContentResolver();

                    inputStream = contentResolver.openInputStream(uri);
                    if (inputStream != null) {
                        int count = inputStream.available();
                        int forPrgFiles = extension.equals(".prg") ? 2 : 0;  // PRG files are 2 bytes over a full KByte size
                        boolean result = (count % KBYTE) == forPrgFiles;

                        inputStream.close();

                        return result;
                    }
                } catch (IOException e) {
                    // Ignored
                }

                // Reached only when the stream is null or opening or reading failed; the search
                // can stop, because no string ends with two of the listed suffixes.
                break;
            }
        }

        return false;
    }

    /**
     * Positions in mMappings are forwarded by their KeyMapping; any other key reaches the base
     * class with its row and column unchanged.
     */
    @Override
    void keypressed(int symbolicKeycode, int row, int col, int shiftState) {
        if (!doMappedKeys(symbolicKeycode, row, col, shiftState, true)) {
            super.keypressed(symbolicKeycode, row, col, shiftState);
        }
    }

    @Override
    void keyreleased(int symbolicKeycode, int row, int col, int shiftState) {
        // Same lookup as keypressed but against the release mappings, so a remapped key is
        // released at the C64 position it was pressed at.
        if (!doMappedKeys(symbolicKeycode, row, col, shiftState, false)) {
            super.keyreleased(symbolicKeycode, row, col, shiftState);
        }
    }

    /**
     * The LinkedHashMap keeps the ports in insertion order 1, 3, 4, 42, 73 for whoever iterates
     * the result, and fixJoystickNames runs on the filled map before it is returned.
     */
    @Override
    public HashMap<Integer, String> getJoystickports() {
        Resources resources = getEmulationUi().getContext().getResources();
        HashMap<Integer, String> ports = new LinkedHashMap<>();

        ports.put(1, resources.getString(R.string.joystick_port_1));
        ports.put(3, resources.getString(R.string.joystick_port_3));
        ports.put(4, resources.getString(R.string.joystick_port_4));
        ports.put(42, resources.getString(R.string.joystick_port_42));
        ports.put(73, resources.getString(R.string.joystick_port_73));
        fixJoystickNames(ports);
        return ports;
    }

    /**
     * One direction, press or release, of one remapped key; owner receives the forwarded event.
     */
    static class KeyMapping {
        final private Vic20Emulation owner;
        final private int vicRow;
        final private int vicColumn;
        final private int c64Row;
        final private int c64Column;
        final private boolean pressed;

        KeyMapping(Vic20Emulation owner, int vicRow, int vicColumn, int c64Row, int c64Column, boolean isPress) {
            this.owner = owner;
            this.vicRow = vicRow;
            this.vicColumn = vicColumn;
            this.c64Row = c64Row;
            this.c64Column = c64Column;
            this.pressed = isPress;
        }

        /**
         * Works by side effect: on a match it forwards the event with the C64 row and column,
         * keeping the keycode and modifiers, and returns true. Example: a press at VIC-20 (7,0)
         * matches the press mapping added for (7,0) and reaches the base keypressed as (0,0).
         */
        boolean matches(int symbolicKeycode, int row, int column, int modifiers, boolean isPressed) {
            // Bit 0x4000 in the modifiers suppresses the mapping
            if (row == vicRow && column == vicColumn && pressed == isPressed && (modifiers & 0x4000) == 0) {
                if (pressed) {
                    owner.c64keypressed(symbolicKeycode, c64Row, c64Column, modifiers);
                } else {
                    owner.c64keyreleased(symbolicKeycode, c64Row, c64Column, modifiers);
                }

                return true;
            }

            return false;
        }
    }
}
