package com.talvefen.app.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds the key/value pairs read once from build.prop in the system root directory.
 */
public class BuildProperties {

    private final Properties props;

    private BuildProperties() throws IOException {
        props = new Properties();
        File buildPropFile = new File(Environment.getRootDirectory(), "build.prop");
        try (FileInputStream in = new FileInputStream(buildPropFile)) {
            props.load(in);
        }
    }

    private static BuildProperties instance;


    /**
     * Returns an instance of BuildProperties
     * @return instance
     * @throws IOException If the file does not exist
     */
    public static BuildProperties getInstance() throws IOException {
        // Loaded lazily on first call and reused after that. If loading throws, instance stays
        // null and the next call tries the file again.
        if (instance == null)
            instance = new BuildProperties();

        return instance;
    }
    /**
     * Method to determine if a value exists for a specified key
     *
     * @param key
     * @return
     */
    public boolean hasKey(final Object key) {
        return this.props.containsKey(key);
    }
    /**
     * Method to return a BuildProperties value given a key
     *
     * @param key
     * @return
     */
    public String getProperty(final String key) {
        return this.props.getProperty(key);
    }
}
