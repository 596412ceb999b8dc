/*
 * Callback interface that passes a single text message to its implementor.
 */
package com.fendenor.codecoverage.ui;

public interface MessageListener {
    public void Message(String msg);
}
