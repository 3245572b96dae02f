-- The tables of the report centre: t_<entity>, a column f<field> for each field; a reference is the
-- column f<field>id, a foreign key to the referenced entity's table.
CREATE TABLE IF NOT EXISTS t_bos_user (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fname VARCHAR(100));
-- An analysis object: the entity its rows come from, and its fields with their paths in that
-- entity; an F7 field names the entity of its base data (fid, fnumber, fname).
CREATE TABLE IF NOT EXISTS t_hrptmc_anobj (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fentity VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_hrptmc_anobjfield (fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fanobjid BIGINT REFERENCES t_hrptmc_anobj (fid), falias VARCHAR(100), fpath VARCHAR(200),
    fbasedata VARCHAR(100), fadminorg BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS t_hrptmc_report (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fnumber VARCHAR(100),
    fanobjidid BIGINT REFERENCES t_hrptmc_anobj (fid));
CREATE TABLE IF NOT EXISTS t_hrptmc_subscriberecord (fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    freportid BIGINT REFERENCES t_hrptmc_report (fid), fcycle VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_hrptmc_subscribetask (fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    fsubscriberecordid BIGINT REFERENCES t_hrptmc_subscriberecord (fid), fuserid BIGINT REFERENCES t_bos_user (fid),
    fesindex VARCHAR(200), frunstatus VARCHAR(1) DEFAULT '0', fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    fstarttime TIMESTAMP, fendtime TIMESTAMP, ferrormsg VARCHAR(2000), fcount INT, ftraceid VARCHAR(100),
    fdataqfilter VARCHAR, ff7qfilter VARCHAR, fadmorgf7qfilter VARCHAR);
CREATE TABLE IF NOT EXISTS t_hrptmc_sharerecord (fid BIGINT AUTO_INCREMENT PRIMARY KEY,
    freportid BIGINT REFERENCES t_hrptmc_report (fid), freportname VARCHAR(200),
    fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP, fshareuserid BIGINT REFERENCES t_bos_user (fid),
    fesindex VARCHAR(200), fcount INT, frunstatus VARCHAR(1) DEFAULT '0', fendtime TIMESTAMP,
    ferrormsg VARCHAR(2000) DEFAULT '', fmodifierid BIGINT REFERENCES t_bos_user (fid), fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_hrptmc_datastoreinfo (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fanobjid BIGINT,
    freportid BIGINT, fbiztype VARCHAR(50), fstoremode VARCHAR(50), fdatatype VARCHAR(50), fcycle VARCHAR(50),
    fstorekey VARCHAR(200));
