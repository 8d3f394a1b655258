/*
 * Single callback that receives a log as a mutable StringBuilder.
 */
package com.lge.vpinput;

interface UhidLogPrinter {
    void onLogchanged(StringBuilder log);
}
