package com.ea.EAThread;

/**
 * Java side of the engine's EAThread library: native code attaches its threads to the VM through
 * this class once Init has run.
 */
public class EAThread {

    private native static void Init(ClassLoader loader);

    public static void Init() {
        Init(EAThread.class.getClassLoader());
    }
}
