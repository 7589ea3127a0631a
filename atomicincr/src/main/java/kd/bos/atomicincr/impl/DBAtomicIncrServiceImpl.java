/*
 * Keeps named long counters as rows of a key/value table and lets callers check, create, read,
 * batch-read, overwrite, delete and increment them. Each write runs in its own new transaction,
 * and failures are logged and rethrown as KDException through logAndBuildKDException. incr first
 * tries a database function when both the instance flag supportFunction and a tenant setting allow
 * it. If that path yields null, it falls back to a read-then-conditional-update loop, optionally
 * guarded by a per-key distributed lock and SELECT FOR UPDATE. supportFunction is shared by all
 * calls on one instance; once cleared, nothing here sets it back.
 */
package kd.bos.atomicincr.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.atomicincr.AtomicIncrService;
import kd.bos.atomicincr.config.AtomicIncrConfig;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.SdkInternal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现方案:
 * 1.用表模拟自增
 * 2.通过事务和幂等的做法(key,oldValue=>newValue)模拟自增
 * 3.优先使用function获取最新的值
 * 4.如果function不可用, 则通过先查询再更新的方式自增, 可通过配置使用select...for update
 */
@SdkInternal
public class DBAtomicIncrServiceImpl implements AtomicIncrService {

	static Logger logger = LoggerFactory.getLogger(DBAtomicIncrServiceImpl.class);
	private static final String TABLE_NAME = "t_bos_atomicincr_generator";
	private static final String FUNCTION_NAME = "bos_atomicincr_incr";

	/**
	 * Starts true and is set false when probing for or calling the function throws, so later
	 * increments on this instance skip straight to the SQL path.
	 */
	private AtomicBoolean supportFunction = new AtomicBoolean(true);

	/**
	 * Prefix plus the key gives one lock name per key, so different keys do not block each other.
	 */
	private static final String DLOCK_PREFIX = "bos_atomicincr_";
	/**
	 * Tenant setting; when true, incrBySQL takes the distributed lock before each attempt.
	 */
	private static final String KEY_UPGRADE_DLOCK = "atomic.upgrade.dlock";

	@Override
	public boolean exist(String key) {
		// Only checks whether a row exists; the fid value itself is ignored by the caller.
		String selectSql = String.format("select fid from %s where fkey = ?", TABLE_NAME);
		Long fid = DB.query(DBRoute.basedata, selectSql, new Object[] {key}, rs -> {
			if(rs.next()) {
				return rs.getLong(1); // 存在，返回fid
			}
			return null;
		});
		return fid != null;
	}

