/*
 * Abstract ContentProvider base carrying a private per-thread Boolean transaction flag.
 */
package com.mivorio.dev793883.app897880;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
