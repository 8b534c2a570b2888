/*
 * Stand-in for the app-store update checker's callback, which can't be had here (see UpdateChecker).
 */
package com.mf.library;

public interface OnCallBack {
    boolean Done(boolean success, boolean forceClosed, String symbol);
}
