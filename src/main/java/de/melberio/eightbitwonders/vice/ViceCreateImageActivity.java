/*
 * Screen that collects a name, an id and an image format, then returns them to the caller as an
 * activity result. Formats come from the image_types string array, each entry parsed by DiskFormat
 * into a numeric code and an extension, and the entry with extension "d64" is preselected. The
 * create button stays disabled until the name is non-empty, rechecked after every name edit and
 * format change. Pressing it puts a "createdata" map and a "filename" extra into the result intent
 * and finishes with RESULT_OK.
 */
package de.melberio.eightbitwonders.vice;

import de.melberio.eightbitwonders.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import de.melberio.eightbitwonders.ControlLayoutIds;
import de.melberio.eightbitwonders.Emulation;
import de.melberio.eightbitwonders.ResourceIds;
import de.melberio.eightbitwonders.SystemBars;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class ViceCreateImageActivity extends BaseActivity {
    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_image);

        // Insets are applied only on Lollipop or newer; older versions keep the plain layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SystemBars.applyViceCreateInsets(this);
        }

        ((EditText) findViewById(R.id.image_name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCreateButtonState();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        final List<DiskFormat> diskFormats = new LinkedList<>();
        int compatibleType = 0;
        int idx = 0;
        final Spinner typeSelector = findViewById(R.id.image_type);

        //noinspection HardCodedStringLiteral
        for (String rawTypeName : getResources().getStringArray(R.array.image_types)) {
            DiskFormat diskFormat = new DiskFormat(rawTypeName);

            diskFormats.add(diskFormat);

            // If several entries have extension "d64", the last one wins; with none, index 0 is
            // selected.
            if (diskFormat.getExtension().equals("d64")) {
                compatibleType = idx;
            }

            idx++;
        }

        final ViceCreateImageActivity activity = this;
        ArrayAdapter<DiskFormat> arrayAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, diskFormats);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typeSelector.setAdapter(arrayAdapter);
        typeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DiskFormat item = (DiskFormat) parent.getItemAtPosition(position);

                // The format's code is read through hashCode(); the options panel is hidden for
                // codes of zero or below and for 1531, and shown otherwise.
                activity.findViewById(R.id.type_options).setVisibility(item.hashCode() <= 0 || item.hashCode() == 1531 ? View.GONE : View.VISIBLE);
                updateCreateButtonState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        typeSelector.setSelection(compatibleType);

        findViewById(R.id.button_create).setOnClickListener(view -> {
            Intent result = new Intent();
            Object selectedFormat = typeSelector.getSelectedItem();
            // "type" carries the code from hashCode() as a decimal string, and "filename" joins
            // name and extension with a dot, so name "disk" with extension "d64" gives "disk.d64".
            int selectedFormatValue = selectedFormat.hashCode();
            String diskID = ((EditText) findViewById(R.id.image_id)).getText().toString();
            String diskName = ((EditText) findViewById(R.id.image_name)).getText().toString();
            String extension = selectedFormat.toString();
            HashMap<String, String> createData = new HashMap<>();

            createData.put("name", diskName);
            createData.put("type", String.valueOf(selectedFormatValue));
            createData.put("extension", extension);
            createData.put("id", diskID);
            result.putExtra("createdata", createData);
            result.putExtra("filename", diskName + '.' + extension);
            setResult(Activity.RESULT_OK, result);
            finish();
        });
    }

    private void updateCreateButtonState() {
        EditText name = findViewById(R.id.image_name);
        Spinner format = findViewById(R.id.image_type);
        Button createButton = findViewById(R.id.button_create);

        // Enabled only when a name is typed and the selected code is not negative; an empty array
        // entry has code 0 and so still qualifies.
        createButton.setEnabled(!name.getText().toString().isEmpty() && format.getSelectedItem().hashCode() >= 0);
    }

    /**
     * Replaces all padding of content_root, setting left, right and bottom to 0.
     */
    public void setTopPadding(int height) {
        findViewById(R.id.content_root).setPadding(0, height, 0, 0);
    }

    /**
     * The spinner shows toString(), which is the extension; hashCode() carries the numeric code,
     * while equals() stays Object identity.
     */
    static class DiskFormat implements Emulation.SelectableItem {
        private final int typeCode;
        private final String extension;

        /**
         * Parses "code:extension", so "7:xyz" gives code 7 and extension "xyz", and an empty
         * string gives code 0 and an empty extension. Text after a second colon is dropped, a
         * missing colon throws ArrayIndexOutOfBoundsException and a non-numeric code throws
         * NumberFormatException.
         */
        @SuppressWarnings("HardCodedStringLiteral")
        DiskFormat(String encoded) {
            if (encoded.isEmpty()) {
                typeCode = 0;
                extension = "";
            } else {
                String[] items = encoded.split(":");

                typeCode = Integer.parseInt(items[0]);
                extension = items[1];
            }
        }

        @Override
        public String getExtension() {
            return toString();
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return typeCode;
        }

        @Override
        public String toString() {
            return extension;
        }
    }
}
