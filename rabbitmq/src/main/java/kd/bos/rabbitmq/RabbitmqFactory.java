/*
 * Opens and caches RabbitMQ client connections, keyed either by server key or by region, and
 * builds each one from properties text held in a JVM system property. getConnection and
 * getConnectionByRegion first check the shared connection map without a lock. If the entry is
 * missing or closed, they replace it under the class lock through createConnection.
 * createConnection parses the properties and opens the connection on two shared pieces: the single
 * dispatch thread pool used by every connection and a ConnectionFactory cached per server key.
 * getRegionServerKey maps a region to the system property name that holds its server settings and
 * remembers that answer per region.
 */
package kd.bos.rabbitmq;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultSaslConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kd.bos.context.OperationContextCreator;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.FileUtils;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RabbitmqFactory{
	/**
	 * Thread count of the shared dispatch pool when no threadNumber entry is given: 10 if the
	 * system property mq.parallel.disable is true, otherwise 2.
	 */
	private static final int DEFAULT_THREAD_NUM = Boolean.getBoolean("mq.parallel.disable")?10:2;
	
	private static Logger logger = Logger.getLogger(RabbitmqFactory.class);
	
	/**
	 * One configured ConnectionFactory per server key, filled by getConnectionFactory and never
	 * cleared here.
	 */
	private static final ConcurrentHashMap<String, ConnectionFactory> SERVERKEY_FACTORY_MAP = new ConcurrentHashMap<>();
	
	/**
	 * Connections keyed either by a raw server key or by a region slot key such as "mq.server_1";
	 * a closed entry is replaced on its next lookup.
	 */
	private static ConcurrentHashMap<String, Connection> poolMap = new ConcurrentHashMap<>();
	
	/**
	 * Remembers getRegionServerKey results so the system properties are read once per region.
	 */
	private static final ConcurrentHashMap<String, String> region2mqserverkeyMap = new ConcurrentHashMap<>();
	
	/**
	 * Dispatch pool shared by every connection created here, built lazily under LOCKER.
	 */
	private static ExecutorService consumerDispatchPool;
	
	private static final Object LOCKER = new Object();
	
	private static  int maxConnectionSize =2;
	
	static {
		// 可通过系统属性调大每个服务的连接数，不小于默认值
		Integer maxSize = Integer.getInteger("mq.rabbitmq.connection.max.size", maxConnectionSize);
		// The property can only raise the count: a value of 1 leaves it at 2, and a value of 5
		// makes it 5.
		maxConnectionSize = Math.max(maxSize.intValue(), maxConnectionSize);
	}
	
	/**
	 * 获取连接
	 * 
	 * @return 连接
	 */
	public static Connection getConnection(String serverKey) {
        OperationContextCreator.getOrCreateForMq();
		// 不用每次都用synchronized修饰，锁的粒度小，性能高
		if (poolMap.containsKey(serverKey)) {
			Connection con = poolMap.get(serverKey);
			if (con != null && con.isOpen()) {
				return con;
			}
		}
		synchronized (RabbitmqFactory.class) {
			// Checked again under the lock because another thread may have replaced the connection
			// after the fast path.
			if (poolMap.containsKey(serverKey)) {
				Connection con = poolMap.get(serverKey);
				if (con.isOpen()) {
					return con;
				}
				// The dead connection is removed and closed before a new one is stored, so each
				// key holds at most one connection.
				poolMap.remove(serverKey);
				try {
					IOUtils.closeQuietly(con);
				} catch (Exception e) {
					logger.error("IOUtils close connection exception ",e);
				}
			}
			try {
				Connection client = createConnection(serverKey);
				poolMap.put(serverKey, client);
				return client;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
			}
		}
	}
	
	public static Connection getConnectionByRegion(String region) {
        OperationContextCreator.getOrCreateForMq();
        String regionServerKey = getRegionServerKey(region);
		// Spreads regions over maxConnectionSize connections per server. For example, with a hash
		// of -7 and a size of 2, -7 % 2 is -1, Math.abs gives 1, and the key becomes
		// "<serverKey>_1". Regions that land on the same slot share one connection.
		int index = Math.abs(region.hashCode()%maxConnectionSize);
		String key = regionServerKey+"_"+index;
		// When mq.rabbitmq.schedule.connection.alone.enable is set, the "schedule" region gets a
		// connection of its own instead of sharing a slot.
		if(region.equals("schedule") && Boolean.getBoolean("mq.rabbitmq.schedule.connection.alone.enable")) {
			key=regionServerKey+"_schedule";
		}
		// 不用每次都用synchronized修饰，锁的粒度小，性能高
		if (poolMap.containsKey(key)) {
			Connection con = poolMap.get(key);
			if (con != null && con.isOpen()) {
				return con;
			}
		}
		synchronized (RabbitmqFactory.class) {
			if (poolMap.containsKey(key)) {
				Connection con = poolMap.get(key);
				if (con.isOpen()) {
					return con;
				}
				poolMap.remove(key);
				try {
					IOUtils.closeQuietly(con);
				} catch (Exception e) {
					logger.error("IOUtils close connection exception ",e);
				}
			}
			try {
				String serverKey = getRegionServerKey(region);
				Connection client = createConnection(serverKey);
				// The map entry uses the slot key, while the connection itself is built from the
				// region's server key.
				poolMap.put(key, client);
				return client;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
			}
		}
	}

	/**
	 * 创建连接
	 * @param serverKey 服务key
	 * @return 连接
	 */
	private static Connection createConnection(String serverKey){
		// The server key names a system property whose value is properties-file text with entries
		// such as host, port, user, password, vhost, timeouts, SSL settings and threadNumber.
		String serverInfo = System.getProperty(serverKey);
		if (serverInfo == null) {
			throw new KDException(BosErrorCode.mqServerConfiguration, "rabbit server not config for " + serverKey);
		}
		Properties prop = new Properties();
		StringReader reader = new StringReader(serverInfo);
		try {
			prop.load(reader);
			ExecutorService es = getExecutorService(prop);
			ConnectionFactory factory  = getConnectionFactory(serverKey, prop);
			// Consumers on the new connection are dispatched on the shared pool es.
			Connection connection = factory.newConnection(es);
			return wrap(connection);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
		}
	}

	private static ConnectionFactory getConnectionFactory(String serverKey, Properties prop)
			throws KeyManagementException, NoSuchAlgorithmException {
		// The factory is cached per server key once it is configured, so host, credentials, timeouts
		// and SSL settings are read only from the first properties that configure it; a failed
		// configuration is read again on the next call.
		ConnectionFactory factory = SERVERKEY_FACTORY_MAP.get(serverKey);
		if(factory!=null){
			return factory;
		}
		synchronized (SERVERKEY_FACTORY_MAP){
			factory = SERVERKEY_FACTORY_MAP.get(serverKey);
			if(factory!=null){
				return factory;
			}
			factory = new ConnectionFactory();
			// host, user and vhost are required; a missing one throws NullPointerException, which
			// createConnection logs and wraps in a KDException.
			String value = Objects.requireNonNull(prop.getProperty("host"), "host can't be empty.");
			factory.setHost(value );
			value = prop.getProperty("port");
			if (value != null) {
				// A blank port leaves the client library's default port in place.
				if(value.trim().length() > 0){
					factory.setPort(Integer.parseInt(value.trim()));
				}
			}
			value = Objects.requireNonNull(prop.getProperty("user"), "user can't be empty.");
			factory.setUsername(value );
			value = prop.getProperty("password");
			// The stored password goes through Encrypters.decode before it reaches the factory.
			value = Encrypters.decode(value);
			factory.setPassword(value );
			value = Objects.requireNonNull(prop.getProperty("vhost"), "vhost can't be empty.");
			factory.setVirtualHost(value );
			//rpc.timeout 等待RPC请求超时的设置，默认60s
			value = prop.getProperty("rpc.timeout","60000");
			// Both timeouts are milliseconds, so the defaults are 60 s and 3 s; a non-numeric
			// value throws NumberFormatException.
			factory.setChannelRpcTimeout(Integer.parseInt(value));
            //操作连接超时时间,默认3s
            value = prop.getProperty("connection.timeout","3000");
            factory.setConnectionTimeout(Integer.parseInt(value));
			//ssl设置
			value = prop.getProperty("ssl.enable","false");
			if(Boolean.parseBoolean(value)){
				//证书设置
				String certificate = prop.getProperty("certificate.enable","false");
				// With certificate.enable, the client key store and trust store are loaded from
				// files by initSslSupport. Otherwise a TLSv1.2 context initialised with null
				// managers uses the JVM's default key and trust managers.
				if(Boolean.parseBoolean(certificate)){
					String clientPath = FileUtils.checkFileUrl(Objects.requireNonNull(prop.getProperty("ssl.certificate.clientPath"), 
							"ssl.certificate.clientPath can't be empty."));
					String trustPath = FileUtils.checkFileUrl(Objects.requireNonNull(prop.getProperty("ssl.certificate.trustPath"),
							"ssl.certificate.trustPath can't be empty."));
					String sslClientPassword = Objects.requireNonNull(prop.getProperty("ssl.certificate.keyPassword"), 
							"ssl.certificate.keyPassword can't be empty.");
					String sslTruststorePassword = Objects.requireNonNull(prop.getProperty("ssl.certificate.trustPassword"),
							"ssl.certificate.trustPassword can't be empty.");
					SSLContext sslContext = initSslSupport(clientPath,trustPath,sslClientPassword,sslTruststorePassword);
					factory.useSslProtocol(sslContext);
				}else{
					SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
					sslContext.init(null, null, null);
					factory.useSslProtocol(sslContext);
				}
			}
			// Only the value EXTERNAL changes the SASL mechanism; any other value, or none, keeps
			// the client's default.
			if("EXTERNAL".equalsIgnoreCase(prop.getProperty("auth.mechanism"))) {
				factory.setSaslConfig(DefaultSaslConfig.EXTERNAL);
			}
			SERVERKEY_FACTORY_MAP.putIfAbsent(serverKey, factory);
		}
		return factory;
	}

	private static ExecutorService getExecutorService(Properties prop) {
		//所有连接共用的消费分发线程池
		if(consumerDispatchPool!=null){
			return consumerDispatchPool;
		}
		synchronized (LOCKER){
			if(consumerDispatchPool==null){
				// Only the properties of the first connection created decide the pool size,
				// because later calls return the existing pool.
				String value = prop.getProperty("threadNumber");
				int threadNum = DEFAULT_THREAD_NUM;
				if (value != null) {
					threadNum = Integer.parseInt(value.trim());
				}
				ExecutorService es = Executors.newFixedThreadPool(threadNum, new ThreadFactory() {
					private AtomicInteger atomicInteger = new AtomicInteger(0);
					@Override
					public Thread newThread(Runnable r) {
						// Threads are numbered from 1 in creation order: MQ-rabbit-pool-1,
						// MQ-rabbit-pool-2, and so on.
						return new Thread(r,"MQ-rabbit-pool-"+atomicInteger.incrementAndGet());
					}
				});
				consumerDispatchPool = ThreadLifeCycleManager.wrapExecutorService(es);
			}
		}
		return consumerDispatchPool;
	}

	private static Connection wrap(Connection connection) {
		return connection;
	}

	/**
	 * Builds a TLSv1.2 context from a PKCS12 client key store and a JKS trust store; the
	 * try-with-resources block closes both file streams.
	 */
	private static SSLContext initSslSupport(String clientPath, String trustPath, String sslClientPassword,
			String sslTruststorePassword) {
		SSLContext sslContext = null;
		try (FileInputStream clientPathStream = new FileInputStream(clientPath);
				FileInputStream trustPathStream = new FileInputStream(trustPath)) {
			KeyManagerFactory kmf = null;
			// Passwords are trimmed first, and the client password both opens the PKCS12 store and
			// unlocks its private key.
			char[] clientPassphrase = sslClientPassword.trim().toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(clientPathStream, clientPassphrase);
			kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, clientPassphrase);

			char[] trustPassphrase = sslTruststorePassword.trim().toCharArray();
			KeyStore tks = KeyStore.getInstance("JKS");
			tks.load(trustPathStream, trustPassphrase);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(tks);
			sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException
				| KeyStoreException | KeyManagementException e) {
			// Any file, key store or certificate error ends as a KDException, so no partly built
			// context is returned.
			logger.error("SSL auth error,check ssl config please. error message: " + e.getMessage(), e);
			throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
		}

		return sslContext;
	}

	public static String getRegionServerKey(String region) {
		String mqServer = region2mqserverkeyMap.get(region);
		if(mqServer!=null){
			return mqServer;
		}
		// Without failover, a region uses "mq.server.<region>" when that property is set and the
		// shared "mq.server" otherwise. For example, region "schedule" maps to
		// "mq.server.schedule" only if that property exists.
		if (!Boolean.getBoolean("mq.failover.enable")){
			String serverKey = "mq.server."+region;
			String server = System.getProperty(serverKey);
			serverKey = server != null ? serverKey : "mq.server";
			region2mqserverkeyMap.put(region,serverKey);
			return serverKey;
		}
		String serverInfo = System.getProperty("mq.failover.server");
		Properties prop = new Properties();
		StringReader reader = new StringReader(serverInfo);
		try {
			prop.load(reader);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.rabbitmqConfiguration, e.getMessage());
		}
		// With failover on, the failover server is chosen only when its type entry is "rabbitmq";
		// any other type falls back to "mq.server".
		if("rabbitmq".equals(prop.getProperty("type"))){
			region2mqserverkeyMap.put(region,"mq.failover.server");
			return "mq.failover.server";
		}
		region2mqserverkeyMap.put(region,"mq.server");
		return "mq.server";
	}
}
