package com.ea.nimble;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A component's key-value store, kept encrypted (Encryptor) in one file. Values change in memory
 * and reach the file on synchronize(). Setting null removes the key.
 */
public class Persistence {
    /** DOCUMENT lives in the app's files, CACHE in its cache, which the system may clear. */
    public enum Storage { DOCUMENT, CACHE }

    private final File m_file;
    private HashMap<String, Serializable> m_values = new HashMap<>();

    @SuppressWarnings("unchecked")
    Persistence(File file) {
        m_file = file;
        if (file.exists()) {
            try (ObjectInputStream in = new Encryptor().decryptInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                m_values = (HashMap<String, Serializable>) in.readObject();
            } catch (Exception e) {
                Log.Helper.LOGE(this, "Cannot read %s, starting empty: %s", file, e);
            }
        }
    }

    public boolean hasKey(String key) {
        return m_values.containsKey(key);
    }

    public Serializable getValue(String key) {
        return m_values.get(key);
    }

    /** False when the key holds no boolean. */
    public boolean getBoolValue(String key) {
        return Boolean.TRUE.equals(m_values.get(key));
    }

    public void setValue(String key, Serializable value) {
        if (value == null) {
            m_values.remove(key);
        } else {
            m_values.put(key, value);
        }
    }

    /** Writes the values to the file. */
    public void synchronize() {
        m_file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new Encryptor().encryptOutputStream(new FileOutputStream(m_file))) {
            out.writeObject(m_values);
        } catch (Exception e) {
            Log.Helper.LOGE(this, "Cannot write %s: %s", m_file, e);
        }
    }
}