	/**
	 * 新增key并指定初始值
	 * @param key
	 * @param initValue
	 */
	@Override
	public void insert(String key, Long initValue) {
		// insert key
		String insertSql = String.format("insert into %s (fid, fkey, fvalue, fcreatorid, fmodifierid, fcreatetime, fmodifytime) values (?, ?, ?, ?, ?, now(), now())", TABLE_NAME);
		// The same user id is stored as both creator and modifier of the new row.
		long currUserId = RequestContext.get().getCurrUserId();
		Object[] params = new Object[] {ID.genLongId(),key, initValue, currUserId, currUserId};
		// requiresNew makes the insert commit or roll back independently of any transaction the
		// caller has open.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				DB.execute(DBRoute.base, insertSql , params);
			} catch (Exception e) {
				String msg = String.format("DBAtomicIncrServiceImpl insert %s failed", key);
				txHandle.markRollback();
				throw logAndBuildKDException(msg, BosErrorCode.atomicIncr_insertError, e);
			}
		}
	}

	/**
	 * 修改key对应的值
	 * @param key
	 * @param value
	 */
	@Override
	public void set(String key, Long value) {
		// Touches only existing rows; for an absent key nothing is updated and no error is raised.
		String updateSQL = String.format("update %s set fvalue = ? where fkey = ?", TABLE_NAME);
		Object[] params = new Object[] {value,key,};
		try(TXHandle txHandle = TX.requiresNew()){
			try {
				DB.execute(DBRoute.base, updateSQL,  params);
			} catch(Exception e) {
				String msg = String.format("DBAtomicIncrServiceImpl set %s failed", key);
				txHandle.markRollback();
				throw logAndBuildKDException(msg, BosErrorCode.atomicIncr_setError, e);
			}
		}
	}

	/**
	 * 删除key
	 * @param key
	 */
	@Override
	public void del(String key) {
		String delSql = String.format("delete from %s where fkey = ?", TABLE_NAME);
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				logger.info("DBAtomicIncrServiceImpl remove atomicincr key: " + key);
				DB.execute(DBRoute.basedata, delSql, new Object[] {key});
			} catch (Exception e) {
				String msg = String.format("DBAtomicIncrServiceImpl clear %s failed", key);
				txHandle.markRollback();
				throw logAndBuildKDException(msg, BosErrorCode.atomicIncr_delError, e);
			}
		}
	}

	@Override
	public Long get(String key) {
		String selectSql = String.format("select fvalue from %s where fkey = ?", TABLE_NAME);
		// Returns null for an absent key, which keeps it distinct from a stored value of 0.
		return DB.query(DBRoute.basedata, selectSql, new Object[] {key}, rs -> {
			if (rs.next()) {
				return rs.getLong(1);
			}
			return null;
		});

	}

	/**
	 * 不分页, 一次查询所有key
	 * @param keys
	 * @return
	 */
	@Override
	public Map<String, Long> batchGet(Set<String> keys) {
		Map<String, Long> resMap = new HashMap<>();
		// A null or empty set returns an empty map without querying.
		if(keys == null || keys.isEmpty()) {
			return resMap;
		}

		// One placeholder per key, e.g. three keys give "in (?,?,?)"; the comma is appended only
		// while index is below the size, so none trails.
		StringBuilder selectSql = new StringBuilder(String.format("select fkey, fvalue from %s where fkey in (", TABLE_NAME));

		List<String> params = new ArrayList<>(keys.size());
		int index = 0;
		for (String key : keys) {
			selectSql.append("?");
			params.add(key);
			index++;
			if(index < keys.size()) {
				selectSql.append(",");
			}
		}
		selectSql.append(")");

		// Keys with no row are simply absent from the returned map.
		DB.query(DBRoute.basedata, selectSql.toString(),params.toArray(), resultSet -> {
			while (resultSet.next()) {
				String fkey = resultSet.getString("fkey");
				resMap.put(fkey, resultSet.getLong("fvalue"));
			}
			return null;
		});

		return resMap;
	}

	@Override
	public Long incr(String key, Long step) {
		// 执行自增方法
		return executeIncrFunction(key,step);
	}

	/**
	 * 按配置选择function或SQL的方式自增
	 * @param key key
	 * @param step 步长
	 * @return 自增key后返回当前的值
	 */
	private Long executeIncrFunction(String key, Long step) {
		// 方式1: 通过function模拟自增key的方式
		String tenantId = RequestContext.get().getTenantId();
		// The function path is taken only when both the instance flag and the tenant setting are
		// true.
		if(supportFunction.get() && AtomicIncrConfig.ATOMIC_INCR_EXECBY_FUNCTION.getBoolean(tenantId)) {
			Long res = incrByFunction(key, step);
			if(res == null) { // function不存在或执行失败, 需要按SQL的方式执行一次
				res = incrBySQL(key, step);
			}
			return res;
		}
		// 方式2: 先查询再更新的方式模拟自增key
		return incrBySQL(key, step);
	}

	private Long incrByFunction(String key, Long step) {
		// Probes the function catalog for FUNCTION_NAME; a row means the function exists, and a
		// thrown error disables the function path for this instance.
		String existFuncSql = String.format("/*ignore*/ select 1 FROM FUNCTION WHERE FUNCTION_NAME = '%s'", FUNCTION_NAME);
		Long existRes = null;
		try {
			existRes = DB.query(DBRoute.basedata, existFuncSql, null,rs -> {
				if(rs.next()) {
					return rs.getLong(1);
				}
				return null;
			});
		} catch (Exception e) {
			supportFunction.set(false); // 标记这个数据库不可用方法
			logger.warn("DBAtomicIncrServiceImpl existFunction execute failed key: "+key+ ", msg: "+e.getMessage());
		}

		// If the probe finds nothing, null is returned without clearing the flag, so the probe
		// repeats on the next increment.
		boolean existFunc = existRes != null;
		if(existFunc) {
			String sql = String.format("/*ignore*/ select %s(?, ?, ?)", FUNCTION_NAME);
			Object[] params = new Object[] {key, step, RequestContext.get().getCurrUserId()};
			// The call runs under a not-supported transaction handle nested inside a new one; any
			// exception clears the flag and falls through to return null.
			try(TXHandle outerTxHandle = TX.requiresNew()){
				try(TXHandle handle =  TX.notSupported("bos_atomicincr_db")) {
					return DB.query(DBRoute.basedata, sql, params, rs -> {
						if(rs.next()) {
							return rs.getLong(1);
						}
						return null;
					});
				}
			} catch (Exception e) {
				supportFunction.set(false);
				logger.warn("DBAtomicIncrServiceImpl incr function exec failed when use Func to do incrAndGet, key: "+key);
			}
		}
		return null;
	}

	private Long incrBySQL(String key, Long step) {
		// Conditional update: it matches only while fvalue still equals the value just read, so a
		// concurrent change makes it miss and the loop retries.
		String updateSql = String.format("update %s set fvalue = ?, fmodifierid = ?, fmodifytime = now() where fkey = ? and fvalue = ? ", TABLE_NAME);
		String querySql = String.format("select fvalue from %s where fkey = ?", TABLE_NAME);

		long loopTime = 0;

		DLock lock = DLock.create(DLOCK_PREFIX + key);
		try {
			while (true) {
				// 按配置使用分布式锁, 减少并发更新时的冲突
				if (ConfigurationUtil.getBoolean(KEY_UPGRADE_DLOCK, false, RequestContext.get().getTenantId())) {
					lock.lock();
				}

				// Read fresh each iteration; when true, the dialect query locks the row until this
				// transaction ends.
				if (ConfigurationUtil.getBoolean("atomic.select.forupdate", false, RequestContext.get().getTenantId())) {
					querySql = String.format("/*dialect*/ select fvalue from %s where fkey = ? FOR UPDATE", TABLE_NAME);
				}

				long next;
				boolean casSuccess;
				try (TXHandle txHandle = TX.requiresNew()) {
					try {
						Long current = DB.query(DBRoute.basedata, querySql, new Object[] {key}, rs -> {
							if (rs.next()) {
								return rs.getLong(1);
							}
							return null;
						});
						logger.info(String.format("key: %s, current: %s", key, current));
						// A missing key ends the loop and returns null to the caller.
						if (current == null) {
							return null;
						}
						// Example: current 5, step 3 gives next 8; the update then requires fvalue
						// to still be 5.
						next = current + step;
						Object[] params = new Object[] {next, RequestContext.get().getCurrUserId(), key , current};
						// update时乐观锁, value未被修改则更新成功, 否则失败并重试
						casSuccess = DB.execute(DBRoute.basedata, updateSql,params);
						// loopTime counts attempts across retries; more than 10 before success is
						// logged.
						loopTime++;
						// Commits before the result is examined, which ends the transaction and
						// releases any FOR UPDATE row lock before the next attempt.
						txHandle.commit();
					} catch(Exception e) {
						txHandle.markRollback();
						throw e;
					}
				}
				lock.unlock();
				if(casSuccess) {
					if(loopTime > 10) { //执行次数过多, 记录日志
						logger.info(String.format("key: %s, looptime: %s", key, loopTime));
					}
					return next;
				}
			}
		} catch (Exception e) {
			String msg = String.format("DBAtomicIncrServiceImpl executeIncrFunction tx %s failed", key);
			throw logAndBuildKDException(msg, BosErrorCode.atomicIncr_incrBySqlError, e);
		} finally {
			// Runs on every exit from the method, including the returns inside the loop.
			lock.unlock();
		}
	}

	/**
	 * Returns an existing KDException unchanged; anything else is wrapped with the given code and
	 * message, and the caller throws the result.
	 */
	private KDException logAndBuildKDException(String errorMsg, ErrorCode errorCode, Exception e) {
		logger.warn(errorMsg);
		if(e instanceof KDException) {
			return (KDException)e;
		} else {
			return new KDException(e, errorCode, errorMsg);
		}
	}

}
