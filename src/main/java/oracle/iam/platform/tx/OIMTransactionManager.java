package oracle.iam.platform.tx;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs callbacks in transactions of the operational database.
 */
public class OIMTransactionManager extends TransactionTemplate {

	/**
	 * TransactionTemplate defaults apply: join a running transaction or start one.
	 */
	public OIMTransactionManager(PlatformTransactionManager transactionManager) {
		super(transactionManager);
	}
}
