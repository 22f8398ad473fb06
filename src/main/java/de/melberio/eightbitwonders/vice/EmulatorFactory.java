/*
 * Supplies the ids of five machines, builds the emulation object matching the id carried by a
 * ControlStyles, and prepares loading of asset folders under VICE_RESOURCES. createEmulation
 * recognises exactly the five ids that listEmulatorIds returns and gives null for any other. No
 * method keeps state, so the methods may be called in any order.
 */
package de.melberio.eightbitwonders.vice;

import android.content.Context;

import de.melberio.eightbitwonders.Emulation;
import de.melberio.eightbitwonders.EmulationUi;
import de.melberio.eightbitwonders.ControlStyles;
import de.melberio.eightbitwonders.EmulatorProvider;
import de.melberio.eightbitwonders.Downloader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class EmulatorFactory implements EmulatorProvider
{
    @Override
    public List<String> listEmulatorIds()
    {
        // Arrays.asList returns a fixed-size list, so callers cannot add ids to it or remove ids
        // from it.
        return Arrays.asList("C64", "VIC20", "PET", "C128", "PLUS4");
    }

    @Override
    public Emulation createEmulation(final EmulationUi ui, final ControlStyles controlStyles)
    {
        // The comparison is exact and case-sensitive: "c64" matches no branch and falls through to
        // null.
        if (controlStyles.getEmulatorId().equals("C64"))
        {
            return new C64Emulation(ui, controlStyles);
        }
        if (controlStyles.getEmulatorId().equals("C128"))
        {
            return new C128Emulation(ui, controlStyles);
        }
        if (controlStyles.getEmulatorId().equals("VIC20"))
        {
            return new Vic20Emulation(ui, controlStyles);
        }
        if (controlStyles.getEmulatorId().equals("PET"))
        {
            return new PetEmulation(ui, controlStyles);
        }
        if (controlStyles.getEmulatorId().equals("PLUS4"))
        {
            return new Plus4Emulation(ui, controlStyles);
        }
        return null;
    }

    @Override
    public Downloader.LoadResult createResourceLoader(final Context context, final String resourceDir)
    {
        try
        {
            // The DRIVES and PRINTER folders are requested for every resourceDir, alongside the
            // machine's own folder; resourceDir "C64" yields "VICE_RESOURCES/C64".
            return new Downloader(context).prepareAssetDownload(Arrays.asList("VICE_RESOURCES/" + resourceDir,
                    "VICE_RESOURCES/DRIVES",
                    "VICE_RESOURCES/PRINTER"));
        }
        catch (final IOException e)
        {
            // An IOException from the Downloader constructor or from prepareAssetDownload is
            // dropped, and the caller sees only null.
            return null;
        }
    }
}
