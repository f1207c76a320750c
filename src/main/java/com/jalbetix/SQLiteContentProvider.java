package com.jalbetix;

import android.content.ContentProvider;

/**
 * Base {@link ContentProvider} that keeps per-thread transaction state.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Thread-local flag marking an active transaction.
     */
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();
}
