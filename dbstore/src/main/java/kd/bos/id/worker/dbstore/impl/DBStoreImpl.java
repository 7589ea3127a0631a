/*
 * Stores ID-service worker ID assignments, per-worker timestamps and integer counters in one
 * table, T_CBS_ID_WORKER_STORE, where FTYPE tells them apart: 0 marks a live assignment, 1 a
 * worker's recorded timestamp, and 2 a counter keyed by a path. initTable creates the table, its
 * key and its unique (FWORKER_KEY, FTYPE) index under a distributed lock. insertWorkerIdAndGet and
 * getThenIncrement take one shared lock name. cleanInvalidWorker deletes type 0 rows of dead hosts
 * or instances, which frees their IDs for insertWorkerIdAndGet, while the type 1 rows it keeps
 * delay reuse. Every method runs its body through Wrapper, which sets up a thread request context
 * for the configured account.
 */
package kd.bos.id.worker.dbstore.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bundle.Resources;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDServiceAssignerConfig;
import kd.bos.id.worker.DBStore;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * Holds no instance fields; shared state lives in the table and in the static account resolved
 * when the class loads.
 */
public class DBStoreImpl implements DBStore {
    /**
     * FWORKER_KEY holds a worker ID as decimal text for types 0 and 1 but a caller-supplied path
     * for type 2, and FWORKER_INFO is text in every case, so timestamps and counters are parsed
     * back from strings.
     */
    private static final String INIT_TABLE_SQL =
            "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_CBS_ID_WORKER_STORE')" +
                    "CREATE TABLE T_CBS_ID_WORKER_STORE (" +
                    "FID BIGINT DEFAULT 0 NOT NULL," +
                    "FWORKER_KEY VARCHAR(100) DEFAULT ' ' NOT NULL," +
                    "FWORKER_INFO VARCHAR(100) DEFAULT ' ' NOT NULL," +
                    "FCREATE_TIME DATETIME," +
                    "FTYPE INT DEFAULT 0 NOT NULL" +
                    ");";

    /**
     * Makes FID the primary key; every insert in this class fills FID with a random value drawn
     * from a UUID, not from a sequence.
     */
    private static final String CREATE_PK_ID =
            "EXEC P_ALTERPK 'PK_CBS_ID_WORKER_STORE', 'T_CBS_ID_WORKER_STORE', 'FID', '1'";

    //FWORKER_KEY + FTYPE
    private static final String CREATE_INDEX_WKT =
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_ID_WORKER_STORE_WKT') " +
                    "CREATE UNIQUE INDEX IDX_ID_WORKER_STORE_WKT ON T_CBS_ID_WORKER_STORE ( FWORKER_KEY ,FTYPE )";

    /**
     * key: fworker_key
     * value: fworker_info
     */
    private static final String wInfoSql = "select " +
            "fworker_key, fworker_info " +
            "from t_cbs_id_worker_store " +
            "where ftype = 0";
    private static final String ID_STORE_TABLE = "t_cbs_id_worker_store";
    /**
     * Read once at class load; an empty value makes the static block throw, so the class cannot be
     * used without this setting.
     */
    private static String workerIdAssignerDBAccount = ConfigurationUtil.getString("IDService.assigner.dbstore.account", "");
    /**
     * Supplies the tenant and account IDs for every request context that Wrapper builds.
     */
    private static final Account account;

    static{
        try{
            // An exception thrown from a static initializer surfaces as
            // ExceptionInInitializerError on first load, and later uses of the class fail with
            // NoClassDefFoundError.
            if (StringUtils.isEmpty(workerIdAssignerDBAccount)){
                throw new KDException(BosErrorCode.bosId, "please set mc properties of 'IDService.assigner.dbstore.account'");
            }
            account = AccountUtils.getAccountById(workerIdAssignerDBAccount);
        }catch (Exception e){
            // The empty-setting exception thrown above is caught here as well and rewrapped with
            // the same message.
            throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
        }
    }


    @Override
    public boolean initTable() {
        Wrapper wrapper = () -> {
            // lock() waits with no time limit, unlike the tryLock calls in the other methods, so
            // only one holder of this lock name runs the DDL at a time.
            try(DLock dLock = DLock.create("id_init_table_lock");){
                dLock.lock();

                // Checked after the lock is taken, so a node that waited finds the table already
                // made and returns without running any DDL.
                if (DB.exitsTable(DBRoute.basedata, ID_STORE_TABLE)){
                    return true;
                }


                // Order matters: the key and the index need the table to exist first; the table
                // and index statements also carry their own IF NOT EXISTS guards.
                DB.execute(DBRoute.basedata, INIT_TABLE_SQL);
                DB.execute(DBRoute.basedata, CREATE_PK_ID);
                DB.execute(DBRoute.basedata, CREATE_INDEX_WKT);

                // The result reports whether the table exists now, not whether each statement
                // succeeded.
                return DB.exitsTable(DBRoute.basedata, ID_STORE_TABLE);
            }catch (Exception e){
                throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
            }
        };

        return (Boolean) wrapper.wrap();
    }

