/*
 * Follows DynamicSOLoader through staging the game's logic library. It copies Unity data and the
 * library from assets into the persistent assets folder, can restage the library on demand, and
 * copies it to an app-private library path. It then loads the library and deletes that copy. Other
 * tests cover app-bundle installs, where the libraries come from the native library folder, and
 * the refusal paths with their error code. AddtionDexLoader copies a dex archive into the data
 * folder only when the asset's md5 differs from the one recorded after the last copy.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicSOLoaderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Reads a whole file so copies can be compared byte for byte.
     */
    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    @Test
    public void copiesIL2CPPAssetsThenStagesAndLoadsTheLogicLibrary() throws Exception {
        // a real shared library: the native stand-in
        byte[] lib = read(System.getProperty("java.library.path").split(File.pathSeparator)[0] + "/libgamestub.so");
        // The library bytes go into the assets under a .bytes name beside the Unity data, through
        // the archive file in the cache folder.
        TestAssets.add(activity.getAssets(), new File(activity.getCacheDir(), "game.apk"),
                "UnityData/data.unity3d", "unity data", "comlibs/arm64-v8a/liblogic.bytes", lib);
        // The loader reads assets through FileUtile's asset manager and resolves paths through the
        // environment's activity, so both are set before any copy.
        FileUtile.SetAssetManager(activity.getAssets());
        ActivityInstanceManager.SetupEnvironment(activity);
        String assets = DeviceEnvironment.GetPersistentAssetsDataPath();
        // The persistent assets folder must exist before anything is copied into it.
        assertTrue(new File(assets).mkdirs());
        // The architecture is set before copying, since it picks the comlibs subfolder the library
        // is taken from.
        assertTrue(DynamicSOLoader.SetCPUArchitecture(3));

        // The first check copies and answers true; the repeat answers false, so the copy happens
        // once.
        assertTrue(DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(activity, false));
        assertEquals("unity data", new String(read(assets + "UnityData/data.unity3d")));
        String staged = assets + "comlibs/arm64-v8a/liblogic.bytes";
        assertArrayEquals(lib, read(staged));
        assertFalse(DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(activity, false));

        // Deleting the staged copy shows that CopySOToReadWrite restores it from assets.
        assertTrue(new File(staged).delete());
        assertTrue(DynamicSOLoader.CopySOToReadWrite("liblogic", activity));
        assertArrayEquals(lib, read(staged));
        // GetApplibPath names the file CopySOToApplib wrote, and its bytes match the asset.
        assertTrue(DynamicSOLoader.CopySOToApplib("liblogic", activity));
        String applib = DynamicSOLoader.GetApplibPath("liblogic");
        assertArrayEquals(lib, read(applib));

        // After loading, the applib copy is gone, yet /proc/self/maps still lists its path, which
        // proves the library was mapped into this process.
        DynamicSOLoader.LoadSO("liblogic", activity);
        assertFalse(new File(applib).exists());
        assertTrue(new String(read("/proc/self/maps")).contains(applib));
    }

    @Test
    public void libResourcesOfAnAppBundleAreCopiedForThisArchitecture() throws Exception {
        System.loadLibrary("il2cpp"); // the game's native side, loaded by the Unity host
        // The expected folder names follow the host's architecture: arm64-v8a and ARM64 on
        // aarch64, x86 otherwise.
        boolean arm64 = System.getProperty("os.arch").equals("aarch64");
        File libs = new File(activity.getFilesDir(), "lib");
        assertTrue(libs.mkdirs());
        Files.write(new File(libs, "liblogic.so").toPath(), "logic".getBytes());
        Files.write(new File(libs, "libsymbolmap.so").toPath(), "symbols".getBytes());
        // Pointing nativeLibraryDir at the test folder makes the loader take the bundle's
        // libraries from there.
        activity.getApplicationContext().getApplicationInfo().nativeLibraryDir = libs.getPath();
        ActivityInstanceManager.SetupEnvironment(activity);
        String assets = DeviceEnvironment.GetPersistentAssetsDataPath();
        String logic = assets + "comlibs/" + (arm64 ? "arm64-v8a" : "x86") + "/liblogic.bytes";
        String symbols = assets + "UnityData/Managed/SymbolMap-" + (arm64 ? "ARM64" : "x86");
        // the extracted resources hold these folders
        assertTrue(new File(logic).getParentFile().mkdirs() && new File(symbols).getParentFile().mkdirs());

        // liblogic.so becomes liblogic.bytes under comlibs, and libsymbolmap.so becomes the
        // SymbolMap file under UnityData/Managed.
        DynamicSOLoader.CopyUnityIL2CPPLibResources(activity);
        assertEquals("logic", new String(read(logic)));
        assertEquals("symbols", new String(read(symbols)));
    }

    @Test
    public void aMissingLibraryOrArchitectureIsRefused() {
        ActivityInstanceManager.SetupEnvironment(activity);
        FileUtile.SetAssetManager(activity.getAssets());
        // An unsupported architecture number answers false.
        assertFalse(DynamicSOLoader.SetCPUArchitecture(7));
        assertFalse(DynamicSOLoader.CopySOToApplib("libnone", activity));
        // The failed copy leaves 100 in m_iCopySoToApplibErrorCode.
        assertEquals(100, DynamicSOLoader.m_iCopySoToApplibErrorCode);
        assertFalse(DynamicSOLoader.CopySOToReadWrite("libnone", activity));
        // LoadSO on a missing library returns normally and leaves no applib file.
        DynamicSOLoader.LoadSO("libnone", activity);
        assertFalse(new File(DynamicSOLoader.GetApplibPath("libnone")).exists());
    }

    @Test
    public void addtionDexIsCopiedOnlyWhenItsMd5Changes() throws Exception {
        String md5 = "0123456789abcdef0123456789abcdef";
        // The asset's md5 is supplied as a sibling asset with an .md5 suffix.
        TestAssets.add(activity.getAssets(), new File(activity.getCacheDir(), "dex.apk"),
                "AdditionDex.apk", "dex v1", "AdditionDex.apk.md5", md5);
        File copy = new File(activity.getApplicationInfo().dataDir, "AdditionDex.apk");
        // The first load copies the dex asset into the app's data folder.
        AddtionDexLoader.Load(activity, "AdditionDex.apk");
        assertEquals("dex v1", new String(read(copy.getPath())));

        // The copy is made writable so the test can overwrite it and detect whether a later load
        // copies again.
        assertTrue(copy.setWritable(true));
        Files.write(copy.toPath(), "kept".getBytes());
        // With the md5 unchanged, the second load keeps the overwritten file.
        AddtionDexLoader.Load(activity, "AdditionDex.apk");
        assertEquals("kept", new String(read(copy.getPath())));

        // another md5 recorded last time: copied again
        com.weltara.sdk.Utile.writeToFile(activity, "lastOutputApkFileMD5", md5.replace('0', 'f'));
        AddtionDexLoader.Load(activity, "AdditionDex.apk");
        assertEquals("dex v1", new String(read(copy.getPath())));

        // A missing asset leaves no file behind.
        AddtionDexLoader.Load(activity, "Missing.apk");
        assertFalse(new File(activity.getApplicationInfo().dataDir, "Missing.apk").exists());
    }
}
