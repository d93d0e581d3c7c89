-- H2 tables named by the project's raw SQL (TotfDraftReportDataUpgradeService), for the stand-in's DB.
CREATE TABLE IF NOT EXISTS t_tpo_declare_main_tsd (
    fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fbillstatus VARCHAR(10), fcreatorid BIGINT, fauditorid BIGINT,
    forgid BIGINT, ftemplatetype VARCHAR(50), fskssqq TIMESTAMP, fskssqz TIMESTAMP, fnsrsbh VARCHAR(100),
    fnsrmc VARCHAR(255), fmodifierid BIGINT, fauditdate TIMESTAMP, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
    ftemplateid BIGINT, ftaxsystem BIGINT, ftaxtype BIGINT, fcurrentperiodamount DECIMAL(23, 10),
    fcurrentyearamount DECIMAL(23, 10), fremarks VARCHAR(500), fgeneratebusinessdoc VARCHAR(10),
    fbusinessdocno VARCHAR(100), faccountorg BIGINT, faccrualplan BIGINT, fjtynsesum DECIMAL(23, 10),
    ftaxareagroup BIGINT, fcomparisontype VARCHAR(50), fdatatype VARCHAR(10), fdrafttype VARCHAR(50),
    ftype VARCHAR(50), fdraftpurpose VARCHAR(50), fmultitemplateid BIGINT
);
CREATE TABLE IF NOT EXISTS t_totf_sjjt_entry (
    fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fzsxm BIGINT, fzspm BIGINT, fyjfjs DECIMAL(23, 10),
    fjcx DECIMAL(23, 10), fzsbz VARCHAR(100), fkcs DECIMAL(23, 10), fzsbl DECIMAL(23, 10), fjmfe DECIMAL(23, 10),
    fyjfe DECIMAL(23, 10), fjtynfe DECIMAL(23, 10), fyzsr DECIMAL(23, 10), fjfxse DECIMAL(23, 10),
    ffeerate DECIMAL(23, 10), fynfe DECIMAL(23, 10), fysx DECIMAL(23, 10), fyssdl DECIMAL(23, 10),
    fjfyj DECIMAL(23, 10), fflhdwse DECIMAL(23, 10), fsskcs DECIMAL(23, 10), fsnzzzgzze DECIMAL(23, 10),
    fsnzzzgrs DECIMAL(23, 10), fzapcjrjybl DECIMAL(23, 10), fsnsjapcjrjyrs DECIMAL(23, 10),
    fsnzzzgnpjgz DECIMAL(23, 10), fsnzzzgrsnew DECIMAL(23, 10), fsnsjapcjrjyrsnew DECIMAL(23, 10)
);
CREATE TABLE IF NOT EXISTS t_tpo_declare_detail_tsd (
    fid BIGINT PRIMARY KEY, fcellnumber VARCHAR(200), findex INT, fvalue VARCHAR(500), fvaluetype VARCHAR(50),
    frow BIGINT, fcolumn VARCHAR(100), fentryid BIGINT, fseq INT, fdynrowno VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS t_itp_proviston_taxes (
    fid BIGINT PRIMARY KEY, fentitytype VARCHAR(100), fentitynumber VARCHAR(100)
);
