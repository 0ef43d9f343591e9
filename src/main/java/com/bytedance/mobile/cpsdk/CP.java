/*
 * Declares a final class that adds no members to CP0, so no further subclassing.
 */
package com.bytedance.mobile.cpsdk;

public final class CP extends CP0 {
}