    /**
     * Assigns a worker ID under the shared lock: it reuses an expired held-back ID, or else the
     * lowest free one, records it as a type 0 row and returns it, and throws when none is left.
     */
    @Override
    public int insertWorkerIdAndGet(IDServiceAssignerConfig idServiceAssignerConfig, String instanceInfo, long invalidTimeout) {
        Wrapper wrapper = () -> {
            DLock dLock = DLock.create("id_init_worker_lock");
            try(dLock){
                // Waits at most half the tolerant clock-back value, since >> 1 halves it (10000
                // becomes 5000); failing to get the lock in that time throws instead of assigning.
                if (dLock.tryLock(idServiceAssignerConfig.getTolerantClockBackTimestamp() >> 1)) {
                    String timeInfoSql = "select " +
                            "fworker_key, fworker_info " +
                            "from t_cbs_id_worker_store " +
                            "where ftype = 1";

                    // Type 1 rows map a worker ID to its recorded timestamp text; keys that are
                    // not all digits are skipped.
                    Map<Integer, String> timeInfos = DB.query(DBRoute.basedata, timeInfoSql, rs -> {
                        Map<Integer, String> ret = new HashMap<>();
                        while (rs.next()) {
                            String key = rs.getString(1);
                            String info = rs.getString(2);

                            if (key != null && key.matches("\\d+")) {
                                ret.put(Integer.parseInt(key), info);
                            }
                        }
                        return ret;
                    });


                    // Type 0 rows map the worker IDs that are assigned now to their instance info.
                    Map<Integer, String> wInfos = DB.query(DBRoute.basedata, wInfoSql, rs -> {
                        Map<Integer, String> ret = new HashMap<>();
                        while (rs.next()) {
                            String key = rs.getString(1);
                            String info = rs.getString(2);

                            if (key != null && key.matches("\\d+")) {
                                ret.put(Integer.parseInt(key), info);
                            }
                        }
                        return ret;
                    });

                    // These are key set views, so the removeAll below also drops the matching
                    // entries from timeInfos, leaving only IDs that have a timestamp but no live
                    // assignment.
                    Set<Integer> timeInfoSet = timeInfos.keySet();
                    Set<Integer> wInfoSet = wInfos.keySet();

                    //t_cbs_id_worker_store 存在时钟回拨的节点
                    timeInfoSet.removeAll(wInfoSet);

                    //新存nodeId
                    int v = -1;

                    // Reuses the first such ID, in HashSet order, whose timestamp plus
                    // invalidTimeout is not after now: stored 5000, invalidTimeout 2000 and now
                    // 8000 give 7000 <= 8000, so that ID is reused; a non-numeric timestamp keeps
                    // its ID held back.
                    for (Integer w : timeInfoSet) {
                        String ts = timeInfos.get(w);
                        //已经达到清除时间，可以重用
                        if (ts != null
                            && ts.matches("\\d+")
                            && Long.parseLong(ts) + invalidTimeout <= System.currentTimeMillis()) {
                            v = w;
                            break;
                        }
                    }

                    // With nothing to reuse, the lowest ID from 0 to maxWorkerCount-1 that is
                    // neither assigned nor held back is picked: with 0 and 1 taken and a maximum
                    // of 4, v becomes 2.
                    if (v == -1) {
                        Set<Integer> allExistNodeNames = new HashSet<>(timeInfoSet.size() + 1);
                        allExistNodeNames.addAll(timeInfoSet);
                        allExistNodeNames.addAll(wInfoSet);

                        //查找nodeId
                        Set<Integer> idSet = new HashSet<>(allExistNodeNames.size());

                        for (Integer nodeName : allExistNodeNames) {
                            idSet.add(nodeName);
                        }

                        int n = idServiceAssignerConfig.getMaxWorkerCount();
                        for (int i = 0; i < n; i++) {
                            if (!idSet.contains(i)) {
                                v = i;
                                break;
                            }
                        }
                    }

                    //WorkerId用完，抛出异常
                    if (v == -1) {
                        //"WorkerId已用完(%1$s)"
                        String msg = Resources.get("bos-id", "IDServiceImplWorker_6", "WorkerId已用完(%1$s)", idServiceAssignerConfig.getMaxWorkerCount());

                        // Held-back IDs are listed so the message shows when clock-back records,
                        // rather than live workers, have used up the range.
                        if (timeInfoSet.size() > 0) {
                            //"因时钟回拨不可用节点：%1$s"
                            msg += Resources.get("bos-id", "IDServiceImplWorker_7", "因时钟回拨不可用节点：%1$s", timeInfoSet);
                        }

                        msg += "。";
                        throw new KDException(BosErrorCode.bosId, msg);
                    }

                    //保存WorkerId
                    Object[] objects = new Object[5];
                    // The FID is a random value taken from the UUID's low 64 bits.
                    objects[0] = Math.abs(UUID.randomUUID().getLeastSignificantBits());
                    objects[1] = String.valueOf(v);
                    // Info is instanceInfo, then '#', then the current millis; cleanInvalidWorker
                    // acts only on rows that split into exactly three '#' parts, read as instance,
                    // host and this time.
                    objects[2] = instanceInfo + '#' + System.currentTimeMillis();
                    objects[3] = new Date();
                    objects[4] = 0;

                    // The unique index on (FWORKER_KEY, FTYPE) allows only one type 0 row per
                    // worker ID.
                    DB.execute(DBRoute.basedata, "insert into t_cbs_id_worker_store(fid, fworker_key, fworker_info, fcreate_time, ftype) values (?,?,?,?,?)", objects);

                    return v;
                } else {
                    throw new KDException(BosErrorCode.bosId, "cannot get the lock in time.");
                }
            }
        };

        // Wrapper is used raw, so wrap returns Object and the result has to be cast back.
        return (Integer) wrapper.wrap();
    }

