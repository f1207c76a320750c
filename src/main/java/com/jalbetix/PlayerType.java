package com.jalbetix;

/**
 * How the app plays its entries; it only streams.
 */
public enum PlayerType { STREAM }
