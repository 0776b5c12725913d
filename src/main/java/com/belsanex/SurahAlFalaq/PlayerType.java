/*
 * STREAM has ordinal 0 and CACHE ordinal 1.
 */
package com.belsanex.SurahAlFalaq;

/**
 * How remote tracks are played: streamed as they play, or from the cache.
 */
public enum PlayerType {
    STREAM, CACHE
}
