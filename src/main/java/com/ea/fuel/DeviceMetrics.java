/*
 * Collects device hardware, memory, storage and network facts into static fields and exposes them
 * through static getters. initCpuMetrics runs the gather steps, which read ABIs from Build, text
 * from /proc and /sys files (mostly by running /system/bin/cat as a child process) and free space
 * from StatFs. Until those steps run, the getters return their -1 or default initial values.
 * Per-process memory comes from a snapshot that refreshMemoryInfoSnapshot must take first. App CPU
 * and resident memory come from top and /proc/<pid>/statm behind a five-second cache.
 */
package com.ea.fuel;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.ea.ironmonkey.GameActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * Responsible for getting device metrics reliably across as many devices as possible.
 */
public class DeviceMetrics
{
    private static final String CPU_INFO_FILE = "/proc/cpuinfo";
    private static final String MEM_INFO_FILE = "/proc/meminfo";
    private static final String MAX_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String MIN_FREQUENCY_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";

    /**
     * Each pattern captures its numeric value in group 1 and only matches when the value is
     * followed by a newline; the two memory patterns also require the kB unit.
     */
    private static final String BOGOMIPS_PATTERN = "BogoMIPS[\\s]*:[\\s]*(\\d+\\.\\d+)[\\s]*\n";
    private static final String MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";
    private static final String MEMFREE_PATTERN = "MemFree[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";

    /**
     * A value of -1 means the field has not been gathered yet or its gather step failed. numCores
     * starts at 1 so CPU usage can be scaled before gatherCpuCores runs.
     */
    private static int minCpuFrequencyInKHz = -1;
    private static int maxCpuFrequencyInKHz = -1;
    private static int freeMemoryInKB = -1;
    private static int totalMemoryInKB = -1;
    private static long totalStorageSizeInKB = -1;
    private static int numCores = 1;
    private static float bogoMips = -1;
	private static boolean isNeonAvailable  = false;
    private static boolean isX86 = false;
    private static boolean isX64 = false;

    /**
     * Holds the last result of refreshMemoryInfoSnapshot; while it is null, every memory getter
     * below returns 0.
     */
    private static android.os.Debug.MemoryInfo memoryInfoSnapshot;
    
    /**
     * All three flags are false until gatherCpuFeatures runs, so this returns false before
     * initCpuMetrics.
     */
    public static boolean isNeonSupported() { return isNeonAvailable || isX86 || isX64; }
    public static int getCPUFrequencyMinInKHz() { return minCpuFrequencyInKHz; }
    public static int getCPUFrequencyMaxInKHz() { return maxCpuFrequencyInKHz; }
    public static int getFreeMemoryInKB() { return freeMemoryInKB; }
    public static int getTotalMemoryInKB() { return totalMemoryInKB; }

    /**
     * Needs GameActivity's activity to be available. Only this process's pid is passed, so the
     * returned array has one entry, and index 0 is this process's MemoryInfo.
     */
    public static void refreshMemoryInfoSnapshot(){
        Context gameContext = GameActivity.GetActivity();
        int[] mypid = { android.os.Process.myPid() };
        ActivityManager am = (ActivityManager)gameContext.getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfoSnapshot = (am.getProcessMemoryInfo(mypid))[0];
    }

    /**
     * These getters read the stored snapshot, not live data, so callers refresh it first to get
     * current figures.
     */
    public static int getTotalCleanPrivateMemoryInKB(){
        if(memoryInfoSnapshot==null)
            return 0;
        return memoryInfoSnapshot.getTotalPrivateClean();
    }
    public static int getTotalDirtyPrivateMemoryInKB(){
        if(memoryInfoSnapshot==null)
            return 0;
        return memoryInfoSnapshot.getTotalPrivateDirty();
    }
    public static int getTotalCleanSharedMemoryInKB(){
        if(memoryInfoSnapshot==null)
            return 0;
        return memoryInfoSnapshot.getTotalSharedClean();
    }
    public static int getTotalDirtySharedMemoryInKB(){
        if(memoryInfoSnapshot==null)
            return 0;
        return memoryInfoSnapshot.getTotalSharedDirty();
    }
    public static int getTotalPSSMemoryInKB(){
        if(memoryInfoSnapshot==null) 
            return 0;
        return memoryInfoSnapshot.getTotalPss();
    }

