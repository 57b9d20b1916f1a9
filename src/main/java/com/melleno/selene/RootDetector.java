/*
 * Scans the device for signs of root access, modified system software or an emulator, and reports
 * them as a bit mask. run calls each check in a fixed sequence and ORs the results, so each check
 * adds its own flag and zero means nothing fired. The checks inspect build tags and fingerprints,
 * system properties read by reflection, the presence and permissions of files and directories,
 * installed packages and Settings activities. They also test whether su or the programs in
 * busyboxShells can be launched.
 */
package com.melleno.selene;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class RootDetector
{
	/**
	 * Each flag is a distinct bit, so results combine with OR and are tested with AND. For
	 * example, a build whose TAGS lack release-keys running on a goldfish emulator yields 0x001 |
	 * 0x400 = 0x401 (1025). FINGERPRINT takes 0x100 and NONSECUREADBSHELL 0x200.
	 */
	public static final int TAGS = 0x0000001;
	public static final int OTACERTSMISSING = 0x0000002;
	public static final int RESTRICTEDPACKAGES = 0x0000004;
	public static final int RESTRICTEDBINARIES = 0x0000008;
	public static final int CYANOGENMOD = 0x0000010;
	public static final int FILEPERMISSIONSWRITE = 0x0000020;
	public static final int FILEPERMISSIONREAD = 0x0000040;
	public static final int RUNNABLESU = 0x0000080;
	public static final int NONSECUREADBSHELL = 0x0000200;
	public static final int FINGERPRINT = 0x0000100;
	public static final int EMULATOR = 0x0000400;
	public static final int THIRDPARTYROM = 0x0000800;

	public static final int BUSYBOX = 0x0001000;

    /**
     * If any one of these paths exists, RESTRICTEDBINARIES is set; only existence is tested, not
     * whether the file can run.
     */
    private static final String[] restrictedBinaries =
            {
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/sbin/su",
                    "/system/su",
                    "/system/bin/.ext/.su",
                    "/system/usr/we-need-root/su-backup",
                    "/system/xbin/mu",
                    "/data/local/xbin/su",
                    "/data/local/bin/su",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su",
                    "/su/bin/su",
                    "/data/data/de.robv.android.xposed.installer/bin/XposedBridge.jar",
                    "/data/app-lib/com.saurik.substrate-1/libAndroidBootstrap0.so",
                    "/data/app-lib/com.saurik.substrate-1/libAndroidCydia.cy.so",
                    "/data/app-lib/com.saurik.substrate-1/libDalvikLoader.cy.so",
                    "/data/app-lib/com.saurik.substrate-1/libsubstrate.so",
                    "/data/app-lib/com.saurik.substrate-1/libsubstrate-dvm.so",
                    "/data/app-lib/com.saurik.substrate-1/libAndroidLoader.so"
            };

    /**
     * Compared with lower-cased installed package names through retainAll, so an entry matches
     * only if it is written in lower case.
     */
    private static final List<String> restrictedPackagesExact =
            Arrays.asList(
                    "com.noshufou.android.su",
                    "com.thirdparty.superuser",
                    "com.koushikdutta.superuser",
                    "com.zachspong.temprootremovejb",
                    "com.ramdroid.appquarantine",
                    "com.saurik.substrate",
                    "com.topjhonwu.magisk",
                    "de.robv.android.xposed.installer"
            );

    /**
     * Substrings matched anywhere in a lower-cased package name; the first hit ends the package
     * scan.
     */
    private static final String[] restrictedPackagesPartial =
            {
                    "chainfire",
                    "superuser",
                    "supersu",
            };

    /**
     * The first of these that exists, is a directory and is writable by this process sets
     * FILEPERMISSIONSWRITE.
     */
    private static final String[] writableDirectories =
            {
                    "/data",
                    "/",
                    "/system",
                    "/system/bin",
                    "/system/etc",
                    "/system/sbin",
                    "/system/xbin",
                    "/vendor/bin",
                    "/sys",
                    "/sbin",
                    "/etc",
                    "/proc",
                    "/dev",
            };

    /**
     * A readable directory here sets FILEPERMISSIONREAD.
     */
    private static final String[] readableDirectores =
            {
                    "/data"
            };

    /**
     * Substrings searched for in the lower-cased ro.build.display.id and ro.build.flavor values.
     */
    private static final String[] knownROMS =
            {
                    "lineage",
            };

    /**
     * Program names launched by CheckBusybox, where a successful launch alone counts as a find.
     */
    private static final String[] busyboxShells =
            {
                    "busybox",
            };

    /**
     * Runs every check synchronously on the calling thread, including package queries and process
     * launches, so it may take noticeable time. The result is the OR of all check results.
     */
    public static int run(Context context)
	{
		int returnCode = 0;

		long startTime = System.currentTimeMillis();

		CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::run: - Checking device for rooted indications");

		// Check for build properties indicating a rooted device.
		returnCode |= CheckBuildProperties();

		// Do we have any OTAcerts?
		returnCode |= CheckOtaCerts();

		// Look for anything that matches a list pre-specified packages.
		returnCode |= CheckRestrictedPackages(context);

		// Look for anything that matches a list of pre-specified binaries.
		returnCode |= CheckRestrictedBinaries();

		// Look for the CyanogenMod superuser activity.
		returnCode |= CheckCyanogenmod();

		// Check to see if we can write to certain directories.
		returnCode |= CheckWritableDirectories();

		// Check to see if we can read certain directories.
		returnCode |= CheckReadableDirectories();

        // Check to see if there is a runnable su.
        returnCode |= CheckRunnableSu();

        // Check system props for secure ADB - ro.secure should be 1.
		returnCode |= CheckRoSecureValue();

        // Check system props for emulator indications.
        returnCode |= CheckSystemProps();

        // Check for known 3rd party ROM devices.
		returnCode |= CheckKnown3rdPartyROMs();

		// Check for BusyBox
		returnCode |= CheckBusybox();

		// Runs of 500 ms or more are logged at alert level, shorter ones at info level.
		long totalRunTime = System.currentTimeMillis() - startTime;
		CLogger.Log(totalRunTime >= 500 ? CLogger.LOG_ALERT : CLogger.LOG_INFO, 0, "RootDetector::run: - result = " + returnCode + ", run time (in ms) = " + totalRunTime);
		return returnCode;
	}

	/**
	 * TAGS fires when Build.TAGS is present but lacks "release-keys", as with "test-keys"; a
	 * missing TAGS value sets nothing. FINGERPRINT fires when the fingerprint names some keys
	 * other than release-keys, such as one ending in "dev-keys".
	 */
	private static int CheckBuildProperties()
	{
		int returnCode = 0;
		if (Build.TAGS != null && !Build.TAGS.contains("release-keys"))
		{
			CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::CheckBuildProperties: - build TAGS = " + Build.TAGS);
			returnCode |= RootDetector.TAGS;
		}

		if (Build.FINGERPRINT.contains("-keys") && !Build.FINGERPRINT.contains("release-keys"))
		{
			CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::CheckBuildProperties: - build FINGERPRINT = " + Build.FINGERPRINT);
			returnCode |= RootDetector.FINGERPRINT;
		}
		return returnCode;
	}

	private static int CheckOtaCerts()
	{
		int returnCode = 0;

		// Only the file's presence is checked, not its contents.
		File file = new File("/etc/security/otacerts.zip");
		if (!file.exists())
		{
			CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::CheckOtaCerts: - OTA Certs Missing");
			returnCode = RootDetector.OTACERTSMISSING;
		}
		return returnCode;
	}

	/**
	 * Works in two passes. While walking the installed apps it returns at once on a partial-name
	 * hit. Otherwise it keeps every lower-cased name and then intersects them with
	 * restrictedPackagesExact. Returns 0 if neither pass matches.
	 */
	private static int CheckRestrictedPackages(Context context)
	{
		// Get a list of all packages in the system.
		List<ApplicationInfo> appList = context.getPackageManager().getInstalledApplications(0);

		// Create a list to hold exact found packages.
		List<String> foundPackages = new ArrayList<String>();

		// Loop around the list of all installed packages on the device.
		for (ApplicationInfo appInfo : appList)
		{
			String lowerCasePackage = appInfo.packageName.toLowerCase();
			foundPackages.add(lowerCasePackage);

			// Check for partial matching packages.
			for (String p : restrictedPackagesPartial)
			{
				if (lowerCasePackage.contains(p))
				{
					CLogger.Log( CLogger.LOG_INFO, 0, "RootDetector::CheckRestrictedPackages: Package (partial) - " + appInfo.packageName );
					return RootDetector.RESTRICTEDPACKAGES;
				}
			}
		}

		// Now check for exact matching packages.
		foundPackages.retainAll( restrictedPackagesExact );

		// After retainAll only exact matches remain, so each survivor is logged and the flag is
		// set.
		if (foundPackages.size() != 0)
		{
			for (String p : foundPackages)
				CLogger.Log( CLogger.LOG_INFO, 0, "RootDetector::CheckRestrictedPackages: Package - " + p);
			return RootDetector.RESTRICTEDPACKAGES;
		}
		else
			return 0;
	}

	/**
	 * Stops at the first path that exists.
	 */
	private static int CheckRestrictedBinaries()
	{
		for (String binary : restrictedBinaries)
		{
			if (new File(binary).exists())
			{
				CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::CheckRestrictedBinaries: Binary - " + binary);
				return RootDetector.RESTRICTEDBINARIES;
			}
		}
		return 0;
	}

	/**
	 * Reads the activities of the com.android.settings package and flags one whose class name
	 * starts with the cyanogenmod.superuser prefix. Any throwable, such as the package not being
	 * found or a null activities array in the loop, is logged and yields 0.
	 */
	private static int CheckCyanogenmod()
	{
		try
		{
			Context context = CogAndroidHelper.getApplicationContext();
			PackageInfo pi = context.getPackageManager().getPackageInfo( "com.android.settings", PackageManager.GET_ACTIVITIES);
			for (ActivityInfo activityInfo : pi.activities)
			{
				if (activityInfo.name.startsWith("cyanogenmod.superuser"))
				{
					CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::CheckCyanogenmod: Activity - " + activityInfo.name);
					return RootDetector.CYANOGENMOD;
				}
			}
		}
		catch (Throwable e)
		{
			CLogger.Log( CLogger.LOG_ALERT, 0, "RootDetector::CheckCyanogenmod: " + e.toString() );
		}
		return 0;
	}

	private static int CheckWritableDirectories()
	{
		for (String d : writableDirectories)
		{
			File directory = new File(d);
			// All three conditions must hold, so a writable regular file at one of these paths
			// does not count.
			if (directory.exists() && directory.isDirectory() && directory.canWrite())
			{
				CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::CheckWritableDirectories: Directory - " + d);
				return RootDetector.FILEPERMISSIONSWRITE;
			}
		}
		return 0;
	}

	private static int CheckReadableDirectories()
	{
		for (String d : readableDirectores)
		{
			File directory = new File(d);
			if (directory.exists() && directory.isDirectory() && directory.canRead())
			{
				CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::CheckReadableDirectories: Directory - " + d);
				return RootDetector.FILEPERMISSIONREAD;
			}
		}
		return 0;
	}

    /**
     * Runs "which su", where any first line of output means su was found on the search path. If
     * which cannot be launched, the throwable is caught and 0 is returned. A started process is
     * destroyed on every path.
     */
    private static int CheckRunnableSu()
    {
        Process process = null;

        try
        {
            process = Runtime.getRuntime().exec(new String[] { "which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s = in.readLine();

            if (s != null)
                return RootDetector.RUNNABLESU;
            else
                return 0;
        }
        catch (Throwable t)
        {
            return 0;
        }
        finally
        {
            if (process != null)
                process.destroy();
        }
    }

    /**
     * First reads ro.secure through getSystemProperty, and only the value "0" sets the flag.
     * Otherwise it reads /system/build.prop. If that file cannot be opened, or it has no ro.secure
     * so getProperty returns null and equals throws, the catch returns 0. The stream is closed in
     * finally in every case.
     */
    private static int CheckRoSecureValue()
    {
        if ( getSystemProperty( "ro.secure" ).equals( "0" ) )
        {
            CLogger.Log( CLogger.LOG_INFO, 0, "RootDetector::CheckRoSecureValue: ro.secure is 0 (via reflection)" );
            return RootDetector.NONSECUREADBSHELL;
        }

        // Fall back to reading build.prop directly.
        InputStream stream = null;
        try
        {
            Properties properties = new Properties();
            stream = new FileInputStream( "/system/build.prop" );
            properties.load( stream );
            if ( properties.getProperty( "ro.secure" ).equals( "0" ) )
            {
                CLogger.Log( CLogger.LOG_INFO, 0, "RootDetector::CheckSystemProps: Non-secure ADB: ro.secure equals 0" );
                return RootDetector.NONSECUREADBSHELL;
            }
            return 0;
        }
        catch ( Exception e )
        {
            CLogger.Log( CLogger.LOG_INFO, 0, "RootDetector::CheckSystemProps: Couldn't read from build.prop." );
            return 0;
        }
        finally
        {
            if ( stream != null )
            {
                try
                {
                    stream.close();
                }
                catch ( IOException e )
                {
                }
            }
        }
    }

    /**
     * Checks three emulator signs that all map to the same EMULATOR bit, so several hits still
     * give 0x400. ro.kernel.qemu counts when it holds anything other than empty or "0", such as
     * "1".
     */
    private static int CheckSystemProps()
    {
        int returnCode = 0;

        if ( getSystemProperty( "ro.hardware" ).contains( "goldfish" ) )
        {
            CLogger.Log( CLogger.LOG_INFO, 0, "RootDetector::CheckSystemProps: Emulator: ro.hardware contains goldfish" );
            returnCode |= RootDetector.EMULATOR;
        }

        String qemuProp = getSystemProperty( "ro.kernel.qemu" );
        if ( qemuProp.length() > 0 && !qemuProp.equals( "0" ) )
        {
            CLogger.Log( CLogger.LOG_INFO, 0, "RootDetector::CheckSystemProps: Emulator: ro.kernel.qemu indicates the host is an emulator" );
            returnCode |= RootDetector.EMULATOR;
        }

        if ( getSystemProperty( "ro.product.model" ).equals( "sdk" ) )
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::CheckSystemProps: Emulator: ro.product.model equals sdk" );
            returnCode |= RootDetector.EMULATOR;
        }

        return returnCode;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) through reflection, passing the
     * class object as receiver, which a static method ignores. Any failure is caught and returns
     * "", including a null result that trips value.getClass(). Callers can therefore call String
     * methods on the result without null checks.
     */
    @SuppressLint("PrivateApi")
    private static String getSystemProperty(String propName)
    {
        try
        {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getMethod("get", String.class);
            Object value = method.invoke(systemPropertiesClass, propName);
            CLogger.Log(CLogger.LOG_DEBUG, 0, "RootDetector::getSystemProperty: " + propName + " = " + value + " (" + value.getClass().toString() + ")");
            return (String)value;
        }
        catch (Exception e)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::getSystemProperty: Exception getting property \"" + propName + "\" - " + e.getMessage());
            return "";
        }
    }

	/**
	 * Both properties are lower-cased before matching, so case is ignored; an unreadable property
	 * comes back as "" and cannot match.
	 */
	private static int CheckKnown3rdPartyROMs()
	{
		String build_display_id = getSystemProperty("ro.build.display.id" );
		build_display_id = build_display_id.toLowerCase();

		// Get the build flavor and make it lower case.
		String build_flavor = getSystemProperty("ro.build.flavor" );
		build_flavor = build_flavor.toLowerCase();

		for (String knownRom : knownROMS)
		{
			if (build_display_id.contains(knownRom) || build_flavor.contains(knownRom) )
			{
				CLogger.Log(CLogger.LOG_INFO, 0, "RootDetector::CheckKnown3rdPartyROMs: 3rd Party ROM Detected: " + knownRom);
				return RootDetector.THIRDPARTYROM;
			}
		}
		return 0;
	}

	/**
	 * A successful launch of a named program counts as detection; the code neither waits for nor
	 * reads its output and destroys the process at once. A launch failure moves on to the next
	 * name, and 0 is returned if none can be launched.
	 */
	private static int CheckBusybox()
	{
		for (String busybox : busyboxShells)
		{
			Process process = null;
			try
			{
				process = Runtime.getRuntime().exec(new String[] { busybox, "pwd", "/system/app" });
				return BUSYBOX;
			}
			catch ( Throwable t )
			{
				// No busybox.
			}
			finally
			{
				if (process != null)
					process.destroy();
			}
		}
		return 0;
	}
}