    @Override
    public String getWorkerIdAssignedTime(int workerId) {
        Wrapper wrapper = () -> {
            // Returns the type 1 timestamp text for this ID, or null when no row exists.
            return DB.query(DBRoute.basedata,
                    "select fworker_info from t_cbs_id_worker_store where fworker_key = ? and ftype = 1",
                    new Object[]{String.valueOf(workerId)},
                    rs -> {
                        if (rs.next()) {
                            return rs.getString(1);
                        }
                        return null;
                    });
        };

        return (String) wrapper.wrap();
    }

    @Override
    public void setWorkerIdAssignTime(int workerId, String lastCheckTimestamp) {
        Wrapper wrapper = () -> {
            String workerIDStr = String.valueOf(workerId);

            //查询返回为0，则插入，否则跟新
            Long count = DB.query(DBRoute.basedata,
                    "select count(1) from t_cbs_id_worker_store where fworker_key = ? and ftype = 1",
                    new Object[]{workerIDStr},
                    rs -> {
                        if (rs.next()) {
                            return rs.getLong(1);
                        }
                        return 0L;
                    });

            // A count above 0 means a type 1 row already exists, so only its info is overwritten;
            // otherwise a new type 1 row is inserted with a random FID.
            if (count > 0) {
                Object[] objects = new Object[3];
                objects[0] = lastCheckTimestamp;
                objects[1] = workerIDStr;
                objects[2] = 1;

                DB.update(DBRoute.basedata,
                        "update t_cbs_id_worker_store" +
                                " set fworker_info = ?" +
                                " where fworker_key = ? and ftype = ?",
                        objects);
            } else {
                Object[] objects = new Object[5];
                objects[0] = Math.abs(UUID.randomUUID().getLeastSignificantBits());
                objects[1] = workerIDStr;
                objects[2] = lastCheckTimestamp;
                objects[3] = new Date();
                objects[4] = 1;

                DB.execute(DBRoute.basedata,
                        "insert into t_cbs_id_worker_store(fid, fworker_key, fworker_info, fcreate_time, ftype) values (?,?,?,?,?)",
                        objects);
            }

            return null;
        };
        wrapper.wrap();
    }