    public static int getUsedMemoryInKB(){
        if(memoryInfoSnapshot==null)
            return 0;
        // Adds the native, Dalvik and other PSS parts of the snapshot; for example 40000 + 30000 +
        // 10000 gives 80000 KB.
        return memoryInfoSnapshot.nativePss + memoryInfoSnapshot.dalvikPss + memoryInfoSnapshot.otherPss;
    }

    public static long getTotalStorageSizeInKB() { return totalStorageSizeInKB; }
    public static float getCPUBogoMips() { return bogoMips; }
    public static int getNumCpuCores() { return numCores; }
    /**
     * Returns the ABI text built by getCPUInfo, which is empty until initCpuMetrics runs.
     */
    public static String getCpuArch() { return supportedABIs; }
    public static String getCpuChipset() { return Build.BOARD; }

    private static long topLastRun = 0;
    /**
     * The timestamps start at 0, so the first call always runs its command; later calls within
     * 5000 ms reuse the cached result.
     */
    private static final long TOP_CACHE_INTERVAL = 5000; //not real-time, but don't care to be exact
    private static String[] topCachedData = null;
    private static long memLastRun = 0;
    private static final long MEM_CACHE_INTERVAL = 5000;
    private static int memCachedData = 0;

    /**
     * Returns the top output for the application.
     */
    private static String[] getAppTopOutput() {
        long curTime = System.currentTimeMillis();
        // The timestamp is stored before the command runs, so a failed run still holds off retries
        // for 5 s, and the previous cached array (null if there is none) is returned.
        if (curTime - topLastRun <= TOP_CACHE_INTERVAL) return topCachedData;
        topLastRun = curTime;
        try {
            int pid = android.os.Process.myPid();
            java.lang.Process p = Runtime.getRuntime().exec("top -n 1 -p " + pid);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // look at each line of top output
            String line = null;
            String[] data = null;
            // Relies on top printing exactly five lines before the row for the requested process.
            reader.readLine(); //top
            reader.readLine(); //mem
            reader.readLine(); //swap
            reader.readLine(); //blank
            reader.readLine(); //headers
            line = reader.readLine(); //user data
            reader.close();
            p.destroy();
            data = line.trim().split("\\s+");
            // The row is only accepted when its first column equals this pid; otherwise the older
            // cache is kept.
            if (data[0].equals(pid+"")) {
                topCachedData = data;
                return topCachedData;
            }
        } catch (Throwable t) { t.printStackTrace(); }
        return topCachedData;
    }

    /**
     * Gets the percentage of CPU used by the application.
     */
    public static float getAppCpuUsage() {
        String[] data = getAppTopOutput();
        if (data != null) {
            // Column 8 is read as the CPU percentage and divided by the core count, so 150 on 4
            // cores gives 37.5. A non-numeric column throws NumberFormatException to the caller.
            float percent = Float.parseFloat(data[8]);
            return percent / numCores;
        }
        // Returns -1 when no top row has ever been captured.
        return -1;
    }

    /**
     * Gets the amount resident memory used by the application.
     */
    public static int getAppMemoryUsage() {
        long curTime = System.currentTimeMillis();
        // Within 5000 ms of the last attempt the cached value is returned even if that attempt
        // failed; it is then the older value, or 0 if none was ever stored.
        if (curTime - memLastRun <= MEM_CACHE_INTERVAL) return memCachedData;
        memLastRun = curTime;
        try {
            int pid = android.os.Process.myPid();
            String results = readSystemFile("/proc/"+pid+"/statm");
            // The second statm field is the resident page count, and multiplying by 4 treats each
            // page as 4 KB, so 25000 pages becomes 100000 KB.
            int resident = Integer.parseInt(results.trim().split("\\s+")[1]);
            memCachedData = resident * 4;
            return memCachedData;
        } catch (Throwable t) { t.printStackTrace(); }
        return -1;
    }

    /**
     * Initializes CPU metrics. This needs to be done once at startup.
     */
    public static void initCpuMetrics() {
        // Each gather step except gatherCpuFeatures catches its own exceptions, so a failing step
        // leaves its fields unchanged and the later steps still run. Calling this twice appends
        // the ABI list again.
        gatherCpuFeatures();
        gatherCpuSpeed();
        gatherCpuCores();
        gatherMemoryMetrics();
        gatherStorageMetrics();
    }

