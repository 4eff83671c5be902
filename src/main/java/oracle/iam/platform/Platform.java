package oracle.iam.platform;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;

import oracle.iam.platform.async.AsyncService;
import oracle.iam.platform.tx.OIMTransactionManager;

/**
 * The services of the platform: the operational database, its transactions and the async service.
 * The operational database is H2, standing in for the database server; its JDBC URL is the system
 * property {@value #OPERATIONAL_DS_URL}, an in-memory database by default. Its schema is made from
 * META-INF/Kernel_Schema.sql when the database is first used.
 */
public final class Platform {

	/**
	 * Read only when the data source is first built; setting it after that has no effect.
	 */
	public static final String OPERATIONAL_DS_URL = "oracle.iam.platform.operationalDS.url";

	private static DataSource operationalDS;

	private static EntityManagerFactory entityManagerFactory;

	private static OIMTransactionManager transactionManager;

	private static final AsyncService ASYNC_SERVICE = new AsyncService();

	private Platform() {
	}

	/**
	 * Builds the data source once and runs the schema script before publishing it. If the script
	 * fails, the field stays null and the next call tries again.
	 */
	public static synchronized DataSource getOperationalDS() {
		if (operationalDS == null) {
			JdbcDataSource ds = new JdbcDataSource();
			// DB_CLOSE_DELAY=-1 keeps the in-memory database, and its schema, alive after the last
			// connection closes.
			ds.setURL(System.getProperty(OPERATIONAL_DS_URL, "jdbc:h2:mem:oim;DB_CLOSE_DELAY=-1"));
			// A missing script gives a null stream, so the read fails and ends in
			// IllegalStateException.
			try (InputStream in = Platform.class.getClassLoader().getResourceAsStream("META-INF/Kernel_Schema.sql");
					Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
				// The script is split at every semicolon, so no statement may hold a semicolon
				// inside a literal.
				for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
					if (!sql.isBlank())
						stmt.execute(sql);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Assigned only after the whole script has run, so no caller gets a data source
			// without its schema.
			operationalDS = ds;
		}
		return operationalDS;
	}

	/**
	 * Getting the data source first ensures the schema exists before the persistence unit starts.
	 * The nested call takes the same lock again, which is allowed.
	 */
	public static synchronized EntityManagerFactory getEntityManagerFactory() {
		if (entityManagerFactory == null) {
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("jakarta.persistence.nonJtaDataSource", getOperationalDS());
			entityManagerFactory = Persistence.createEntityManagerFactory("kernel", properties);
		}
		return entityManagerFactory;
	}

	/**
	 * The JPA transaction manager uses the same factory that the DAO's shared entity manager uses.
	 */
	public static synchronized OIMTransactionManager getOIMTransactionManager() {
		if (transactionManager == null)
			transactionManager = new OIMTransactionManager(new JpaTransactionManager(getEntityManagerFactory()));
		return transactionManager;
	}

	/**
	 * Serves only the async service; any other class throws with its class name.
	 */
	public static Object getService(Class<?> serviceClass) {
		if (serviceClass == AsyncService.class)
			return ASYNC_SERVICE;
		throw new IllegalArgumentException(serviceClass.getName());
	}
}
