/*
 * The base class of the SDK's public entry classes; it adds no members.
 */
package com.bytedance.mobsec.matrix;

public class MSProxy {
}