    /**
     * Figures out what project to load.
     */
    public static String getModuleName() {
        // Before initCpuMetrics the flags are all false, so this always throws then. After it,
        // this throws whenever isNeonSupported reports false and otherwise returns a fixed module
        // name.
        if (!isNeonSupported())
            throw new RuntimeException("getModuleName(): non-neon is not supported");
        return "madden";
    }

    /**
     * Filled as a side effect of getCPUInfo. On API 21+ each ABI is followed by a comma, as in
     * arm64-v8a,armeabi-v7a, while older APIs store the single CPU_ABI with no comma.
     */
    private static String supportedABIs = "";

    /**
     * Gets information about the CPU features.
     */
    private static String getCPUInfo() {
        StringBuffer sb = new StringBuffer();

        // The returned text joins the ABI names with the raw cpuinfo lines, so gatherCpuFeatures
        // can search both with one substring check.
        if (Build.VERSION.SDK_INT >= 21) {
            String[] abis = Build.SUPPORTED_ABIS;

            for(String abi : abis) {
                sb.append(abi).append("\n");
                supportedABIs += abi;
                supportedABIs += ",";
            }
        } 
        else {
            sb.append(Build.CPU_ABI).append("\n");
            supportedABIs += Build.CPU_ABI;
        }

        // A missing cpuinfo file leaves only the ABI lines. A read error is printed, not rethrown,
        // and the lines read before it are kept.
        if(new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    sb.append(aLine + "\n");
                }
                br.close();
            } 
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Populates isNeonAvailable, isX86 and isX64 from the CPU info.
     */
    private static void gatherCpuFeatures() {
        String cpuInfo = getCPUInfo();
        // These are plain substring checks. A cpuinfo feature list containing neon sets the first
        // flag, an ABI such as x86_64 also matches x86, and arm64-v8a sets isX64.
        isNeonAvailable = cpuInfo.contains("neon");
        isX86           = cpuInfo.contains("x86");
        isX64           = cpuInfo.contains("arm64");
    }

    /**
     * Gets the min and max CPU speeds of the CPU.
     */
    private static void gatherCpuSpeed() {
        // Only cpu0's files are read. Because all three reads share one try, a failure on the min
        // file leaves max and bogoMips at their previous values.
        try {
            minCpuFrequencyInKHz = readSystemFileAsInt(MIN_FREQUENCY_FILE);
            maxCpuFrequencyInKHz = readSystemFileAsInt(MAX_FREQUENCY_FILE);
            bogoMips = gatherCPUBogoMips();
        } catch (Exception e) {}
    }

