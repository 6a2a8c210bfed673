-- The participant's (031_sdk) table of EC branches, on each route that runs EC transactions.
-- Statements end with ';'; run each through DB.execute (KSQL gives DATETIME as TIMESTAMP on PostgreSQL).
CREATE TABLE IF NOT EXISTS t_dtx_local_tx_log (fid BIGINT NOT NULL PRIMARY KEY, fxid VARCHAR(64), fseq BIGINT, fcloud_id VARCHAR(50), fapp_id VARCHAR(50),
    fresource VARCHAR(200), fpara_type VARCHAR(200), fparas TEXT, fcode VARCHAR(100), fbizid VARCHAR(100), fcreate_time DATETIME);
CREATE INDEX IF NOT EXISTS idx_dtx_local_tx_log_xid ON t_dtx_local_tx_log (fxid);
