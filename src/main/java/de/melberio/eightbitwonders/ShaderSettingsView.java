package de.melberio.eightbitwonders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Defines sub-view for GLSL Settings
 */
public class ShaderSettingsView extends RelativeLayout {

    static class ShaderPreset implements EmulationUi.ShaderOption {

        private final String id;
        private final String description;
        private final List<MonitorGlSurfaceView.ShaderParameter> parameters;
        private final String fileName;

        ShaderPreset(String id, String description, String fileName, List<MonitorGlSurfaceView.ShaderParameter> parameters) {
            this.id = id;
            this.description = description;
            this.parameters = parameters;
            this.fileName = fileName;
        }

        static ShaderPreset load(Context context, String fileName) throws IOException {
            InputStream inputStream = context.getAssets().open("shaders/" + fileName);
            List<MonitorGlSurfaceView.ShaderParameter> parameters = new LinkedList<>();
            // The whole asset is read with a single read sized by available().
            byte[] buffer = new byte[inputStream.available()];
            int length = inputStream.read(buffer);
            inputStream.close();
            if (length > 0) {
                String code = new String(buffer, StandardCharsets.UTF_8);
                String [] lines = code.split("\r?\n");
                String value = null;
                String description = null;
                for (String line : lines) {
                    if (line.startsWith("#pragma")) {
                        String[] words = line.split(" ");
                        if (words.length == 3 && "id".equals(words[1])) {
                            int stringId = context.getResources().getIdentifier(words[2], "string", context.getPackageName());
                            if (stringId > 0) {
                                value = words[2];
                                description = context.getResources().getString(stringId);
                            }
                        } else if (line.startsWith("#pragma parameter")) {
                            parameters.add(new MonitorGlSurfaceView.ShaderParameter(line));
                        }
                    }
                }
                if (description != null && value != null) {
                    return new ShaderPreset(value, description, fileName, parameters);
                }
            }
            return null;
        }

        String getFileName() {
            return fileName;
        }

        @Override
        public String getDescription() {
            return description;
        }

        List<MonitorGlSurfaceView.ShaderParameter> getParameters() {
            return parameters;
        }

        @Override
        public String getId() {
            return id;
        }

        /**
         * ArrayAdapter shows each item through toString, so the spinner lists the localized
         * description.
         */
        @Override
        public String toString() {
            if(description != null) {
                return description;
            } else {
                return super.toString();
            }
        }
    }

    /**
     * Decoded once in setupView; its aspect ratio sizes the preview and it is the image the
     * preview renders.
     */
    private Bitmap previewBitmap = null;
    /**
     * Holds one generated view id per preset id, created the first time that preset gets a
     * parameter row.
     */
    private final Map<String, Integer> generatedIds = new HashMap<>();

    /**
     * Each reset button supplies one, deciding which stored value a parameter is rewritten to
     * before resetShaderSettings reloads its seek bar.
     */
    private interface ParameterSetter {
        void apply(SettingsStore settings, String key, int defaultValue);
    }