    /**
     * Gets the number of cores in the current CPU.
     */
    private static void gatherCpuCores() {
        // Counts entries named cpu followed by digits (cpu0, cpu1, ...) and skips siblings such as
        // cpufreq, so an eight-core device gives 8. If listing fails, numCores keeps its previous
        // value.
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");

            //Filter to only list the devices we care about
            class CpuFilter implements FileFilter {
                public boolean accept (File pathname) {
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            //Get all cores available
            File[] files = dir.listFiles(new CpuFilter());

            //Return the number of cores (virtual CPU devices)
            numCores = files.length;
        } catch (Exception e) {}
    }

    /**
     * Executes the /system/bin/cat command on the specified system file.
     */
    private static String readSystemFile(String pSystemFile) throws Exception {
        // Reads the file by running cat as a child process. The stream is closed and the process
        // destroyed even when reading fails, and any failure is rethrown wrapped in a plain
        // Exception.
        try{
            ProcessBuilder cmd = new ProcessBuilder("/system/bin/cat", pSystemFile);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            try {
                return readFully(in);
            } finally {
                in.close();
                process.destroy();
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Executes the /system/bin/cat command on pSystemFile
     * and parses the output as an int.
     */
    private static int readSystemFileAsInt(String pSystemFile) throws Exception {
        try {
            String content = readSystemFile(pSystemFile);
            // Because readFully joins lines without separators, a one-line sysfs value such as
            // 1800000 parses directly; any other character in the output makes parseInt throw.
            return Integer.parseInt(content);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Reads pInputStream fully without closing it.
     */
    public static final String readFully(InputStream pInputStream) throws IOException {
        // Scanner drops the line terminators, so the lines a and b come back as ab.
        StringBuilder sb = new StringBuilder();
        Scanner sc = new Scanner(pInputStream);
        while (sc.hasNextLine()) {
            sb.append(sc.nextLine()); //not including the \n in the middle
        }
        return sb.toString();
    }

    /**
     * BogoMips is not read; always returns -1.
     */
    private static float gatherCPUBogoMips() {
        return -1;
    }

    /**
     * Like readSystemFile, but rather than returning the whole output, runs the specified pPattern through it.
     * Returns the resulting MatchResult object, while also taking pHorizon to be sure it doesn't run through the whole file in case of poor match.
     */
    private static MatchResult matchSystemFile(String pSystemFile, String pPattern, int pHorizon) throws Exception {
        // Only the first pHorizon characters of cat's output are searched. A missed match throws a
        // bare Exception that passes through unchanged, since only IOException is wrapped here.
        try{
            ProcessBuilder cmd = new ProcessBuilder("/system/bin/cat", pSystemFile);
            Process process = cmd.start();
            InputStream in = process.getInputStream();

            Scanner scanner = new Scanner(in);
            try {
                boolean matchFound = scanner.findWithinHorizon(pPattern, pHorizon) != null;
                if(!matchFound) { throw new Exception(); }

                // The match is taken as the return value before the finally block closes the
                // scanner.
                return scanner.match();
            } finally {
                scanner.close();
                process.destroy();
            }
        }  catch (IOException e) {
            throw new Exception(e);
        }
    }

    /**
     * Gather infomation regarding total and free memory.
     */
    private static void gatherMemoryMetrics() {
        try {
            // Get the total memory.
            MatchResult matchResult = matchSystemFile(MEM_INFO_FILE, MEMTOTAL_PATTERN, 1000);
            if(matchResult.groupCount() > 0) {
                totalMemoryInKB = Integer.parseInt(matchResult.group(1));
            }

            // Get the free memory.
            MatchResult freeMatchResult = matchSystemFile(MEM_INFO_FILE, MEMFREE_PATTERN, 1000);
            if(freeMatchResult.groupCount() > 0) {
                freeMemoryInKB = Integer.parseInt(freeMatchResult.group(1));
            }
        } catch (Exception e) { }
    }

    /**
     * Gather information regarding total available storage space.
     */
    private static void gatherStorageMetrics() {
        // Each volume's value is the free block count divided by 1024, then times the block size:
        // 2,000,000 free blocks of 4096 bytes give 1953 * 4096 = 7,999,488. A volume that throws
        // counts as 0, and the larger of the two values is kept.
        long availableBytesExternalKB = 0;
        long availableBytesInternalKB = 0;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            availableBytesExternalKB = (stat.getFreeBlocks()/1024L) * stat.getBlockSize();
        } catch (Exception e) { }
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            availableBytesInternalKB = (stat.getFreeBlocks()/1024L) * stat.getBlockSize();
        } catch (Exception e) { }
        totalStorageSizeInKB = Math.max(availableBytesExternalKB, availableBytesInternalKB);
    }


    /**
     * Gets the name of the cellular carrier we are currently connected to.
     */
    public static String getNetworkCarrierName() {
        // Requires GameActivity's activity and returns the operator name that TelephonyManager
        // reports.
        Context staticContext  = GameActivity.GetActivity();

        TelephonyManager manager = (TelephonyManager) staticContext.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName(); //service provider name
        return carrierName;
    }
    public static String getNetworkConnectionType() {
        Context staticContext  = GameActivity.GetActivity();
        ConnectivityManager cm = (ConnectivityManager) staticContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkInfo;

        // Returns WiFi only when the WiFi NetworkInfo reports connected. Every other case reaches
        // a switch whose only branch yields Unknown.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) networkInfo = "WiFi";
        else {
            TelephonyManager telephonyManager = 
                (TelephonyManager) staticContext.getSystemService(Context.TELEPHONY_SERVICE);
            int networkType = telephonyManager.getNetworkType();
            // cellular network types are not distinguished
            switch (networkType) {
                default: networkInfo = "Unknown"; break;
            }
        }
        return networkInfo;
    }

}
