// Stand-in for SAL's TransactionCallback: the work done inside a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
