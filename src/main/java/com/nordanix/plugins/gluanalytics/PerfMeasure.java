package com.nordanix.plugins.gluanalytics;

/**
 * The running APP_PERFORMANCE sample's values (FPS, memory in MB, time in ms); -1 where not measured.
 */
public class PerfMeasure {
    public double averageFPS;
    public double lastFPS;
    public double minFPS;
    public double maxFPS;
    public double startMem;
    public double maxMem;
    public double currentMem;
    public double time;
}