    @Override
    public int getThenIncrement(IDServiceAssignerConfig idServiceAssignerConfig, String lockPath, String valuePath, int count) {
        Wrapper wrapper = () -> {
            // Uses the same lock name as insertWorkerIdAndGet, so counter updates and worker
            // assignment wait on each other.
            DLock dLock = DLock.create("id_init_worker_lock");
            try(dLock){
                if (!dLock.tryLock(idServiceAssignerConfig.getTolerantClockBackTimestamp() >> 1)) {
                    throw new KDException(BosErrorCode.bosId, "cannot get the lock in time.");
                }

                String value = DB.query(DBRoute.basedata,
                        "select fworker_info from t_cbs_id_worker_store where fworker_key = ? and ftype = 2",
                        new Object[]{valuePath},
                        rs -> {
                            if (rs.next()) {
                                return rs.getString(1);
                            }
                            return null;
                        });

                // Returns the value from before count was added: a stored 100 with count 10 stores
                // 110 and returns 100, so the caller owns 100 to 109.
                if (value != null) {
                    int ret = Integer.parseInt(value);

                    Object[] objects = new Object[3];
                    objects[0] = ret + count;
                    objects[1] = valuePath;
                    objects[2] = 2;

                    DB.update(DBRoute.basedata,
                            "update t_cbs_id_worker_store" +
                                    " set fworker_info = ?" +
                                    " where fworker_key = ? and ftype = ?",
                            objects);

                    return ret;
                } else {
                    // The first call for a path starts at the configured minimum: minimum 1 and
                    // count 10 store 11 and return 1.
                    int intIdMinValue = idServiceAssignerConfig.getIntIdMinValue();

                    Object[] objects = new Object[5];
                    objects[0] = Math.abs(UUID.randomUUID().getLeastSignificantBits());
                    objects[1] = valuePath;
                    objects[2] = String.valueOf(intIdMinValue + count);
                    objects[3] = new Date();
                    objects[4] = 2;

                    DB.execute(DBRoute.basedata,
                            "insert into t_cbs_id_worker_store(fid, fworker_key, fworker_info, fcreate_time, ftype) values (?,?,?,?,?)",
                            objects);

                    return intIdMinValue;
                }
            }
        };

        return (Integer) wrapper.wrap();
    }

    @Override
    public void cleanInvalidWorker(IDServiceAssignerConfig idServiceAssignerConfig, long invalidTimeout) {
        Wrapper wrapper = () -> {
            try{
                // Only type 0 rows are checked; the type 1 rows stay, so insertWorkerIdAndGet
                // holds a freed ID back until its timestamp plus invalidTimeout has passed.
                Map<Integer, String> wInfos = DB.query(DBRoute.basedata, wInfoSql, rs -> {
                    Map<Integer, String> ret = new HashMap<>();
                    while (rs.next()) {
                        String key = rs.getString(1);
                        String info = rs.getString(2);

                        if (key != null && key.matches("\\d+")) {
                            ret.put(Integer.parseInt(key), info);
                        }
                    }
                    return ret;
                });

                for(Map.Entry<Integer, String> workerInfo : wInfos.entrySet()){
                    try {
                        String value = workerInfo.getValue();
                        if(StringUtils.isEmpty(value)){
                            continue;
                        }

                        // Rows that do not split into exactly three parts are left as they are.
                        String[] split = value.split("#");
                        if (split.length == 3){
                            //域名无效或主机不存活
                            String ip = split[1];

                            // An unreachable host, checked with a 3000 ms timeout, or one that no
                            // longer resolves, drops the assignment at once. A reachable host whose
                            // instance is not alive drops it only after the stored time plus
                            // invalidTimeout has passed.
                            boolean reachable;
                            try {
                                reachable = InetAddress.getByName(ip).isReachable(3000);
                            } catch (UnknownHostException e) {
                                reachable = false;
                            }
                            if(!reachable){
                                DB.execute(DBRoute.basedata, "delete from t_cbs_id_worker_store where fworker_key = ? and ftype = 0", new Object[]{String.valueOf(workerInfo.getKey())});
                            }else if(!DLockUtil.isInstanceAlive(split[0])){
                                // Time left before expiry: stored 1000, invalidTimeout 500 and now
                                // 2000 give -500, so the row is deleted.
                                long ts = Long.parseLong(split[2]) + invalidTimeout - System.currentTimeMillis();

                                if(ts < 0){
                                    DB.execute(DBRoute.basedata, "delete from t_cbs_id_worker_store where fworker_key = ? and ftype = 0", new Object[]{String.valueOf(workerInfo.getKey())});
                                }
                            }
                        }
                    } catch (Exception e) {
                        // a row that can't be checked is passed over, the others are still cleaned
                    }
                }
            }catch (Exception e){
                //cleanup failures are ignored
            }

            return null;
        };
        wrapper.wrap();
    }

    /**
     * Runs onWrap between ThreadLifeCycleManager.start and end, inside a request context for the
     * configured account's tenant and account ID; the context is closed before end runs, and any
     * exception reaches the caller wrapped in a KDException.
     */
    interface Wrapper<T> {
        default T wrap(){
            try {
                ThreadLifeCycleManager.start();
                RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
                try(AutoCloseable a = rc.setupThreadRequestContext();) {
                    return onWrap();
                } catch (Exception e) {
                    throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
                }
            } catch (Exception e){
                throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
            }finally{
                ThreadLifeCycleManager.end();
            }
        }

        /**
         * Body of the store operation; its return value becomes the result of wrap, and it is null
         * for the void methods.
         */
        T onWrap();
    }

}
