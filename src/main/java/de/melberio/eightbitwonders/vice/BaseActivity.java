package de.melberio.eightbitwonders.vice;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {
    // drive numbers whose "Drive<n>Type" resource is set
    protected List getActiveDrives() {
        List ret = new LinkedList();
        for (int i : ViceEmulation.DRIVENUMBERS) {
            String driveTypeResource = String.format(Locale.ROOT, "Drive%dType", i);
            // Only a type value above 0 counts as active. The name keeps ASCII digits whatever the
            // default locale.
            if (ViceEmulation.getInstance().nativeIntFunc("get_int_resource", driveTypeResource, 0) > 0) {
                ret.add(i);
            }
        }
        return ret;
    }
}
