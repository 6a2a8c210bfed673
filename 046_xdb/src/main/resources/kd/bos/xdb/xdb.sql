-- Tables of the sharding task service (046_xdb), on the route base of each account.
-- Statements end with ';'; run each through DB.execute (KSQL gives DATETIME as TIMESTAMP on PostgreSQL).
CREATE TABLE IF NOT EXISTS t_cbs_shard_config (fid BIGINT NOT NULL PRIMARY KEY, fentitynumber VARCHAR(100), fshardingfields VARCHAR(255),
    fstrategy VARCHAR(100), fstrategyparams TEXT, fconfigstatus VARCHAR(2), fversion BIGINT DEFAULT 0, frwmark VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_cbs_shard_task (fid BIGINT NOT NULL PRIMARY KEY, fconfigid BIGINT, fentitynumber VARCHAR(100), ftasktype VARCHAR(20),
    ftasknode VARCHAR(20), ftaskstatus VARCHAR(2), fwarningstatus VARCHAR(2), fstarttime DATETIME, fendtime DATETIME, fcount INT DEFAULT 0,
    frunnode VARCHAR(255), fprogress VARCHAR(1000), fprogressdesc TEXT, fprogresssign TEXT, fcreatetime DATETIME, fmodifytime DATETIME,
    ftotal_record BIGINT DEFAULT 0, fmoving_record BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_cbs_shard_progress (fid BIGINT NOT NULL PRIMARY KEY, ftaskid BIGINT, fentitynumber VARCHAR(100), fshard_table VARCHAR(100),
    fshard_index BIGINT, fshard_total_record BIGINT DEFAULT 0, fshard_moving_record BIGINT DEFAULT 0, ftaskstatus VARCHAR(2), fprogresssign TEXT,
    fcreatetime DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_shard_log (fid BIGINT NOT NULL PRIMARY KEY, ftaskid BIGINT, fentitynumber VARCHAR(100), foperationlog TEXT,
    fprogresstype VARCHAR(100), fcreatetime DATETIME);
