package com.ea.nimble;

/**
 * A Nimble component, registered with Base under its id. Base restores each component once Nimble
 * is set up, in the order they were registered, and resumes each when the activity resumes.
 */
public abstract class Component {
    public abstract String getComponentId();

    public void restore() {
    }

    public void resume() {
    }
}
