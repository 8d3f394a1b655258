/*
 * Declares an empty public class with no members.
 */
package com.lge.vpinput;

public class VPInputCalsses {
}
