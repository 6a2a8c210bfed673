-- Tables of the archive service (011_archive), on the route basedata of each account.
-- Statements end with ';'; run each through DB.execute (KSQL gives DATETIME as TIMESTAMP on PostgreSQL).
CREATE TABLE IF NOT EXISTS t_cbs_archi_param (fid BIGINT NOT NULL PRIMARY KEY, ftype VARCHAR(50), fdata TEXT);
CREATE TABLE IF NOT EXISTS t_cbs_archi_plan (fid BIGINT NOT NULL PRIMARY KEY, fname VARCHAR(100), farchiveroute VARCHAR(100), fsuffix INT);
CREATE TABLE IF NOT EXISTS t_cbs_archi_config (fid BIGINT NOT NULL PRIMARY KEY, fgroupid BIGINT, fentitynumber VARCHAR(100), fcondition TEXT,
    fconditiontype VARCHAR(2), farchiveplugin VARCHAR(255), fmovingtype VARCHAR(2));
CREATE TABLE IF NOT EXISTS t_cbs_archi_config_refbd (fid BIGINT, fentryid BIGINT NOT NULL PRIMARY KEY, fseq INT, fbdnumber VARCHAR(100),
    fbdname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_cbs_archi_schedule (fid BIGINT NOT NULL PRIMARY KEY, fcronexpr VARCHAR(100), fenable BOOLEAN);
CREATE TABLE IF NOT EXISTS t_cbs_archi_scheduleentry (fid BIGINT, fentryid BIGINT NOT NULL PRIMARY KEY, fconfigid BIGINT, fenable BOOLEAN);
CREATE TABLE IF NOT EXISTS t_cbs_archi_schedule_rcd (fid BIGINT NOT NULL PRIMARY KEY, fscheduleid BIGINT, fbatchnum VARCHAR(50), ftaskcount INT,
    fdesc VARCHAR(500), fcreatetime DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_archi_task (fid BIGINT NOT NULL PRIMARY KEY, fscheduleid BIGINT DEFAULT 0, fbatchnum VARCHAR(50), fconfigid BIGINT,
    fentitynumber VARCHAR(100), ftasktype VARCHAR(20), ftasknode VARCHAR(20), ftaskstatus VARCHAR(2), fstarttime DATETIME, fendtime DATETIME,
    frunnode VARCHAR(255), ftotalcount BIGINT DEFAULT 0, fprogress VARCHAR(1000), fprogressdesc TEXT, fprogresssign TEXT, fcreatetime DATETIME,
    fmodifytime DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_archi_splittask (fid BIGINT NOT NULL PRIMARY KEY, ftaskid BIGINT, fentitynumber VARCHAR(100), findex BIGINT, fseq INT,
    fpagesize BIGINT, fheadpk VARCHAR(100), ftailpk VARCHAR(100), ftasknode VARCHAR(20), ftaskstatus VARCHAR(2), fprogresssign TEXT,
    fcreatetime DATETIME, fmodifytime DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_archi_subtask (fid BIGINT NOT NULL PRIMARY KEY, fsplittaskid BIGINT, fentitynumber VARCHAR(100), fmvtable VARCHAR(100),
    ftasktype VARCHAR(20), ftaskstatus VARCHAR(2), fprogresssign TEXT, fcreatetime DATETIME, fmodifytime DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_archi_entity (fid BIGINT NOT NULL PRIMARY KEY, fentitynumber VARCHAR(100), farchiveroute VARCHAR(100),
    farchivecount BIGINT, freversecount BIGINT, fcreatetime DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_archi_basedata (fid BIGINT NOT NULL PRIMARY KEY, fentitynumber VARCHAR(100), farchiveroute VARCHAR(100),
    fcreatetime DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_archi_reverse_rcd (fid BIGINT NOT NULL PRIMARY KEY, fentityid BIGINT, fbatchnum VARCHAR(50), fbillcount BIGINT,
    fcreatetime DATETIME);
CREATE TABLE IF NOT EXISTS t_cbs_archi_reverse_mvrcd (fid BIGINT NOT NULL PRIMARY KEY, ftaskid BIGINT, fbillid BIGINT);
CREATE TABLE IF NOT EXISTS t_cbs_archi_log (fid BIGINT NOT NULL PRIMARY KEY, ftaskid BIGINT, fentitynumber VARCHAR(100), foperationlog TEXT,
    fprogresstype VARCHAR(100), fcreatetime DATETIME);
