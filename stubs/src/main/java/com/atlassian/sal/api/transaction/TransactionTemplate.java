// Stand-in for SAL's TransactionTemplate: runs the callback, one transaction at a time.
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {
    public synchronized <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
