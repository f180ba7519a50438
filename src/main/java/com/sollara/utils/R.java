package com.sollara.utils;

public final class R {
}