    /**
     * Constructor
     *
     * @param context  the context
     * @param attrs the attributes
     */
    public ShaderSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupView();
    }

    private void setupView() {
        InputStream in = getContext().getResources().openRawResource(R.raw.preview_image);
        previewBitmap = BitmapFactory.decodeStream(in);
        // A failure to close the resource stream is ignored; the bitmap is already decoded at this
        // point.
        try {
            in.close();
        } catch(IOException ignored) {
        }

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shader_settings_layout, this, true);
        // resize the preview to the remaining space, keeping the aspect ratio of the preview image
        addOnLayoutChangeListener((
                View view, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
                    // Setting the preview's layout params below triggers another layout pass;
                    // returning when the bounds are unchanged stops that from repeating endlessly.
                    if (left == oldLeft && right == oldRight && top == oldTop && bottom == oldBottom) {
                    return;
                }

                View parameters = findViewById(R.id.parameterContainer);
                // The preview gets the content height left after the header, the checkbox and the
                // parameter rows, but never less than twice the bitmap's height.
                int height = getRootView().findViewById(android.R.id.content).getHeight();
                for (Integer id : Arrays.asList(R.id.headerView, R.id.useSystemSettingsBox, R.id.parameterContainer)) {
                    height -= findViewById(id).getHeight();
                }

                if(height < previewBitmap.getHeight()*2) {
                    height = previewBitmap.getHeight()*2;
                }

                // Example: a 320x200 bitmap with 600 px available gives width 320*600/200 = 960;
                // if the parameter container is narrower, width becomes this view's width and
                // height follows the aspect ratio, e.g. 200*800/320 = 500 for width 800. Integer
                // division truncates.
                int width = previewBitmap.getWidth() * height / previewBitmap.getHeight();

                if(width > parameters.getWidth()) {
                    width = getWidth();
                    height = previewBitmap.getHeight()*width/previewBitmap.getWidth();
                }

                findViewById(R.id.glPreviewView).setLayoutParams(new LinearLayout.LayoutParams(width, height));

        });
    }

    private static void updateButtonStates(SettingsStore settings, boolean useSystem, String key, int defaultValue,
                                           Button uniqueButton, Button globalButton, Button defaultButton) {
        // Only enables buttons, never disables them, so callers disable all three first. Unique
        // and global become available when the value at key differs from the one at "global_"+key,
        // default when it differs from defaultValue; with useSystem set nothing changes.
        boolean globalDifferent = !useSystem && settings.readInt(key, defaultValue) != settings.readInt("global_" + key, defaultValue);
        boolean defaultDifferent = !useSystem && settings.readInt(key, defaultValue) != defaultValue;
        if(!useSystem) {
            if (globalDifferent) {
                uniqueButton.setEnabled(true);
                globalButton.setEnabled(true);
            }
            if (defaultDifferent) {
                defaultButton.setEnabled(true);
            }
        }
    }

    /**
     * Rebuilds the parameter UI for the selected preset and rewires every listener; it runs on
     * each spinner selection, so it must clear the rows and replace listeners left by the previous
     * preset.
     */
    final void populateShaderSettings(SettingsStore settings, ShaderPreset selected) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View noParameters = findViewById(R.id.noParametersText);
        // The placeholder shows only when the preset declares no parameters at all; parameters
        // that get no row below still hide it.
        noParameters.setVisibility(selected.getParameters().isEmpty() ? View.VISIBLE : View.GONE);

        LinearLayout parameterContainer = findViewById(R.id.parameterContainer);
        LinearLayout buttonBar = findViewById(R.id.buttonBar);
        CheckBox useSystemSettingsBox = findViewById(R.id.useSystemSettingsBox);
        String useSystemKey = "use_system_settings_" + selected.getId();
        // The checkbox's current state is the fallback when nothing is stored for this preset yet.
        // The previous preset's listener is detached first, so it does not store this change.
        useSystemSettingsBox.setOnCheckedChangeListener(null);
        useSystemSettingsBox.setChecked(settings.readBoolean(useSystemKey, useSystemSettingsBox.isChecked()));

        Map<String, SeekBar> seekBars = new HashMap<>();
        Map<String, MonitorGlSurfaceView.ShaderParameter> parameters = new HashMap<>();
        // Old rows and their seek-bar listeners are dropped here; seekBars and parameters are
        // rebuilt only for rows created below.
        parameterContainer.removeAllViews();

        Button uniqueButton = buttonBar.findViewById(R.id.uniqueButton);
        Button globalButton = buttonBar.findViewById(R.id.globalButton);
        Button defaultButton = buttonBar.findViewById(R.id.defaultButton);
        SwitchCompat previewSwitch = findViewById(R.id.previewSwitch);
        MonitorGlSurfaceView glView = findViewById(R.id.glPreviewView);
        // The preview on/off choice is stored once in global scope, not per preset.
        previewSwitch.setChecked(settings.readBoolean("gl_show_preview", previewSwitch.isChecked()));
        previewSwitch.setOnCheckedChangeListener((btn, value) -> {
            settings.queueScopedBoolean(SettingsActivity.Scope.GLOBAL, "gl_show_preview", value);
            glView.setVisibility(value ? VISIBLE : GONE);
        });

        MonitorGlSurfaceView.ShaderParameterMap globalParameters = new MonitorGlSurfaceView.ShaderParameterMap();
        glView.setSettingsGlProgram(selected.getFileName());
        for (MonitorGlSurfaceView.ShaderParameter parameter : selected.getParameters()) {
            // A parameter needs a "gl_<lowercase name>" string resource to get a row; without one
            // it is skipped and later ignored by the checkbox and reset buttons too.
            int descriptionId = getContext().getResources().getIdentifier("gl_" + parameter.getName().toLowerCase(Locale.ROOT), "string", getContext().getPackageName());
            if (descriptionId > 0) {
                if (!generatedIds.containsKey(selected.getId())) {
                    generatedIds.put(selected.getId(), View.generateViewId());
                }
                // With attachToRoot true, inflate returns parameterContainer itself, so the lookup
                // below finds the first row still carrying parameterRow; clearing that id
                // afterwards lets the next iteration find its own new row instead.
                View root = inflater.inflate(R.layout.parameter_item_layout, parameterContainer, true);
                String key = selected.getId() + "_" + parameter.getName();
                View layout = root.findViewById(R.id.parameterRow);
                layout.setId(View.NO_ID);
                TextView name = layout.findViewById(R.id.parameterName);
                name.setText(getContext().getResources().getString(descriptionId));
                SeekBar seek = layout.findViewById(R.id.parameterSeekBar);
                seekBars.put(key, seek);
                parameters.put(key, parameter);
                // Progress runs 0..50; toProgress and toValue convert between that range and the
                // shader value.
                seek.setMax(50);
                final int initPos = parameter.toProgress(parameter.getDefaultValue());

                // Both stored values fall back to the parameter's default expressed as progress.
                final int globalValue = settings.readInt("global_" + key, initPos);
                final int uniqueValue = settings.readInt(key, initPos);

                // While the checkbox is checked the row shows the global value and its seek bar is
                // disabled, so dragging only ever edits the per-preset value.
                final int initialProgress = useSystemSettingsBox.isChecked() ? globalValue : uniqueValue;
                seek.setProgress(initialProgress);
                globalParameters.put(parameter.getName(), parameter.toValue(initialProgress));
                if (useSystemSettingsBox.isChecked()) {
                    seek.setEnabled(false);
                } else {
                    if(globalValue != uniqueValue) {
                        uniqueButton.setEnabled(true);
                        globalButton.setEnabled(true);
                    }
                    if(parameter.toProgress(parameter.getDefaultValue()) != uniqueValue) {
                        defaultButton.setEnabled(true);
                    }
                }

                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Also fires for programmatic setProgress calls that change the progress;
                        // storing is skipped while global values are shown, so loading them never
                        // overwrites the per-preset values.
                        if (!useSystemSettingsBox.isChecked()) {
                            settings.queueScopedInt(SettingsActivity.Scope.UNIQUE, key, progress);
                            // Compared against the unique value read when the row was built, not
                            // the latest stored one.
                            if(progress != uniqueValue) {
                                uniqueButton.setEnabled(true);
                                globalButton.setEnabled(true);
                            }
                            if(progress != parameter.toProgress(parameter.getDefaultValue())) {
                                defaultButton.setEnabled(true);
                            }
                        }
                        // Only user drags push a single value to the preview; programmatic paths
                        // send a full map through setSettingsGlParameters instead.
                        if (fromUser) {
                            glView.setParameterValue(parameter.getName(), parameter.toValue(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
        }
        // The preview receives the preset, the bitmap and the initial values, then redraws once.
        glView.setShaderPreset(selected, previewBitmap);
        glView.setSettingsGlParameters(globalParameters);
        glView.setVisibility(previewSwitch.isChecked() ? View.VISIBLE : View.GONE);
        glView.requestRender();
        final MonitorGlSurfaceView fGlView = glView;
        final Button fUniqueButton = uniqueButton;
        final Button fGlobalButton = globalButton;
        final Button fDefaultButton = defaultButton;
        final Map<String, SeekBar> fSeekBars = seekBars;
        final Map<String, MonitorGlSurfaceView.ShaderParameter> fParameters = parameters;

        // CompoundButton updates its checked state before calling this, so the seek listener
        // already sees the new state: switching to global stores nothing, switching to per-preset
        // may store the loaded values again where a bar's progress changes.
        CompoundButton.OnCheckedChangeListener listener = (btn, value) -> {
            settings.queueScopedBoolean(SettingsActivity.Scope.UNIQUE, useSystemKey, value);
            fUniqueButton.setEnabled(false);
            fGlobalButton.setEnabled(false);
            fDefaultButton.setEnabled(false);
            MonitorGlSurfaceView.ShaderParameterMap parameterMap = new MonitorGlSurfaceView.ShaderParameterMap();
            // Each bar is reloaded from "global_"+k or k, and the preview then gets the whole new
            // map at once.
            for (String k : fSeekBars.keySet()) {
                MonitorGlSurfaceView.ShaderParameter parameter = fParameters.get(k);
                SeekBar seek = fSeekBars.get(k);
                if (seek != null && parameter != null) {
                    String settingKey = value ? "global_" + k : k;
                    final int defaultValue = parameter.toProgress(parameter.getDefaultValue());
                    seek.setProgress(settings.readInt(settingKey, defaultValue));
                    parameterMap.put(parameter.getName(), parameter.toValue(seek.getProgress()));
                    seek.setEnabled(!value);

                    updateButtonStates(settings, value, settingKey, defaultValue,
                            fUniqueButton, fGlobalButton, fDefaultButton);
                }
            }
            fGlView.setSettingsGlParameters(parameterMap);
            fGlView.requestRender();
        };

        useSystemSettingsBox.setOnCheckedChangeListener(listener);

        // Copies the global value into the per-preset key.
        uniqueButton.setOnClickListener(view -> resetShaderSettings(fGlView, settings, selected, fUniqueButton,
                fGlobalButton, fDefaultButton, fSeekBars, useSystemSettingsBox, (s, key, defaultValue) ->
                        s.queueScopedInt(SettingsActivity.Scope.UNIQUE, key, s.readInt("global_" + key, defaultValue))
        ));

        // Copies the per-preset value into the global key, written in global scope.
        globalButton.setOnClickListener(view -> resetShaderSettings(fGlView, settings, selected, fUniqueButton,
                fGlobalButton, fDefaultButton, fSeekBars, useSystemSettingsBox, (s, key, defaultValue) ->
                        s.queueScopedInt(SettingsActivity.Scope.GLOBAL, "global_" + key, s.readInt(key, defaultValue))
        ));

        // Resets the per-preset value to the parameter's default progress.
        defaultButton.setOnClickListener(view -> resetShaderSettings(fGlView, settings, selected, fUniqueButton,
                fGlobalButton, fDefaultButton, fSeekBars, useSystemSettingsBox, (s, key, defaultValue) ->
                        s.queueScopedInt(SettingsActivity.Scope.UNIQUE, key, defaultValue)
        ));
    }

    /**
     * Shared path of the three buttons: disables them, rewrites each row's stored value through
     * parameterSetter, re-enables buttons whose comparison still differs, then reloads every bar
     * from the per-preset key and sends the preview a full parameter map.
     */
    private static void resetShaderSettings(MonitorGlSurfaceView view, SettingsStore settings, ShaderPreset selected,
                                            Button uniqueButton, Button globalButton, Button defaultButton,
                                            Map<String, SeekBar> seekBars, CheckBox useSystemSettingsBox,
                                            ParameterSetter parameterSetter) {
        uniqueButton.setEnabled(false);
        globalButton.setEnabled(false);
        MonitorGlSurfaceView.ShaderParameterMap parameterMap = new MonitorGlSurfaceView.ShaderParameterMap();
        defaultButton.setEnabled(false);
        for (MonitorGlSurfaceView.ShaderParameter parameter : selected.getParameters()) {
            String key = selected.getId() + "_" + parameter.getName();
            // Parameters without a row, because they lacked a description string, are skipped.
            if (seekBars.containsKey(key)) {
                SeekBar seek = seekBars.get(key);
                if (seek != null) {
                    final int defaultValue = parameter.toProgress(parameter.getDefaultValue());
                    boolean useSystem = useSystemSettingsBox.isChecked();
                    parameterSetter.apply(settings, key, defaultValue);
                    updateButtonStates(settings, useSystem, key, defaultValue,
                            uniqueButton, globalButton, defaultButton);
                    // When the progress changes, this also runs the seek listener, which stores
                    // the value if the checkbox is unchecked.
                    seek.setProgress(settings.readInt(key, defaultValue));
                    parameterMap.put(parameter.getName(), parameter.toValue(seek.getProgress()));
                }
            }
        }
        view.setSettingsGlParameters(parameterMap);
        view.requestRender();
    }



    final void loadShaderList(SettingsStore settings) {
        Spinner spinner = findViewById(R.id.shaderSpinner);
        // The spinner's tag is the settings key holding the chosen preset id; it is read on the
        // calling thread before the background work starts.
        String key = spinner.getTag().toString();
        String defaultValue = settings.readString(key, null);
        // Listing and parsing every shader asset happens off the UI thread; only installing the
        // adapter and the selection is posted back.
        new Thread(() -> {
            ArrayAdapter<ShaderPreset> adapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_spinner_item);
            try {
                String[] files = BaseActivity.listAssetFiles(getContext().getAssets(), "shaders");
                int position = -1;
                if (files != null) {
                    for (String file : files) {
                        ShaderPreset shaderPreset = ShaderPreset.load(getContext(), file);
                        if(shaderPreset != null) {
                            // Picks the first preset whose id matches the stored one, or the first
                            // preset at all when nothing is stored; position stays -1 if the
                            // stored id matches none.
                            if (position == -1 && (defaultValue == null || shaderPreset.getId().equals(defaultValue))) {
                                position = adapter.getCount();
                            }
                            adapter.add(shaderPreset);
                        }
                    }
                }
                final int fPosition = position;
                settings.getActivity().runOnUiThread(() -> {
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    // The listener is installed before setSelection, so the initial selection
                    // reaches populateShaderSettings through SpinnerItemListener.
                    spinner.setOnItemSelectedListener(new SpinnerItemListener(this, spinner, settings));
                    spinner.setSelection(fPosition);
                });
            } catch (IOException e) {
                // A failure listing or reading the assets is rethrown on the background thread.
                throw new RuntimeException(e);
            }
        }
        ).start();
    }
}
