/*
 * Extends MSProxy, adding only a protected no-argument constructor.
 */
package com.bytedance.mobile.cpsdk;

import com.bytedance.mobsec.matrix.MSProxy;

public class CP0 extends MSProxy {
    protected CP0() {}
}
