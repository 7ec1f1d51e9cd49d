/* Part of the host stand-in (stubs/): work to run in a transaction. */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
