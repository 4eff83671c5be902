package oracle.iam.platform.tx;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

import oracle.iam.platform.utils.SuperRuntimeException;

/**
 * Work done in a transaction that gives no result; what it throws rolls the transaction back.
 */
public abstract class OIMTransactionCallbackWithoutResult implements TransactionCallback<Object> {

	public abstract void processWithoutResult(TransactionStatus status) throws Throwable;

	@Override
	public final Object doInTransaction(TransactionStatus status) {
		try {
			processWithoutResult(status);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			// Checked throwables are wrapped so they roll the transaction back too.
			throw new SuperRuntimeException(t);
		}
		return null;
	}
}
