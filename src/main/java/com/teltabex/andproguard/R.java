package com.teltabex.andproguard;

/**
 * 防止被 实例化
 */
public final class R {
    private R() {
    }
}
