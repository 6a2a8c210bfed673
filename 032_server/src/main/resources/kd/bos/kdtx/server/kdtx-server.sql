-- Tables of the distributed-transaction coordinator (032_server), on the route base of each account.
-- Statements end with ';'; run each through DB.execute (KSQL gives DATETIME as TIMESTAMP on PostgreSQL).
CREATE TABLE IF NOT EXISTS t_cbs_dtx_tx_scenes (fid BIGINT NOT NULL PRIMARY KEY, fcode VARCHAR(100), fname VARCHAR(100), fapp VARCHAR(50),
    fremark VARCHAR(200), fbusiness_type VARCHAR(50), froutekey VARCHAR(50), fphone VARCHAR(30), fcreate_time DATETIME, fupdate_time DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_branch_scenes (fid BIGINT, fentryid BIGINT NOT NULL PRIMARY KEY, fcode VARCHAR(100), fname VARCHAR(100),
    fremark VARCHAR(200), fcreate_time DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_transaction (fid BIGINT NOT NULL PRIMARY KEY, fxid VARCHAR(64), ftx_type INT, fscenes_tx_id BIGINT, fstatus INT,
    ftenant_id VARCHAR(50), faccount_id BIGINT, frollback_reason VARCHAR(200), fsign_code VARCHAR(100), fcreate_time DATETIME, fupdate_time DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_branch (fid BIGINT NOT NULL PRIMARY KEY, fxid VARCHAR(64), fseq BIGINT, fbranch_id VARCHAR(64), fresource VARCHAR(200),
    fscenes_branch_id BIGINT, fparas TEXT, fstatus INT, fbizid VARCHAR(100), fresult TEXT, fcreate_time DATETIME, fupdate_time DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_logs (fid BIGINT NOT NULL PRIMARY KEY, fxid VARCHAR(64), fbranch_id VARCHAR(64), faction_type INT, ftrigger_type INT,
    fresult INT, fremark VARCHAR(1000), fcreate_time DATETIME, fupdate_time DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_retry_stat (fid BIGINT NOT NULL PRIMARY KEY, fxid VARCHAR(64), ftrigger_type INT, fcommit_retry_count INT,
    frollback_retry_count INT, fcreate_time DATETIME, fupdate_time DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_business (fid BIGINT NOT NULL PRIMARY KEY, fxid VARCHAR(64), fbusiness_id VARCHAR(100), fbusiness_type VARCHAR(50),
    fcreate_time DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_dtx_MCP (fid BIGINT NOT NULL PRIMARY KEY, fcode VARCHAR(100), fname VARCHAR(100), fadress VARCHAR(200), fscenes_tx_id BIGINT);
CREATE INDEX IF NOT EXISTS idx_cbs_dtx_transaction_xid ON t_cbs_dtx_transaction (fxid);
CREATE INDEX IF NOT EXISTS idx_cbs_dtx_branch_xid ON t_cbs_dtx_branch (fxid);
CREATE INDEX IF NOT EXISTS idx_cbs_dtx_logs_xid ON t_cbs_dtx_logs (fxid);
CREATE INDEX IF NOT EXISTS idx_cbs_dtx_retry_stat_xid ON t_cbs_dtx_retry_stat (fxid);
CREATE INDEX IF NOT EXISTS idx_cbs_dtx_business_xid ON t_cbs_dtx_business (fxid);
