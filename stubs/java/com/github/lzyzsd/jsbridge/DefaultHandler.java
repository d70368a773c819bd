/*
 * Small stand-in written for this project for the JsBridge library (com.github.lzyzsd.jsbridge),
 * which no registry serves. The app only creates one and hands it to BridgeWebView.
 */
package com.github.lzyzsd.jsbridge;

/**
 * Has no handler method, unlike the library's DefaultHandler, which answers JavaScript calls.
 */
public class DefaultHandler {
}
